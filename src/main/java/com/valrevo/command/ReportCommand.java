/*
 * Handles /report for players. No arguments, or a bare target, opens the GUI flow, and a target
 * followed by text submits a report directly. The subcommands list, view, reply to and page
 * through only the sender's own reports. Every outcome is sent as a message key from
 * plugin.messages(). Two per-player timestamp maps throttle new reports and replies separately,
 * both using the configured command cooldown. Tab completion offers subcommands, other online
 * players, the sender's report ids and category names.
 */
package com.valrevo.command;

import com.valrevo.ValreVoPlugin;
import com.valrevo.core.InputValidator;
import com.valrevo.core.Page;
import com.valrevo.core.Report;
import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportSubmissionService;
import com.valrevo.service.ReportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ReportCommand implements CommandExecutor, TabCompleter {
    private final ValreVoPlugin plugin;
    /**
     * Time of each player's last report use that allowUse accepted, shared by bare /report and by
     * direct submissions.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    /**
     * Kept apart from lastUse so that replying does not start the report cooldown, and reporting
     * does not start the reply cooldown.
     */
    private final Map<UUID, Long> lastReply = new ConcurrentHashMap<>();

    public ReportCommand(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return true;
        }
        if (!player.hasPermission("valrevo.report")) {
            player.sendMessage(plugin.messages().prefixed("general.no-permission", Map.of()));
            return true;
        }
        // A bare /report passes the cooldown before the GUI opens.
        if (args.length == 0) {
            if (!allowUse(player)) return true;
            plugin.gui().beginReport(player);
            return true;
        }

        // Subcommands are matched case-insensitively. Any other first word is taken as a player
        // name, so a player named like a subcommand cannot be reported through this syntax.
        String first = args[0].toLowerCase(Locale.ROOT);
        switch (first) {
            case "help", "?" -> sendHelp(player);
            case "status", "list" -> showOwnReports(player, args);
            case "view", "info" -> showOwnReport(player, args);
            case "reply" -> reply(player, args);
            case "replies", "thread" -> showReplies(player, args);
            // Cancel aborts pending chat input and clears the GUI state for the player, with no
            // cooldown check.
            case "cancel" -> {
                plugin.chatInput().cancel(player, true);
                plugin.gui().forget(player.getUniqueId());
            }
            default -> {
                // The cooldown is checked and recorded before the name is validated, so an invalid
                // name still uses up the window.
                if (!allowUse(player)) return true;
                String target = args[0].trim();
                InputValidator.Result targetCheck = plugin.validator().validatePlayerName(target);
                if (!targetCheck.valid()) {
                    player.sendMessage(plugin.messages().prefixed("general.invalid-input", Map.of("reason", reasonName(targetCheck.reason()))));
                    return true;
                }
                if (args.length == 1) {
                    if (plugin.config().gui().enabled()) {
                        plugin.gui().beginReport(player, target);
                    } else {
                        submit(player, target, plugin.config().defaultCategory(), "");
                    }
                } else {
                    // The second word is tried as a category. Example: "/report Steve spam flying
                    // fast" files "flying fast" under spam when spam is configured. Otherwise it
                    // files "spam flying fast" under the default category.
                    Optional<ReportCategory> category = plugin.config().category(args[1]);
                    if (category.isPresent()) {
                        submit(player, target, category.get().id(), join(args, 2));
                    } else {
                        submit(player, target, plugin.config().defaultCategory(), join(args, 1));
                    }
                }
            }
        }
        return true;
    }

    /**
     * The bypass permission is passed to the service. The result's placeholders are copied into a
     * mutable map, and then player, target and category overwrite any service values. A reason is
     * added only on failure, and only when the service did not supply one.
     */
    private void submit(Player player, String target, String category, String detail) {
        boolean bypass = player.hasPermission(plugin.config().limits().bypassPermission());
        ReportSubmissionService.SubmitResult result = plugin.reportService().submit(player, target, category, detail, bypass);
        String key = ReportService.messageKey(result.reason());
        Map<String, String> placeholders = new LinkedHashMap<>(result.placeholders());
        placeholders.put("player", target);
        placeholders.put("target", target);
        placeholders.put("category", plugin.categoryDisplay(category));
        if (!result.success()) placeholders.putIfAbsent("reason", reasonNameFor(result.reason()));
        player.sendMessage(plugin.messages().prefixed(key, placeholders));
    }

    private void showOwnReport(Player player, String[] args) {
        if (!plugin.repository().isReady()) {
            player.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.messages().prefixed("general.usage", Map.of("usage", "/report view <id>")));
            return;
        }
        Long id = parseLong(args[1]);
        // parseLong gives null for non-numeric input, and zero or negative ids are rejected as
        // well.
        if (id == null || id <= 0) {
            player.sendMessage(plugin.messages().prefixed("general.invalid-id", Map.of()));
            return;
        }
        Optional<Report> report = plugin.repository().get(id);
        // A report owned by someone else gets the same "not found" reply as a missing one. The
        // report is marked read only after it has been shown.
        if (report.isEmpty() || !player.getUniqueId().equals(report.get().reporterId())) {
            player.sendMessage(plugin.messages().prefixed("general.report-not-found", Map.of("id", String.valueOf(id))));
            return;
        }
        plugin.view().sendOwnInfo(player, report.get());
        plugin.reportService().markReporterRead(report.get());
    }

    private void reply(Player player, String[] args) {
        if (!plugin.repository().isReady()) {
            player.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        // At least an id and one word of message are required.
        if (args.length < 3) {
            player.sendMessage(plugin.messages().prefixed("general.usage", Map.of("usage", "/report reply <id> <message...>")));
            return;
        }
        // The reply cooldown is checked before the id lookup, so a bad id still uses up the reply
        // window.
        if (!allowReply(player)) return;
        Report report = ownReport(player, args[1]);
        if (report == null) return;
        ReportService.OpResult result = plugin.reportService().addReply(report, player, join(args, 2), false);
        player.sendMessage(plugin.messages().prefixed(result.messageKey(), result.placeholders()));
    }

    private void showReplies(Player player, String[] args) {
        if (!plugin.repository().isReady()) {
            player.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.messages().prefixed("general.usage", Map.of("usage", "/report replies <id> [page]")));
            return;
        }
        Report report = ownReport(player, args[1]);
        if (report == null) return;
        int page = 1;
        if (args.length >= 3) {
            try {
                // Zero and negative pages clamp to 1, and non-numeric input falls back to 1.
                page = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException ignored) {
                page = 1;
            }
        }
        Page<ReportReply> result = Page.of(report.replies(), page, plugin.config().reports().textPageSize());
        plugin.view().sendReplies(player, report, result, false);
        plugin.reportService().markReporterRead(report);
    }

    /**
     * Shared by reply and showReplies. It messages the player and returns null on a bad id or when
     * the player does not own the report.
     */
    private Report ownReport(Player player, String rawId) {
        Long id = parseLong(rawId);
        if (id == null || id <= 0) {
            player.sendMessage(plugin.messages().prefixed("general.invalid-id", Map.of()));
            return null;
        }
        Optional<Report> report = plugin.repository().get(id);
        if (report.isEmpty() || !player.getUniqueId().equals(report.get().reporterId())) {
            player.sendMessage(plugin.messages().prefixed("general.report-not-found", Map.of("id", String.valueOf(id))));
            return null;
        }
        return report.get();
    }

    private void showOwnReports(Player player, String[] args) {
        if (!plugin.repository().isReady()) {
            player.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException ignored) {
                page = 1;
            }
        }
        // Only reports whose reporter is the sender are listed, and args[1] is the optional page
        // number.
        List<Report> reports = plugin.repository().byReporter(player.getUniqueId());
        Page<Report> result = Page.of(reports, page, plugin.config().reports().textPageSize());
        plugin.view().sendOwnReports(player, result);
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.messages().prefixed("report.help-header", Map.of()));
        // The header uses the prefixed message, and each help line uses the plain component.
        for (String key : List.of("report.help-line-report", "report.help-line-target", "report.help-line-direct",
                "report.help-line-status", "report.help-line-view", "report.help-line-reply", "report.help-line-replies", "report.help-line-cancel")) {
            player.sendMessage(plugin.messages().component(key, Map.of()));
        }
    }

    /**
     * A cooldown of zero or less, or the bypass permission, always allows use but still records
     * the time. Example: cooldown 5000, last allowed at 10000 and now 13000 gives 3000 < 5000, so
     * the use is blocked. A blocked attempt leaves the timestamp unchanged, so the window runs
     * from the last allowed use.
     */
    private boolean allowUse(Player player) {
        long cooldown = plugin.config().limits().commandCooldownMillis();
        if (cooldown <= 0 || player.hasPermission(plugin.config().limits().bypassPermission())) {
            lastUse.put(player.getUniqueId(), System.currentTimeMillis());
            return true;
        }
        long now = System.currentTimeMillis();
        Long last = lastUse.get(player.getUniqueId());
        if (last != null && now - last < cooldown) {
            player.sendMessage(plugin.messages().prefixed("general.action-cooldown", Map.of()));
            return false;
        }
        lastUse.put(player.getUniqueId(), now);
        return true;
    }

    /**
     * Same rule as allowUse, but the times go in lastReply.
     */
    private boolean allowReply(Player player) {
        long cooldown = plugin.config().limits().commandCooldownMillis();
        if (cooldown <= 0 || player.hasPermission(plugin.config().limits().bypassPermission())) {
            lastReply.put(player.getUniqueId(), System.currentTimeMillis());
            return true;
        }
        long now = System.currentTimeMillis();
        Long last = lastReply.get(player.getUniqueId());
        if (last != null && now - last < cooldown) {
            player.sendMessage(plugin.messages().prefixed("general.action-cooldown", Map.of()));
            return false;
        }
        lastReply.put(player.getUniqueId(), now);
        return true;
    }

    /**
     * Example: ["Steve","spam","a","b"] with start 2 gives "a b". A start at or past the end gives
     * "".
     */
    private static String join(String[] args, int start) {
        if (start >= args.length) return "";
        return String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
    }

    /**
     * Catching RuntimeException covers both a NumberFormatException and a null value.
     */
    private static Long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * The four detail reasons get fixed names. Any other reason becomes its lowercased enum name,
     * and null becomes "invalid".
     */
    private static String reasonNameFor(ReportSubmissionService.SubmitReason reason) {
        if (reason == null) return "invalid";
        return switch (reason) {
            case DETAIL_ILLEGAL -> "illegal_characters";
            case DETAIL_EMPTY -> "empty";
            case DETAIL_TOO_SHORT -> "too_short";
            case DETAIL_TOO_LONG -> "too_long";
            default -> reason.name().toLowerCase(Locale.ROOT);
        };
    }

    private static String reasonName(InputValidator.Reason reason) {
        return reason == null ? "invalid" : reason.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player) || !player.hasPermission("valrevo.report")) return List.of();
        if (args.length == 1) {
            // Only the primary subcommand names are suggested, not help aliases such as list, info
            // or thread, and the sender's own name is left out.
            List<String> suggestions = new ArrayList<>(List.of("help", "status", "cancel", "view", "reply", "replies"));
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getUniqueId().equals(player.getUniqueId())) suggestions.add(online.getName());
            }
            return filter(suggestions, args[0]);
        }
        if (args.length == 2) {
            String first = args[0].toLowerCase(Locale.ROOT);
            // Subcommands that take no id get no second-word suggestions.
            if (first.equals("help") || first.equals("?") || first.equals("status") || first.equals("list") || first.equals("cancel")) return List.of();
            if (first.equals("view") || first.equals("info") || first.equals("reply") || first.equals("replies") || first.equals("thread")) {
                return filter(ownReportIds(player), args[1]);
            }
            // Any other first word is treated as a target, so the second word is completed as a
            // category.
            return filter(plugin.config().categoryRegistry().commandSuggestions(), args[1]);
        }
        return List.of();
    }

    /**
     * Ids follow the order of byReporter and are capped at 50 entries.
     */
    private List<String> ownReportIds(Player player) {
        List<String> ids = new ArrayList<>();
        for (Report report : plugin.repository().byReporter(player.getUniqueId())) {
            ids.add(String.valueOf(report.id()));
            if (ids.size() >= 50) break;
        }
        return ids;
    }

    /**
     * The match is a case-insensitive prefix test. Null entries are skipped, and a null prefix
     * matches every value.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }
}
