/*
 * Handles the admin `/reports` command and its tab completion. onCommand checks the base admin
 * permission, then switches on the lowercased first argument and calls one private handler per
 * subcommand. Handlers that act on one report mostly check in the same order: they look up the id
 * through report(), apply the cooldown in allowAction, check any extra permission through require,
 * and require a Player actor before calling the report, watchlist, storage or config-edit
 * services. Handlers that start asynchronous work pass their completion through runOnMain, so
 * replies and audit entries run on the server thread. The only state kept here is the lastUse
 * cooldown map, which every handler that calls allowAction shares.
 */
package com.valrevo.command;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.ConfigKey;
import com.valrevo.config.ConfigKeys;
import com.valrevo.core.InputValidator;
import com.valrevo.core.Page;
import com.valrevo.core.Report;
import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportFilter;
import com.valrevo.core.ReportPriority;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportStatus;
import com.valrevo.core.Verdict;
import com.valrevo.core.WatchEntry;
import com.valrevo.service.ConfigEditService;
import com.valrevo.service.ReportService;
import com.valrevo.service.WatchlistService;
import com.valrevo.util.TimeText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handler for the {@code /reports} admin command.
 */
public final class ReportsCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only to complete the first argument. The aliases onCommand also accepts (gui, admin,
     * info, thread) are not in this list, so they work when typed but are never suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "menu", "list", "search", "view", "claim", "release", "close", "reopen", "tp",
            "evidence", "note", "reply", "replies", "delete", "purge", "overdue", "stats", "export",
            "audit", "reload", "config", "watch", "unwatch", "watching");

    private final ValreVoPlugin plugin;
    /**
     * Holds, for each sender UUID, the epoch-millisecond time of that sender's last admin action
     * that allowAction let through. Only allowAction reads and writes it. Entries are never
     * removed here, so the map keeps one entry per player who ever passed the check, plus one
     * fixed UUID that every non-player sender shares.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

    public ReportsCommand(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, help included, needs valrevo.admin. Some handlers ask for a narrower
        // permission on top of this through require.
        if (!sender.hasPermission("valrevo.admin")) {
            sender.sendMessage(plugin.messages().prefixed("general.no-permission", Map.of()));
            return true;
        }
        // With no arguments, a player gets the admin hub only when both the global GUI switch and
        // the admin GUI switch are on. Console senders, and players with either switch off, get
        // the help text instead.
        if (args.length == 0) {
            if (sender instanceof Player player
                    && plugin.config().gui().enabled() && plugin.config().gui().admin().enabled()) {
                plugin.gui().adminGui().openHub(player);
            } else {
                sendHelp(sender);
            }
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> sendHelp(sender);
            case "menu", "gui", "admin" -> menu(sender);
            case "list" -> list(sender, args);
            case "search" -> search(sender, args);
            case "view", "info" -> view(sender, args);
            case "claim" -> claim(sender, args);
            case "release" -> release(sender, args);
            case "close" -> close(sender, args);
            case "reopen" -> reopen(sender, args);
            case "tp" -> teleport(sender, args);
            case "evidence" -> evidence(sender, args);
            case "note" -> note(sender, args);
            case "reply" -> reply(sender, args);
            case "replies", "thread" -> replies(sender, args);
            case "delete" -> delete(sender, args);
            case "purge" -> purge(sender, args);
            case "overdue" -> overdue(sender, args);
            case "watch" -> watch(sender, args);
            case "unwatch" -> unwatch(sender, args);
            case "watching" -> watching(sender, args);
            case "stats" -> plugin.view().sendStats(sender);
            case "export" -> export(sender);
            case "audit" -> audit(sender, args);
            case "reload" -> reload(sender);
            case "config" -> config(sender, args);
            default -> sender.sendMessage(
                    plugin.messages().prefixed("general.unknown-command", Map.of("command", label)));
        }
        // Returns true on every path, so Bukkit never prints the plugin.yml usage string. Each
        // error path here sends its own message instead.
        return true;
    }

    /**
     * The bare `/reports` falls back to help without saying why. The explicit menu subcommand
     * instead explains what blocked it, checking in order whether the sender is not a player, the
     * GUI is disabled, or the admin GUI is disabled.
     */
    private void menu(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        if (!plugin.config().gui().enabled()) {
            sender.sendMessage(plugin.messages().prefixed("report.gui-disabled", Map.of()));
            return;
        }
        if (!plugin.config().gui().admin().enabled()) {
            sender.sendMessage(plugin.messages().prefixed("gui.admin.disabled", Map.of()));
            return;
        }
        plugin.gui().adminGui().openHub(player);
    }

    /**
     * The arguments after "list" are read left to right, and each one narrows or reorders one
     * ReportFilter, so a later token of the same kind replaces an earlier one. Any whole number
     * sets the page and is clamped to at least 1: "list open 0" shows page 1, and "list 3 2" shows
     * page 2. Any token that is neither a number nor a known keyword stops the whole listing with
     * admin.list-unknown-filter; it is not skipped.
     */
    private void list(CommandSender sender, String[] args) {
        // Reports are read from the repository, so nothing is listed until the repository reports
        // ready.
        if (!plugin.repository().isReady()) {
            sender.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        ReportFilter filter = ReportFilter.all();
        int page = 1;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            String lower = arg.toLowerCase(Locale.ROOT);
            // Numbers are tested before any keyword, so a token made only of digits is always
            // taken as the page.
            Integer number = parseInteger(arg);
            if (number != null) {
                page = Math.max(1, number);
                continue;
            }
            if ("all".equals(lower)) {
                // "all" sets the status to null. The priority, category, claimer and sort chosen
                // by earlier tokens carry over through the with* calls.
                filter = filter.withStatus(null);
            } else if ("mine".equals(lower)) {
                // "mine" filters by the claimer's UUID, so it needs a Player. From the console it
                // stops the whole listing with the player-only message.
                Player player = actor(sender);
                if (player == null) {
                    sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
                    return;
                }
                filter = filter.withClaimedBy(player.getUniqueId());
            } else if ("oldest".equals(lower) || "newest".equals(lower)) {
                filter = filter.withSort("oldest".equals(lower)
                        ? ReportFilter.SortOrder.OLDEST : ReportFilter.SortOrder.NEWEST);
            } else if ("priority".equals(lower)) {
                filter = filter.withSort(ReportFilter.SortOrder.PRIORITY);
            } else if ("overdue".equals(lower)) {
                filter = filter.withOverdueOnly(true);
            } else if (lower.startsWith("priority:") || lower.startsWith("prio:")) {
                String raw = arg.substring(arg.indexOf(':') + 1);
                ReportPriority parsed = ReportPriority.parse(raw, null);
                if (parsed == null) {
                    sender.sendMessage(plugin.messages().prefixed(
                            "admin.list-unknown-filter", Map.of("value", arg)));
                    return;
                }
                filter = filter.withPriority(parsed);
            } else if (lower.startsWith("cat:") || lower.startsWith("category:")) {
                // Categories are looked up in the live config rather than an enum, so the accepted
                // values follow whatever categories are configured at the time.
                String raw = arg.substring(arg.indexOf(':') + 1);
                Optional<ReportCategory> category = plugin.config().category(raw);
                if (category.isEmpty()) {
                    sender.sendMessage(plugin.messages().prefixed(
                            "admin.list-unknown-filter", Map.of("value", arg)));
                    return;
                }
                // The filter stores the id of the category found in config, not the text the
                // sender typed.
                filter = filter.withCategory(category.get().id());
            } else {
                // Anything not matched above is tried as a status. The original arg is passed with
                // null as the fallback, so an unknown word yields null and stops the listing.
                ReportStatus status = ReportStatus.parse(arg, null);
                if (status == null) {
                    sender.sendMessage(plugin.messages().prefixed(
                            "admin.list-unknown-filter", Map.of("value", arg)));
                    return;
                }
                filter = filter.withStatus(status);
            }
        }
        // The text page size is read from config on each call, so a reload changes it for the next
        // listing.
        Page<Report> result = plugin.repository().page(filter, page, plugin.config().reports().textPageSize());
        plugin.view().sendList(sender, result, filter);
    }

    /**
     * All words after "search" are joined with single spaces into one query, so "/reports search
     * fly hack" searches for "fly hack". The validator must accept the query before it is used.
     * Results always start at page 1, because no page argument is read.
     */
    private void search(CommandSender sender, String[] args) {
        if (!plugin.repository().isReady()) {
            sender.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        if (args.length < 2) {
            usage(sender, "/reports search <keyword...>");
            return;
        }
        String query = join(args, 1);
        InputValidator.Result validation = plugin.validator().validateQuery(query);
        if (!validation.valid()) {
            // The placeholder is the name of the validator's reason enum constant in lower case.
            sender.sendMessage(plugin.messages().prefixed(
                    "general.invalid-input", Map.of("reason", validation.reason().name().toLowerCase(Locale.ROOT))));
            return;
        }
        ReportFilter filter = ReportFilter.all().withQuery(query);
        Page<Report> result = plugin.repository().page(filter, 1, plugin.config().reports().textPageSize());
        plugin.view().sendList(sender, result, filter);
    }

    /**
     * View needs no permission beyond valrevo.admin and skips the cooldown. Only the global GUI
     * switch is checked here, not the admin GUI switch. Players get the detail GUI when it is on;
     * the console, and players with it off, get the text view.
     */
    private void view(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null) {
            return;
        }
        if (sender instanceof Player player && plugin.config().gui().enabled()) {
            plugin.gui().openDetail(player, report);
        } else {
            plugin.view().sendInfo(sender, report);
        }
    }

    /**
     * The checks stop at the first failure, each with its own message: report lookup, then
     * cooldown, then permission, then player. allowAction records the time as soon as it passes,
     * before the permission is checked. The service returns the message key and placeholders, and
     * sendResult relays them.
     */
    private void claim(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().claim(report, staff));
    }

    /**
     * Same check order as claim. The service decides whether this staff member may release the
     * claim and answers with its own message.
     */
    private void release(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().release(report, staff));
    }

    private void close(CommandSender sender, String[] args) {
        // The argument count is checked before the lookup, so "/reports close 5" gets the full
        // close usage instead of the shorter id usage from report().
        if (args.length < 3) {
            usage(sender, "/reports close <id> <verdict> [note...]");
            return;
        }
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin.close")) {
            return;
        }
        // The verdict is read from the third word. AUTO_CLOSED is refused together with unparsable
        // text, so it can never be chosen by hand here. Any words after the verdict become the
        // note; join returns an empty string when there are none.
        Verdict verdict = Verdict.parse(args[2]);
        if (verdict == null || verdict == Verdict.AUTO_CLOSED) {
            sender.sendMessage(plugin.messages().prefixed("general.invalid-verdict", Map.of()));
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().close(report, verdict, staff, join(args, 3)));
    }

    /**
     * Reopening is guarded by the same valrevo.admin.close permission as closing.
     */
    private void reopen(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin.close")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().reopen(report, staff));
    }

    /**
     * The reported player is found online by the exact name stored on the report. If that player
     * is offline, nothing moves and only the sender is told. The staff member is moved to the
     * target's location at that moment, and the audit entry records the target's name.
     */
    private void teleport(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin")) {
            return;
        }
        Player player = actor(sender);
        if (player == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        Player target = Bukkit.getPlayerExact(report.targetName());
        if (target == null) {
            player.sendMessage(plugin.messages().prefixed("admin.target-not-online", Map.of()));
            return;
        }
        player.teleport(target.getLocation());
        player.sendMessage(plugin.messages().prefixed("admin.teleported", Map.of("target", target.getName())));
        plugin.audit("TELEPORT", player, report, target.getName());
    }

    /**
     * Two gates apply before any loading: the evidence feature must be enabled in config, and the
     * report's evidence record must say evidence is present. The audit entry is written before the
     * load starts, so the attempt is recorded even if the load fails. actor() is null for the
     * console and is passed to audit as it is.
     */
    private void evidence(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.evidence")) {
            return;
        }
        if (!plugin.config().evidence().enabled()) {
            sender.sendMessage(plugin.messages().prefixed("admin.evidence-disabled", Map.of()));
            return;
        }
        if (!report.evidence().present()) {
            sender.sendMessage(plugin.messages().prefixed(
                    "admin.evidence-empty", Map.of("id", String.valueOf(report.id()))));
            return;
        }
        plugin.audit("VIEW_EVIDENCE", actor(sender), report, "");
        sender.sendMessage(plugin.messages().prefixed("gui.evidence-loading", Map.of()));
        // The load completes asynchronously. The callback is moved onto the main thread before
        // messaging the sender. A failure is logged and then shown with the same evidence-empty
        // message as an empty result.
        plugin.evidence().load(report.id()).whenComplete((loaded, throwable) -> runOnMain(() -> {
            if (throwable != null) {
                plugin.getLogger().warning("Failed to load evidence #"
                        + report.id() + ": " + throwable.getMessage());
                sender.sendMessage(plugin.messages().prefixed(
                        "admin.evidence-empty", Map.of("id", String.valueOf(report.id()))));
                return;
            }
            if (loaded.isEmpty()) {
                sender.sendMessage(plugin.messages().prefixed(
                        "admin.evidence-empty", Map.of("id", String.valueOf(report.id()))));
                return;
            }
            plugin.view().sendEvidence(sender, report, loaded.get());
        }));
    }

    /**
     * The count check ensures at least one word follows the id. The note text is every word from
     * the third on, joined with spaces.
     */
    private void note(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/reports note <id> <text...>");
            return;
        }
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().addNote(report, staff, join(args, 2)));
    }

    /**
     * The message is every word after the id. The same check order as claim applies before the
     * service is called.
     */
    private void reply(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/reports reply <id> <message...>");
            return;
        }
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().addReply(report, staff, join(args, 2), true));
    }

    /**
     * Replies need only the base admin permission but still pass through the cooldown. The
     * optional page must be a positive integer. Unlike list, 0 or a word is an error here, not
     * clamped or treated as a filter.
     */
    private void replies(CommandSender sender, String[] args) {
        if (!plugin.repository().isReady()) {
            sender.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        if (args.length < 2) {
            usage(sender, "/reports replies <id> [page]");
            return;
        }
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender)) {
            return;
        }
        int page = 1;
        if (args.length >= 3) {
            Integer parsed = parseInteger(args[2]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_page")));
                return;
            }
            page = parsed;
        }
        // The report's reply list is paged in memory with the text page size; the repository is
        // not queried again.
        Page<ReportReply> result = Page.of(report.replies(), page,
                plugin.config().reports().textPageSize());
        plugin.view().sendReplies(sender, report, result, true);
    }

    /**
     * This is a shortcut for a list filtered to overdue reports and sorted by priority. Unlike
     * list, a page that is not positive, or not a number, is rejected with invalid_page.
     */
    private void overdue(CommandSender sender, String[] args) {
        if (!plugin.repository().isReady()) {
            sender.sendMessage(plugin.messages().prefixed("general.loading", Map.of()));
            return;
        }
        int page = 1;
        if (args.length >= 2) {
            Integer parsed = parseInteger(args[1]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_page")));
                return;
            }
            page = parsed;
        }
        ReportFilter filter = ReportFilter.all()
                .withOverdueOnly(true)
                .withSort(ReportFilter.SortOrder.PRIORITY);
        Page<Report> result = plugin.repository().page(filter, page, plugin.config().reports().textPageSize());
        plugin.view().sendList(sender, result, filter);
    }

    /**
     * Watch is a toggle: if the staff member already watches this name, the service removes it
     * instead of adding it. The cooldown is checked only after the permission, and both are
     * checked before the name is validated, so an invalid name still uses up the cooldown.
     */
    private void watch(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/reports watch <player>");
            return;
        }
        if (!require(sender, "valrevo.watch") || !allowAction(sender)) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        String target = args[1];
        InputValidator.Result validation = plugin.validator().validatePlayerName(target);
        if (!validation.valid()) {
            sender.sendMessage(plugin.messages().prefixed(
                    "general.invalid-input",
                    Map.of("reason", validation.reason().name().toLowerCase(Locale.ROOT))));
            return;
        }
        WatchlistService.ToggleResult result = plugin.watchlist().toggle(staff, target);
        // A switch expression over the enum must cover every constant, so a new ToggleResult will
        // not compile until it is mapped here. INVALID and NOT_WATCHED both fall back to the
        // generic invalid-input message.
        String key = switch (result) {
            case ADDED -> "admin.watch-added";
            case REMOVED -> "admin.watch-removed";
            case LIMIT_REACHED -> "admin.watch-limit";
            case DISABLED -> "admin.watch-disabled";
            case INVALID, NOT_WATCHED -> "general.invalid-input";
        };
        // A mutable map is needed because the reason entry is added only for INVALID. The limit is
        // always supplied so the watch-limit message can show the configured maximum.
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("target", target);
        placeholders.put("limit", String.valueOf(plugin.config().notifications().watchlistMaxTargets()));
        if (result == WatchlistService.ToggleResult.INVALID) {
            placeholders.put("reason", "invalid_player_name");
        }
        sender.sendMessage(plugin.messages().prefixed(key, placeholders));
        // An audit entry is written only when the watchlist changed. These entries belong to no
        // report, so 0L is passed in place of a report id.
        if (result == WatchlistService.ToggleResult.ADDED
                || result == WatchlistService.ToggleResult.REMOVED) {
            plugin.audit(result == WatchlistService.ToggleResult.ADDED ? "WATCH" : "UNWATCH",
                    staff, 0L, target);
        }
    }

    /**
     * Unwatch only ever removes. A name not on the list gets its own watch-not-found message.
     * ADDED and LIMIT_REACHED appear in the switch only so that it covers every constant.
     */
    private void unwatch(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/reports unwatch <player>");
            return;
        }
        if (!require(sender, "valrevo.watch") || !allowAction(sender)) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        String target = args[1];
        InputValidator.Result validation = plugin.validator().validatePlayerName(target);
        if (!validation.valid()) {
            sender.sendMessage(plugin.messages().prefixed(
                    "general.invalid-input",
                    Map.of("reason", validation.reason().name().toLowerCase(Locale.ROOT))));
            return;
        }
        WatchlistService.ToggleResult result = plugin.watchlist().remove(staff, target);
        String key = switch (result) {
            case REMOVED -> "admin.watch-removed";
            case NOT_WATCHED -> "admin.watch-not-found";
            case DISABLED -> "admin.watch-disabled";
            case INVALID, LIMIT_REACHED, ADDED -> "general.invalid-input";
        };
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("target", target);
        if (result == WatchlistService.ToggleResult.INVALID) {
            placeholders.put("reason", "invalid_player_name");
        }
        sender.sendMessage(plugin.messages().prefixed(key, placeholders));
        if (result == WatchlistService.ToggleResult.REMOVED) {
            plugin.audit("UNWATCH", staff, 0L, target);
        }
    }

    /**
     * Listing the watchlist is read-only, so it skips the cooldown. It still needs valrevo.watch
     * and a Player, because entries are keyed by the staff member's UUID.
     */
    private void watching(CommandSender sender, String[] args) {
        if (!require(sender, "valrevo.watch")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        int pageNumber = 1;
        if (args.length >= 2) {
            Integer parsed = parseInteger(args[1]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_page")));
                return;
            }
            pageNumber = parsed;
        }
        List<WatchEntry> entries = plugin.watchlist().watchedBy(staff.getUniqueId());
        Page<WatchEntry> page = Page.of(entries, pageNumber, plugin.config().reports().textPageSize());
        // The header shows the total number of watched names across all pages, not just the size
        // of this page. These lines use component(), not prefixed(), so they carry no chat prefix.
        sender.sendMessage(plugin.messages().component("admin.watching-header",
                Map.of("count", String.valueOf(entries.size()))));
        if (page.items().isEmpty()) {
            sender.sendMessage(plugin.messages().component("admin.watching-empty", Map.of()));
            return;
        }
        for (WatchEntry entry : page.items()) {
            sender.sendMessage(plugin.messages().component("admin.watching-line", Map.of(
                    "target", entry.targetName(),
                    "created", TimeText.absolute(entry.createdAt(), plugin.messages()))));
        }
        // A page footer is sent only when there is more than one page. For a single page the
        // header alone is enough.
        if (page.totalPages() > 1) {
            sender.sendMessage(plugin.messages().component("general.page", Map.of(
                    "page", String.valueOf(page.page()),
                    "pages", String.valueOf(page.totalPages()))));
        }
    }

    /**
     * Deleting needs valrevo.admin.delete. The service returns the message to show.
     */
    private void delete(CommandSender sender, String[] args) {
        Report report = report(sender, args, 1);
        if (report == null || !allowAction(sender) || !require(sender, "valrevo.admin.delete")) {
            return;
        }
        Player staff = actor(sender);
        if (staff == null) {
            sender.sendMessage(plugin.messages().prefixed("general.player-only", Map.of()));
            return;
        }
        sendResult(sender, plugin.reportService().delete(report, staff));
    }

    /**
     * With no argument, the age limit comes from the configured retention days. An explicit
     * argument must be a positive integer. If the configured retention is 0 or less and no
     * argument is given, only the usage is shown: with retention 0, "/reports purge" prints usage
     * while "/reports purge 30" runs.
     */
    private void purge(CommandSender sender, String[] args) {
        if (!require(sender, "valrevo.admin.delete")) {
            return;
        }
        int days = plugin.config().reports().retentionDays();
        if (args.length >= 2) {
            Integer parsed = parseInteger(args[1]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_days")));
                return;
            }
            days = parsed;
        }
        if (days <= 0) {
            usage(sender, "/reports purge <days>");
            return;
        }
        // The cooldown is checked only after the days value has been validated, so a mistyped
        // argument does not use it up.
        if (!allowAction(sender)) {
            return;
        }
        plugin.maintenance().purgeOlderThan(days)
                .whenComplete((result, throwable) -> runOnMain(() -> {
                    if (throwable != null) {
                        plugin.getLogger().warning("Purge failed: " + throwable.getMessage());
                        sender.sendMessage(plugin.messages().prefixed("general.unknown-error", Map.of()));
                        return;
                    }
                    // A null result is treated the same as a purge that changed nothing. Otherwise
                    // the message reports separate counts for reports, evidence and audit lines.
                    if (result == null || !result.changed()) {
                        sender.sendMessage(plugin.messages().prefixed("admin.purge-none", Map.of()));
                        return;
                    }
                    sender.sendMessage(plugin.messages().prefixed("admin.purged", Map.of(
                            "reports", String.valueOf(result.purgedReports()),
                            "evidence", String.valueOf(result.purgedEvidence()),
                            "audit", String.valueOf(result.purgedAudit()))));
                }));
    }

    /**
     * Export needs only the base permission. It writes the repository's current reports to CSV
     * asynchronously, and the sender is told it has started before the write completes.
     */
    private void export(CommandSender sender) {
        if (!allowAction(sender)) {
            return;
        }
        sender.sendMessage(plugin.messages().prefixed("admin.export-started", Map.of()));
        plugin.storage().exportCsv(plugin.repository().all())
                .whenComplete((path, throwable) -> runOnMain(() -> {
                    if (throwable != null) {
                        plugin.getLogger().warning("Export failed: " + throwable.getMessage());
                        sender.sendMessage(plugin.messages().prefixed("admin.export-failed", Map.of()));
                        return;
                    }
                    String display;
                    try {
                        // The path is shown relative to the plugin data folder when possible: a
                        // file at <data>/exports/r.csv shows as exports/r.csv. Path.relativize
                        // throws IllegalArgumentException when the two paths cannot be related,
                        // and then only the file name is shown.
                        display = plugin.getDataFolder().toPath().relativize(path).toString();
                    } catch (IllegalArgumentException exception) {
                        display = path.getFileName().toString();
                    }
                    sender.sendMessage(plugin.messages().prefixed("admin.export-done", Map.of("file", display)));
                    // The audit entry records the same display text the sender saw.
                    plugin.audit("EXPORT", actor(sender), 0L, display);
                }));
    }

    /**
     * Reading the audit log passes through the cooldown. The page size comes from the audit
     * config, not the text page size that other listings use.
     */
    private void audit(CommandSender sender, String[] args) {
        if (!allowAction(sender)) {
            return;
        }
        int page = 1;
        if (args.length >= 2) {
            Integer parsed = parseInteger(args[1]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_page")));
                return;
            }
            page = parsed;
        }
        plugin.auditStorage().readPageInfo(page, plugin.config().audit().pageSize())
                .whenComplete((shown, throwable) -> runOnMain(() -> {
                    if (throwable != null) {
                        plugin.getLogger().warning("Audit read failed: " + throwable.getMessage());
                        sender.sendMessage(plugin.messages().prefixed("general.unknown-error", Map.of()));
                        return;
                    }
                    // A page past the end is clamped by the storage; the header names the page shown.
                    plugin.view().sendAudit(sender, shown.page(), shown.lines());
                }));
    }

    /**
     * reloadAll runs synchronously on the command thread. Only a RuntimeException is caught; it is
     * logged and answered with reload-failed. The audit entry is written only after a successful
     * reload.
     */
    private void reload(CommandSender sender) {
        if (!require(sender, "valrevo.reload") || !allowAction(sender)) {
            return;
        }
        try {
            plugin.reloadAll();
            sender.sendMessage(plugin.messages().prefixed("admin.reloaded", Map.of()));
            plugin.audit("RELOAD", actor(sender), 0L, "");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Reload failed: " + exception.getMessage());
            sender.sendMessage(plugin.messages().prefixed("general.reload-failed", Map.of()));
        }
    }

    /**
     * valrevo.config guards every config action, including the read-only list and get. An unknown
     * action gets the same usage line as a missing one.
     */
    private void config(CommandSender sender, String[] args) {
        if (!require(sender, "valrevo.config")) {
            return;
        }
        if (args.length < 2) {
            usage(sender, "/reports config <list|get|set|reset> [key] [value...]");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "list" -> configList(sender, args);
            case "get", "info" -> configGet(sender, args);
            case "set" -> configSet(sender, args, false);
            case "reset" -> configSet(sender, args, true);
            default -> usage(sender, "/reports config <list|get|set|reset> [key] [value...]");
        }
    }

    /**
     * The optional third word is a lowercased filter, matched as a substring of each key path, and
     * the fourth word is the page. For example, "/reports config list gui 2" shows the second page
     * of keys whose path contains "gui". With no filter, every key is listed.
     */
    private void configList(CommandSender sender, String[] args) {
        String query = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "";
        int pageNumber = 1;
        if (args.length >= 4) {
            Integer parsed = parseInteger(args[3]);
            if (parsed == null || parsed <= 0) {
                sender.sendMessage(plugin.messages().prefixed(
                        "general.invalid-input", Map.of("reason", "invalid_page")));
                return;
            }
            pageNumber = parsed;
        }
        List<ConfigKey> keys = new ArrayList<>();
        for (ConfigKey key : ConfigKeys.all()) {
            if (query.isEmpty() || key.path().contains(query)) {
                keys.add(key);
            }
        }
        Page<ConfigKey> page = Page.of(keys, pageNumber, plugin.config().reports().textPageSize());
        // The header is sent even when nothing matched, and it shows the match count together with
        // the page position.
        sender.sendMessage(plugin.messages().prefixed("config.list-header", Map.of(
                "count", String.valueOf(keys.size()),
                "page", String.valueOf(page.page()),
                "pages", String.valueOf(page.totalPages()))));
        if (page.items().isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed("config.list-empty", Map.of()));
            return;
        }
        for (ConfigKey key : page.items()) {
            sender.sendMessage(plugin.messages().prefixed("config.list-line", Map.of(
                    "key", key.path(),
                    "value", key.display(key.current(plugin.config())))));
        }
        if (page.totalPages() > 1) {
            sender.sendMessage(plugin.messages().prefixed("general.page", Map.of(
                    "page", String.valueOf(page.page()),
                    "pages", String.valueOf(page.totalPages()))));
        }
    }

    /**
     * The current value and the default are both read through the key's own current() accessor:
     * once against the live config and once against the editor's defaults. They are formatted the
     * same way with display().
     */
    private void configGet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/reports config get <key>");
            return;
        }
        Optional<ConfigKey> found = ConfigKeys.find(args[2]);
        if (found.isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed("config.unknown", Map.of("key", args[2])));
            return;
        }
        ConfigKey key = found.get();
        sender.sendMessage(plugin.messages().prefixed("config.get", Map.of(
                "key", key.path(),
                "value", key.display(key.current(plugin.config())),
                "type", configType(key))));
        sender.sendMessage(plugin.messages().prefixed("config.default", Map.of(
                "default", key.display(key.current(plugin.configEditor().defaults())))));
        if (key.restartRequired()) {
            sender.sendMessage(plugin.messages().prefixed("config.restart", Map.of()));
        }
    }

    /**
     * Reset needs only a key. Set also needs at least one value word, and all words after the key
     * are joined into the value, so a string value can contain spaces.
     */
    private void configSet(CommandSender sender, String[] args, boolean reset) {
        if (args.length < 3) {
            usage(sender, reset
                    ? "/reports config reset <key>"
                    : "/reports config set <key> <value...>");
            return;
        }
        Optional<ConfigKey> found = ConfigKeys.find(args[2]);
        if (found.isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed("config.unknown", Map.of("key", args[2])));
            return;
        }
        ConfigKey key = found.get();
        if (!reset && args.length < 4) {
            usage(sender, "/reports config set " + key.path() + " <value>");
            return;
        }
        // The cooldown is checked only after the key and arguments are validated, so a bad key
        // does not use it up.
        if (!allowAction(sender)) {
            return;
        }
        CompletableFuture<ConfigEditService.Result> future = reset
                ? plugin.configEditor().reset(key)
                : plugin.configEditor().set(key, join(args, 3));
        // The edit finishes asynchronously. A null result is handled the same way as an exception.
        // An audit entry recording key=newValue is written only when the edit reports ok.
        future.whenComplete((result, throwable) -> runOnMain(() -> {
            if (throwable != null || result == null) {
                plugin.getLogger().warning("Config edit failed: "
                        + (throwable == null ? "no result" : throwable.getMessage()));
                sender.sendMessage(plugin.messages().prefixed("general.unknown-error", Map.of()));
                return;
            }
            sendConfigResult(sender, result, reset);
            if (result.ok()) {
                plugin.audit(reset ? "CONFIG_RESET" : "CONFIG_SET", actor(sender), 0L,
                        result.key() + "=" + result.newValue());
            }
        }));
    }

    /**
     * This is a switch statement, not an expression, so a status missing from it sends nothing and
     * does not cause a compile error. On success, both "new" and "value" carry the new value, so a
     * message template may use either name. INVALID and REJECTED share one message.
     */
    private void sendConfigResult(CommandSender sender, ConfigEditService.Result result, boolean reset) {
        switch (result.status()) {
            case OK -> {
                sender.sendMessage(plugin.messages().prefixed(reset ? "config.reset" : "config.applied", Map.of(
                        "key", result.key(),
                        "old", result.oldValue(),
                        "new", result.newValue(),
                        "value", result.newValue())));
                if (result.restartRequired()) {
                    sender.sendMessage(plugin.messages().prefixed("config.restart", Map.of()));
                }
            }
            case DISABLED -> sender.sendMessage(plugin.messages().prefixed("config.disabled", Map.of()));
            case LOADING -> sender.sendMessage(plugin.messages().prefixed("config.loading", Map.of()));
            case BUSY -> sender.sendMessage(plugin.messages().prefixed("config.busy", Map.of()));
            case UNKNOWN -> sender.sendMessage(plugin.messages().prefixed(
                    "config.unknown", Map.of("key", result.key())));
            case INVALID, REJECTED -> sender.sendMessage(plugin.messages().prefixed(
                    "config.rejected", Map.of("reason", result.reason())));
            case WRITE_FAILED -> sender.sendMessage(plugin.messages().prefixed(
                    "config.write-failed", Map.of("reason", result.reason())));
        }
    }

    /**
     * This switch expression must cover every Kind. A CHOICE key lists its suggestions joined with
     * slashes, so suggestions [low, high] give "choice: low/high".
     */
    private static String configType(ConfigKey key) {
        return switch (key.kind()) {
            case BOOLEAN -> "boolean";
            case INTEGER -> "integer";
            case LONG -> "long";
            case STRING -> "string";
            case CHOICE -> "choice: " + String.join("/", key.suggestions());
        };
    }

    /**
     * The help lines are sent in this fixed order, which is separate from SUBCOMMANDS. The header
     * is prefixed; the lines use component(), so they have no prefix.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.messages().prefixed("admin.help-header", Map.of()));
        for (String key : List.of(
                "admin.help-list", "admin.help-search", "admin.help-view", "admin.help-claim",
                "admin.help-release", "admin.help-close", "admin.help-reopen", "admin.help-tp",
                "admin.help-evidence", "admin.help-note", "admin.help-reply", "admin.help-replies",
                "admin.help-delete", "admin.help-purge", "admin.help-overdue", "admin.help-watch",
                "admin.help-unwatch", "admin.help-watching", "admin.help-stats", "admin.help-export",
                "admin.help-audit", "admin.help-reload", "admin.help-config", "admin.help-menu")) {
            sender.sendMessage(plugin.messages().component(key, Map.of()));
        }
    }

    /**
     * Returns null after it has already told the sender why, so callers only need to return.
     * args[0] is echoed as typed, so an alias appears in the usage line, for example "/reports
     * info <id>". The id must be a positive long: "0", "-3" and "abc" all give invalid-id.
     */
    private Report report(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            usage(sender, "/reports " + args[0] + " <id>");
            return null;
        }
        Long id = parseLong(args[index]);
        if (id == null || id <= 0) {
            sender.sendMessage(plugin.messages().prefixed("general.invalid-id", Map.of()));
            return null;
        }
        Optional<Report> report = plugin.repository().get(id);
        if (report.isEmpty()) {
            sender.sendMessage(plugin.messages().prefixed(
                    "general.report-not-found", Map.of("id", String.valueOf(id))));
            return null;
        }
        return report.get();
    }

    /**
     * The service picks both the message key and its placeholders, so success and refusal text are
     * decided there.
     */
    private void sendResult(CommandSender sender, ReportService.OpResult result) {
        sender.sendMessage(plugin.messages().prefixed(result.messageKey(), result.placeholders()));
    }

    /**
     * Sends the no-permission message itself, so callers can chain it with || and return.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(plugin.messages().prefixed("general.no-permission", Map.of()));
        return false;
    }

    /**
     * A cooldown of 0 or less turns the check off. Players holding the configured bypass
     * permission are never limited, and all non-player senders share one key. With a 2000 ms
     * cooldown, a pass at t=10000 stores 10000. At 11500 the gap is 1500, so the action is refused
     * and the stored time stays at 10000. At 12000 the gap is 2000 and it passes again.
     */
    private boolean allowAction(CommandSender sender) {
        long cooldown = plugin.config().security().adminCooldownMillis();
        if (cooldown <= 0L) {
            return true;
        }
        if (sender instanceof Player player
                && player.hasPermission(plugin.config().limits().bypassPermission())) {
            return true;
        }
        UUID key = sender instanceof Player player ? player.getUniqueId() : new UUID(0L, 0L);
        long now = System.currentTimeMillis();
        Long last = lastUse.get(key);
        if (last != null && now - last < cooldown) {
            sender.sendMessage(plugin.messages().prefixed("general.action-cooldown", Map.of()));
            return false;
        }
        lastUse.put(key, now);
        return true;
    }

    /**
     * Returns null for any non-player sender, so each caller that needs a player must check for
     * null itself.
     */
    private Player actor(CommandSender sender) {
        return sender instanceof Player player ? player : null;
    }

    /**
     * Callbacks from futures may run on another thread, so this moves them onto the server thread.
     * If the plugin is already disabled, the callback is dropped without a message. A runtime
     * exception from scheduling is logged instead of being thrown back into the future's thread.
     */
    private void runOnMain(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not run command callback: " + exception.getMessage());
        }
    }

    private void usage(CommandSender sender, String usage) {
        sender.sendMessage(plugin.messages().prefixed("general.usage", Map.of("usage", usage)));
    }

    /**
     * Returns an empty string when start is past the end. For example, ["note", "7", "bad",
     * "words"] from index 2 gives "bad words". trim only removes spaces at the outer ends.
     */
    private static String join(String[] args, int start) {
        if (start >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
    }

    /**
     * Catching RuntimeException turns NumberFormatException into null, and so it does for text
     * past the int range such as "99999999999". Surrounding spaces are allowed because the value
     * is trimmed first.
     */
    private static Integer parseInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Same as parseInteger but over the long range, which report ids use.
     */
    private static Long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Without valrevo.admin, nothing is suggested. The first word completes from SUBCOMMANDS.
     * Later positions depend on the subcommand, and every list is narrowed by filter() against the
     * word being typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (!sender.hasPermission("valrevo.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("config")) {
                return filter(List.of("list", "get", "set", "reset"), args[1]);
            }
            if (sub.equals("list")) {
                return filter(listSuggestions(), args[1]);
            }
            // These take free text or a number in this position, so no ids or names are
            // suggested.
            if (sub.equals("search")
                    || sub.equals("purge") || sub.equals("overdue") || sub.equals("watching")) {
                return List.of();
            }
            if (sub.equals("watch") || sub.equals("unwatch")) {
                return filter(onlinePlayerNames(), args[1]);
            }
            if (List.of("view", "info", "claim", "release", "close", "reopen", "tp", "evidence",
                    "note", "reply", "replies", "thread", "delete").contains(sub)) {
                return filter(reportIds(), args[1]);
            }
        }
        // Only these four fixed verdict names are suggested. Auto-closed is left out, matching
        // close's refusal of AUTO_CLOSED.
        if (args.length == 3 && args[0].equalsIgnoreCase("close")) {
            return filter(List.of("resolved", "rejected", "duplicate", "insufficient"), args[2]);
        }
        // Every position after "list" completes from the same list, matched against the last word,
        // because list accepts its filters in any order.
        if (args.length >= 3 && args[0].equalsIgnoreCase("list")) {
            return filter(listSuggestions(), args[args.length - 1]);
        }
        // A config key path is suggested at the third position. At the fourth, values are
        // suggested only for BOOLEAN and CHOICE keys; other kinds take free input and get nothing.
        if (args[0].equalsIgnoreCase("config")) {
            String action = args[1].toLowerCase(Locale.ROOT);
            if (args.length == 3 && List.of("get", "set", "reset").contains(action)) {
                return filter(ConfigKeys.paths(), args[2]);
            }
            if (args.length == 4 && action.equals("set")) {
                Optional<ConfigKey> key = ConfigKeys.find(args[2]);
                if (key.isPresent()) {
                    if (key.get().kind() == ConfigKey.Kind.BOOLEAN) {
                        return filter(List.of("true", "false"), args[3]);
                    }
                    if (key.get().kind() == ConfigKey.Kind.CHOICE) {
                        return filter(key.get().suggestions(), args[3]);
                    }
                }
            }
            return List.of();
        }
        return List.of();
    }

    /**
     * The statuses and priorities are fixed strings here. The categories are appended from config
     * on each call, so they follow reloads.
     */
    private List<String> listSuggestions() {
        List<String> values = new ArrayList<>(List.of(
                "all", "open", "claimed", "resolved", "rejected", "duplicate", "auto-closed",
                "mine", "oldest", "newest", "priority", "overdue",
                "priority:low", "priority:normal", "priority:high", "priority:urgent"));
        for (ReportCategory category : plugin.config().categories()) {
            values.add("cat:" + category.id());
        }
        return values;
    }

    /**
     * Takes the first 50 ids in the order repository().all() returns them, before the typed prefix
     * is applied. An id outside those first 50 is never suggested, even if it matches what the
     * sender typed.
     */
    private List<String> reportIds() {
        List<String> ids = new ArrayList<>();
        for (Report report : plugin.repository().all()) {
            ids.add(String.valueOf(report.id()));
            if (ids.size() >= 50) {
                break;
            }
        }
        return ids;
    }

    /**
     * Names are taken from the players online when the key is pressed.
     */
    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        return names;
    }

    /**
     * A case-insensitive prefix match that keeps the input order. A null prefix is treated as
     * empty and matches every value, and null values are skipped.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }
}
