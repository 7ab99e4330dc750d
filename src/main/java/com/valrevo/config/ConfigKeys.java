/*
 * Holds the fixed, ordered list of ConfigKey entries the in-game editor may change, built once
 * through small factory methods that set each entry's kind and restart flag. Lookups normalize the
 * requested text the same way ConfigKey's constructor normalizes stored paths, so matching ignores
 * case and surrounding spaces. Declaration order is kept throughout: paths() and inSection() map
 * or filter the list in order, and sections() derives top-level names from the first dotted
 * segment of each path, grouping undotted paths under the general pseudo-section. Nothing here
 * changes after class initialization.
 */
package com.valrevo.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * The static registry of settings the in-game configuration editor can point-edit.
 *
 * <p>This exposes scalar values of {@code config.yml}; complex maps and lists are not registered.
 */
public final class ConfigKeys {

    /**
     * Private so the registry is reached only through its static methods; it has no instance
     * state.
     */
    private ConfigKeys() {
    }

    /**
     * Allowed values for the repeat-offender priority choice key; ConfigKey trims and lowercases
     * them, and parseChoice accepts only a member after lowercasing the argument, so "HIGH"
     * becomes "high" while "critical" is rejected with this list in the error message.
     */
    private static final List<String> PRIORITY_LEVELS = List.of("low", "normal", "high", "urgent");

    /**
     * Each entry pairs a path with a getter over a loaded PluginConfig; the getter's result is
     * what ConfigKey.matches compares and display prints, so several INTEGER getters cast to int
     * and the choice key returns the level's id string, which matches compares to the parsed text
     * through String.valueOf. Every storage entry, and no other, uses a restart factory. List.of
     * makes the list immutable, and its order is the order paths() and sections() report.
     */
    private static final List<ConfigKey> KEYS = List.of(
            // General
            string("server-name", PluginConfig::serverName),
            string("language", PluginConfig::language),
            // Storage
            restartString("storage.directory", config -> config.storage().directory()),
            restartBool("storage.backup-on-save", config -> config.storage().backupOnSave()),
            restartInt("storage.max-backups", config -> config.storage().maxBackups()),
            restartInt("storage.backup-interval-minutes", config -> (int) config.storage().backupIntervalMinutes()),
            restartInt("storage.shutdown-timeout-seconds", config -> config.storage().shutdownTimeoutSeconds()),
            restartInt("storage.compact-after-entries", config -> config.storage().compactAfterEntries()),
            restartLong("storage.compact-interval-minutes", config -> config.storage().compactIntervalMinutes()),
            // Limits
            longKey("limits.command-cooldown-millis", config -> config.limits().commandCooldownMillis()),
            intKey("limits.cooldown-seconds", config -> (int) config.limits().cooldownSeconds()),
            intKey("limits.daily-limit", config -> config.limits().dailyLimit()),
            intKey("limits.same-target-interval-seconds", config -> (int) config.limits().sameTargetIntervalSeconds()),
            intKey("limits.duplicate-window-seconds", config -> (int) config.limits().duplicateWindowSeconds()),
            intKey("limits.max-open-per-target", config -> config.limits().maxOpenPerTarget()),
            intKey("limits.min-account-age-minutes", config -> config.limits().minAccountAgeMinutes()),
            bool("limits.block-self-report", config -> config.limits().blockSelfReport()),
            bool("limits.allow-offline-target", config -> config.limits().allowOfflineTarget()),
            bool("limits.require-target-online", config -> config.limits().requireTargetOnline()),
            string("limits.bypass-permission", config -> config.limits().bypassPermission()),
            // Reports
            intKey("reports.text-page-size", config -> config.reports().textPageSize()),
            intKey("reports.gui-page-size", config -> config.reports().guiPageSize()),
            bool("reports.auto-close-enabled", config -> config.reports().autoCloseEnabled()),
            intKey("reports.auto-close-days", config -> config.reports().autoCloseDays()),
            intKey("reports.retention-days", config -> config.reports().retentionDays()),
            intKey("reports.maintenance-interval-minutes", config -> config.reports().maintenanceIntervalMinutes()),
            intKey("reports.stats-top-targets", config -> config.reports().statsTopTargets()),
            intKey("reports.staff-stats-top", config -> config.reports().staffStatsTop()),
            string("reports.default-category", config -> config.reports().defaultCategory()),
            bool("reports.priority.enabled", config -> config.reports().priority().enabled()),
            intKey("reports.priority.repeat-offender-threshold", config -> config.reports().priority().repeatOffenderThreshold()),
            choice("reports.priority.repeat-offender-level", PRIORITY_LEVELS,
                    config -> config.reports().priority().repeatOffenderLevel().id()),
            intKey("reports.priority.overdue-check-minutes", config -> config.reports().priority().overdueCheckMinutes()),
            bool("reports.priority.overdue-alert-enabled", config -> config.reports().priority().overdueAlertEnabled()),
            intKey("reports.priority.sla-hours.urgent", config -> config.reports().priority().slaUrgentHours()),
            intKey("reports.priority.sla-hours.high", config -> config.reports().priority().slaHighHours()),
            intKey("reports.priority.sla-hours.normal", config -> config.reports().priority().slaNormalHours()),
            intKey("reports.priority.sla-hours.low", config -> config.reports().priority().slaLowHours()),
            bool("reports.replies.enabled", config -> config.reports().replies().enabled()),
            bool("reports.replies.allow-player-replies", config -> config.reports().replies().allowPlayerReplies()),
            intKey("reports.replies.max-length", config -> config.reports().replies().maxLength()),
            intKey("reports.replies.max-per-report", config -> config.reports().replies().maxPerReport()),
            bool("reports.replies.notify", config -> config.reports().replies().notifyOnReply()),
            bool("reports.chat-report.enabled", config -> config.reports().chatReport().enabled()),
            string("reports.chat-report.category", config -> config.reports().chatReport().category()),
            intKey("reports.chat-report.max-selected", config -> config.reports().chatReport().maxSelected()),
            // GUI
            bool("gui.enabled", config -> config.gui().enabled()),
            bool("gui.fill-empty-slots", config -> config.gui().fillEmptySlots()),
            bool("gui.close-on-action", config -> config.gui().closeOnAction()),
            bool("gui.sounds.enabled", config -> config.gui().soundsEnabled()),
            string("gui.sounds.click", config -> config.gui().soundClick()),
            string("gui.sounds.success", config -> config.gui().soundSuccess()),
            string("gui.sounds.error", config -> config.gui().soundError()),
            bool("gui.admin.enabled", config -> config.gui().admin().enabled()),
            bool("gui.admin.confirm-destructive", config -> config.gui().admin().confirmDestructive()),
            // Notifications
            bool("notifications.staff.enabled", config -> config.notifications().staffEnabled()),
            string("notifications.staff.permission", config -> config.notifications().staffPermission()),
            bool("notifications.staff.sound-enabled", config -> config.notifications().staffSoundEnabled()),
            string("notifications.staff.sound", config -> config.notifications().staffSound()),
            bool("notifications.reporter.enabled", config -> config.notifications().reporterEnabled()),
            bool("notifications.reporter.queue-offline", config -> config.notifications().reporterQueueOffline()),
            intKey("notifications.reporter.max-queued", config -> config.notifications().reporterMaxQueued()),
            intKey("notifications.reporter.queue-retention-days", config -> config.notifications().reporterQueueRetentionDays()),
            bool("notifications.watchlist.enabled", config -> config.notifications().watchlistEnabled()),
            intKey("notifications.watchlist.max-targets", config -> config.notifications().watchlistMaxTargets()),
            bool("notifications.watchlist.notify-on-report", config -> config.notifications().watchlistNotifyOnReport()),
            bool("notifications.broadcast.enabled", config -> config.notifications().broadcastEnabled()),
            bool("notifications.webhook.enabled", config -> config.notifications().webhook().enabled()),
            string("notifications.webhook.url", config -> config.notifications().webhook().url()),
            intKey("notifications.webhook.timeout-seconds", config -> config.notifications().webhook().timeoutSeconds()),
            string("notifications.webhook.username", config -> config.notifications().webhook().username()),
            string("notifications.webhook.avatar-url", config -> config.notifications().webhook().avatarUrl()),
            bool("notifications.webhook.events.created", config -> config.notifications().webhook().eventCreated()),
            bool("notifications.webhook.events.claimed", config -> config.notifications().webhook().eventClaimed()),
            bool("notifications.webhook.events.closed", config -> config.notifications().webhook().eventClosed()),
            // Evidence
            bool("evidence.enabled", config -> config.evidence().enabled()),
            bool("evidence.capture-on-report", config -> config.evidence().captureOnReport()),
            intKey("evidence.retention-days", config -> config.evidence().retentionDays()),
            intKey("evidence.chat-log-size", config -> config.evidence().chatLogSize()),
            intKey("evidence.chat-max-length", config -> config.evidence().chatMaxLength()),
            bool("evidence.capture.location", config -> config.evidence().captureLocation()),
            bool("evidence.capture.game-mode", config -> config.evidence().captureGameMode()),
            bool("evidence.capture.health", config -> config.evidence().captureHealth()),
            bool("evidence.capture.inventory", config -> config.evidence().captureInventory()),
            intKey("evidence.capture.inventory-max-items", config -> config.evidence().inventoryMaxItems()),
            intKey("evidence.capture.display-name-max-length", config -> config.evidence().displayNameMaxLength()),
            bool("evidence.capture.chat-log", config -> config.evidence().captureChatLog()),
            bool("evidence.capture.ping", config -> config.evidence().capturePing()),
            bool("evidence.block-break.enabled", config -> config.evidence().blockBreak().enabled()),
            intKey("evidence.block-break.max-per-player", config -> config.evidence().blockBreak().maxPerPlayer()),
            bool("evidence.movement.enabled", config -> config.evidence().movement().enabled()),
            intKey("evidence.movement.min-interval-ticks", config -> config.evidence().movement().minIntervalTicks()),
            intKey("evidence.movement.max-samples", config -> config.evidence().movement().maxSamples()),
            bool("evidence.auto-detect.enabled", config -> config.evidence().autoDetect().enabled()),
            intKey("evidence.auto-detect.check-interval-seconds", config -> config.evidence().autoDetect().checkIntervalSeconds()),
            intKey("evidence.auto-detect.window-seconds", config -> config.evidence().autoDetect().windowSeconds()),
            intKey("evidence.auto-detect.block-break-threshold", config -> config.evidence().autoDetect().blockBreakThreshold()),
            intKey("evidence.auto-detect.cooldown-seconds", config -> config.evidence().autoDetect().cooldownSeconds()),
            bool("evidence.auto-detect.create-report", config -> config.evidence().autoDetect().createReport()),
            bool("evidence.auto-detect.notify-staff", config -> config.evidence().autoDetect().notifyStaff()),
            // Punishments / audit / security
            bool("punishments.enabled", config -> config.punishments().enabled()),
            bool("audit.enabled", config -> config.audit().enabled()),
            intKey("audit.retention-days", config -> config.audit().retentionDays()),
            intKey("audit.page-size", config -> config.audit().pageSize()),
            longKey("security.admin-cooldown-millis", config -> config.security().adminCooldownMillis()),
            intKey("security.pending-timeout-seconds", config -> config.security().pendingTimeoutSeconds()),
            intKey("security.detail-min-length", config -> config.security().detailMinLength()),
            intKey("security.detail-max-length", config -> config.security().detailMaxLength()),
            intKey("security.note-max-length", config -> config.security().noteMaxLength()),
            intKey("security.max-notes-per-report", config -> config.security().maxNotesPerReport()),
            bool("security.detail-required", config -> config.security().detailRequired()),
            bool("security.allow-color-codes", config -> config.security().allowColorCodes()),
            string("security.player-name-pattern", config -> config.security().playerNamePattern()),
            // The editor's own guards
            bool("config-editor.enabled", config -> config.configEditor().enabled()),
            bool("config-editor.backup-on-save", config -> config.configEditor().backupOnSave()),
            intKey("config-editor.max-backups", config -> config.configEditor().maxBackups()),
            intKey("config-editor.max-value-length", config -> config.configEditor().maxValueLength()));

    /** The pseudo "general" section that holds root-level (non-dotted) keys. */
    public static final String GENERAL_SECTION = "general";

    /** Immutable list of all point-editable keys. */
    public static List<ConfigKey> all() {
        // Returns the shared list itself rather than a copy; it is immutable, so callers cannot
        // alter the registry through it.
        return KEYS;
    }

    /** Looks up a key by its dotted path, case-insensitively. */
    public static Optional<ConfigKey> find(String path) {
        // A null path finds nothing instead of throwing.
        if (path == null) {
            return Optional.empty();
        }
        // Same trim and Locale.ROOT lowercasing as ConfigKey's constructor, so " Storage.Directory
        // " finds "storage.directory"; Locale.ROOT keeps the result independent of the server's
        // default locale.
        String normalized = path.trim().toLowerCase(Locale.ROOT);
        // Linear scan in declaration order; the first key with an equal path wins, which matters
        // only if two entries ever share a path.
        for (ConfigKey key : KEYS) {
            if (key.path().equals(normalized)) {
                return Optional.of(key);
            }
        }
        return Optional.empty();
    }

    /** Registered key paths, in declaration order. */
    public static List<String> paths() {
        // Stream.toList yields an unmodifiable list in KEYS order.
        return KEYS.stream().map(ConfigKey::path).toList();
    }

    /**
     * The top-level sections, in declaration order. Root-level keys (no dot) fall under
     * {@link #GENERAL_SECTION}.
     */
    public static List<String> sections() {
        // The LinkedHashSet drops repeated section names while keeping the order in which each
        // first appears.
        LinkedHashSet<String> sections = new LinkedHashSet<>();
        for (ConfigKey key : KEYS) {
            // Only the first dot counts, so "reports.priority.sla-hours.urgent" belongs to
            // "reports" and nested groups never become sections of their own; "server-name" has no
            // dot and goes to general.
            int dot = key.path().indexOf('.');
            sections.add(dot < 0 ? GENERAL_SECTION : key.path().substring(0, dot));
        }
        // Copied into an immutable list; with the current keys it begins general, storage, limits,
        // reports, because server-name is the first entry.
        return List.copyOf(sections);
    }

    /**
     * The keys belonging to a section. A non-general section matches paths starting with
     * {@code section + "."} only, so {@code gui} never collides with an unrelated root key.
     */
    public static List<ConfigKey> inSection(String section) {
        // Null or blank input returns an empty list rather than the general section or every key.
        if (section == null || section.isBlank()) {
            return List.of();
        }
        // Normalized like find, so "GUI" and " gui " select the same keys.
        String normalized = section.trim().toLowerCase(Locale.ROOT);
        if (GENERAL_SECTION.equals(normalized)) {
            // The general section is the set of undotted paths, currently server-name and
            // language.
            return KEYS.stream().filter(key -> key.path().indexOf('.') < 0).toList();
        }
        // A dotted argument also works here: "reports.priority" becomes the prefix
        // "reports.priority." and returns only that nested group.
        String prefix = normalized + ".";
        // Nested keys are included, so "reports" returns every reports.priority.*,
        // reports.replies.* and reports.chat-report.* entry as well as the direct ones.
        return KEYS.stream().filter(key -> key.path().startsWith(prefix)).toList();
    }

    /**
     * Boolean key that applies without a restart; like the other non-choice factories it passes an
     * empty suggestion list, since only CHOICE parsing consults suggestions.
     */
    private static ConfigKey bool(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.BOOLEAN, List.of(), getter, false);
    }

    /**
     * Same as bool but with restartRequired set to true.
     */
    private static ConfigKey restartBool(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.BOOLEAN, List.of(), getter, true);
    }

    /**
     * INTEGER parsing reads a long first and rejects anything outside int bounds, so "3000000000"
     * fails here even though it is a valid long.
     */
    private static ConfigKey intKey(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.INTEGER, List.of(), getter, false);
    }

    /**
     * INTEGER key with restartRequired set to true.
     */
    private static ConfigKey restartInt(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.INTEGER, List.of(), getter, true);
    }

    /**
     * LONG key with restartRequired set to true; its values may use the full 64-bit range.
     */
    private static ConfigKey restartLong(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.LONG, List.of(), getter, true);
    }

    /**
     * LONG key applied without a restart; parsing fails only on non-numeric text or values beyond
     * the long range.
     */
    private static ConfigKey longKey(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.LONG, List.of(), getter, false);
    }

    /**
     * STRING values may be wrapped in matching single or double quotes when parsed; the quotes and
     * the spaces inside them are stripped, and control characters are refused.
     */
    private static ConfigKey string(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.STRING, List.of(), getter, false);
    }

    /**
     * STRING key with restartRequired set to true.
     */
    private static ConfigKey restartString(String path, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.STRING, List.of(), getter, true);
    }

    /**
     * The only factory taking suggestions; the list becomes the closed set parseChoice accepts.
     * There is no restart variant, so choice keys report restartRequired as false.
     */
    private static ConfigKey choice(String path, List<String> suggestions, Function<PluginConfig, Object> getter) {
        return new ConfigKey(path, ConfigKey.Kind.CHOICE, suggestions, getter, false);
    }
}
