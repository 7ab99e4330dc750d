/*
 * Turns report lifecycle events (creation, claim, close, reopen, replies, overdue SLA,
 * auto-detection, watchlist hits) into chat messages. Each public event method builds a
 * placeholder map with placeholders(report) and hands work to runSync, so delivery always happens
 * on the server main thread. Staff messages go through sendStaff to holders of the configured
 * permission and the console, while reporter messages go through notifyReporter, which hands them
 * to the offline queue when the reporter is not online. The only field is the plugin reference;
 * messages and settings are looked up again on every call.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.ReportPriority;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportStatus;
import com.valrevo.i18n.Messages;
import com.valrevo.util.TimeText;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Handles all player-facing notifications of the plugin: staff alerts, the
 * reporter follow-up message, optional broadcasts and the webhook.
 */
public final class NotificationService {

    /**
     * Gives access to messages, config, webhook, watchlist and offline notices; none of these are
     * cached, so each event uses whatever objects the plugin returns at that moment.
     */
    private final ValreVoPlugin plugin;

    public NotificationService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    // ===== Staff alerts =====

    /** A new report entered the desk. */
    public void onCreated(Report report) {
        // One placeholder map serves both the staff alert and the broadcast, so a staffer online
        // during a broadcast receives both lines.
        runSync(() -> {
            Messages messages = plugin.messages();
            PluginConfig.Notifications settings = plugin.config().notifications();
            Map<String, String> placeholders = placeholders(report);
            if (settings.staffEnabled()) {
                sendStaff(messages.prefixed("notify.staff-new", placeholders));
                playStaffSound(settings);
            }
            if (settings.broadcastEnabled()) {
                Component broadcast = messages.prefixed("notify.broadcast-new", placeholders);
                for (Player online : Bukkit.getOnlinePlayers()) {
                    online.sendMessage(broadcast);
                }
            }
            // The webhook and watchlist are called whether or not staff alerts or broadcasts are
            // enabled.
            plugin.webhook().created(report);
            plugin.watchlist().onReportCreated(report);
        });
    }

    /** A report has been claimed by a staffer. */
    public void onClaimed(Report report, String staffName) {
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            // placeholders() returns a new mutable map on each call, so adding "staff" here
            // affects only this event; a null name becomes an empty string.
            placeholders.put("staff", staffName == null ? "" : staffName);
            if (plugin.config().notifications().staffEnabled()) {
                sendStaff(messages.prefixed("notify.staff-claimed", placeholders));
            }
            // Reporter delivery is gated separately by reporterEnabled inside notifyReporter,
            // independent of the staff toggle above.
            notifyReporter(report, "notify.reporter-claimed", placeholders);
            plugin.webhook().claimed(report, staffName);
        });
    }

    /** A report has reached a terminal state. */
    public void onClosed(Report report, String staffName) {
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            placeholders.put("staff", staffName == null ? "" : staffName);
            if (plugin.config().notifications().staffEnabled()) {
                sendStaff(messages.prefixed("notify.staff-closed", placeholders));
            }
            notifyReporter(report, "notify.reporter-closed", placeholders);
            plugin.webhook().closed(report, staffName);
        });
    }

    /** A closed report has been reopened by a staffer. */
    public void onReopened(Report report, String staffName) {
        // Unlike claim and close, a reopen sends no webhook call.
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            placeholders.put("staff", staffName == null ? "" : staffName);
            if (plugin.config().notifications().staffEnabled()) {
                sendStaff(messages.prefixed("notify.staff-reopened", placeholders));
            }
            notifyReporter(report, "notify.reporter-reopened", placeholders);
        });
    }

    /** Auto-detection opened a report. */
    public void onAutoDetected(Report report, int count, int windowSeconds) {
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            placeholders.put("count", String.valueOf(count));
            placeholders.put("seconds", String.valueOf(windowSeconds));
            // Sent without checking staffEnabled; for example count 5 and windowSeconds 60 fill
            // the placeholders as "5" and "60".
            sendStaff(messages.prefixed("evidence.auto-report-staff", placeholders));
        });
    }

    /** Sends a pre-formatted message to staff. */
    public void staffAlert(Component message) {
        // The component is sent unchanged, with no prefix added, to the same permission holders
        // and console as other staff alerts.
        runSync(() -> sendStaff(message));
    }

    // ===== Conversation =====

    /** A new reply on a report. {@code staff} tells whether staff wrote it; the other side is notified. */
    public void onReply(Report report, ReportReply reply, boolean staff) {
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            placeholders.put("author", reply.authorName());
            placeholders.put("text", reply.text());
            // Only the opposite side hears about a reply: a staff reply goes to the reporter, and
            // a reporter reply goes to staff.
            if (staff) {
                notifyReporter(report, "notify.reporter-reply", placeholders);
            } else {
                sendStaff(messages.prefixed("notify.staff-reply", placeholders));
            }
        });
    }

    // ===== SLA =====

    /** A report crossed its SLA deadline without a resolution. */
    public void onOverdue(Report report) {
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            long now = System.currentTimeMillis();
            // A slaDueAt of zero or less means no deadline and yields 0. Otherwise the elapsed
            // time is clamped at 0; for example, due at 1,000,000 and now 1,090,000 gives 90,000
            // ms. The duration text then replaces the yes/no "overdue" value from placeholders().
            long over = report.slaDueAt() <= 0L ? 0L : Math.max(0L, now - report.slaDueAt());
            placeholders.put("overdue", TimeText.duration(over, messages));
            sendStaff(messages.prefixed("notify.staff-overdue", placeholders));
        });
    }

    // ===== Reporter feedback =====

    private void notifyReporter(Report report, String key, Map<String, String> placeholders) {
        // When reporter notices are disabled, nothing is queued for offline reporters either.
        if (!plugin.config().notifications().reporterEnabled()) {
            return;
        }
        // Bukkit.getPlayer(UUID) returns null when the player is not online.
        Player reporter = Bukkit.getPlayer(report.reporterId());
        if (reporter == null) {
            // Offline: queue the message (bounded; flushed on rejoin).
            plugin.offlineNotices().enqueue(report, key, placeholders);
            return;
        }
        reporter.sendMessage(plugin.messages().prefixed(key, placeholders));
    }

    // ===== Watchlist =====

    /**
     * Tells the given watchers who are online and hold the admin permission
     * about this report.
     */
    public void onWatchedReport(Report report, Set<UUID> watcherIds) {
        // Checked before scheduling, so null or empty input does no thread hop at all.
        if (report == null || watcherIds == null || watcherIds.isEmpty()) {
            return;
        }
        runSync(() -> {
            Messages messages = plugin.messages();
            Map<String, String> placeholders = placeholders(report);
            Component message = messages.prefixed("notify.staff-watched", placeholders);
            for (UUID watcherId : watcherIds) {
                Player online = Bukkit.getPlayer(watcherId);
                // Uses the fixed valrevo.admin permission, not the configurable staff permission
                // that sendStaff checks.
                if (online != null && online.hasPermission("valrevo.admin")) {
                    online.sendMessage(message);
                }
            }
        });
    }

    // ===== Delivery helpers =====

    private void sendStaff(Component message) {
        // The console always receives the message, even when no permitted player is online.
        PluginConfig.Notifications settings = plugin.config().notifications();
        String permission = settings.staffPermission();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(permission)) {
                online.sendMessage(message);
            }
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    private void playStaffSound(PluginConfig.Notifications settings) {
        // A blank sound id counts as disabled, just like the toggle.
        if (!settings.staffSoundEnabled() || settings.staffSound().isBlank()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(settings.staffPermission())) {
                try {
                    // The sound plays at each player's own location with volume 0.8 and pitch 1.2.
                    online.playSound(online.getLocation(), settings.staffSound(), 0.8f, 1.2f);
                } catch (RuntimeException ignored) {
                    // Invalid sound id: failing silent is fine.
                }
            }
        }
    }

    // ===== Placeholders =====

    /**
     * The canonical placeholder set for messages/webhooks. Enum values are
     * translated here so they render in the active locale.
     */
    public Map<String, String> placeholders(Report report) {
        // Builds the full shared key set for every message. Blank text fields are replaced by the
        // localized "general.none" text, and enums go through the key mappers below.
        Messages messages = plugin.messages();
        // LinkedHashMap keeps the insertion order of the keys.
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("id", String.valueOf(report.id()));
        placeholders.put("target", report.targetName());
        placeholders.put("reporter", report.reporterName());
        placeholders.put("category", plugin.categoryDisplay(report.category()));
        placeholders.put("status", messages.plain(statusKey(report.status())));
        placeholders.put("verdict", report.verdict().isBlank() ? messages.plain("general.none")
                : messages.plain(verdictKey(report.verdict())));
        placeholders.put("created", TimeText.absolute(report.createdAt(), messages));
        placeholders.put("claimed", report.claimedByName().isBlank()
                ? messages.plain("general.none") : report.claimedByName());
        placeholders.put("closed", report.closedByName().isBlank()
                ? messages.plain("general.none") : report.closedByName());
        placeholders.put("detail", report.detail().isBlank()
                ? messages.plain("general.none") : report.detail());
        placeholders.put("priority", messages.plain(priorityKey(report.priority())));
        // A deadline of zero or less shows the "no SLA" text instead of a date.
        placeholders.put("sla", report.slaDueAt() <= 0L ? messages.plain("general.sla-none")
                : TimeText.absolute(report.slaDueAt(), messages));
        // Evaluated against the current clock, so the same report can read "no" now and "yes"
        // later.
        placeholders.put("overdue", messages.plain(report.isOverdue(System.currentTimeMillis())
                ? "general.yes" : "general.no"));
        // "replies" is the total reply count and "unread" is the report's own unread counter.
        placeholders.put("replies", String.valueOf(report.replies().size()));
        placeholders.put("unread", String.valueOf(report.unreadReplies()));
        return placeholders;
    }

    /** Maps a status to its message key. */
    public static String statusKey(ReportStatus status) {
        // The switch has no default and covers every listed status, so a null status throws a
        // NullPointerException.
        return switch (status) {
            case OPEN -> "status.open";
            case CLAIMED -> "status.claimed";
            case RESOLVED -> "status.resolved";
            case REJECTED -> "status.rejected";
            case DUPLICATE -> "status.duplicate";
            case AUTO_CLOSED -> "status.auto-closed";
        };
    }

    /** Maps a priority to its message key. */
    public static String priorityKey(ReportPriority priority) {
        // A null priority and any constant without its own case (such as NORMAL) both map to
        // "priority.normal".
        if (priority == null) {
            return "priority.normal";
        }
        return switch (priority) {
            case LOW -> "priority.low";
            case HIGH -> "priority.high";
            case URGENT -> "priority.urgent";
            default -> "priority.normal";
        };
    }

    /** Maps a persisted verdict name to its message key. */
    public static String verdictKey(String verdict) {
        if (verdict == null || verdict.isBlank()) {
            return "general.none";
        }
        // Upper-casing with Locale.ROOT makes the match case-insensitive regardless of server
        // locale; for example "Duplicate" becomes "DUPLICATE" and maps to "verdict.duplicate", and
        // unknown names fall back to "general.none".
        return switch (verdict.toUpperCase(Locale.ROOT)) {
            case "RESOLVED" -> "verdict.resolved";
            case "REJECTED" -> "verdict.rejected";
            case "DUPLICATE" -> "verdict.duplicate";
            case "INSUFFICIENT" -> "verdict.insufficient";
            case "AUTO_CLOSED" -> "verdict.auto-closed";
            default -> "general.none";
        };
    }

    private void runSync(Runnable action) {
        // On the main thread the action runs immediately, before the caller continues. From any
        // other thread it is scheduled for a later tick, so the caller returns before anything is
        // sent.
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }
}
