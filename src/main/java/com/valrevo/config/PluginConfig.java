/*
 * Holds the plugin's settings as nested immutable records and turns slices of them into the
 * settings objects the core services take: rate limits, input validation, priorities, submission
 * rules and a category registry. The compact constructor replaces a blank server name, language or
 * default category with fixed fallbacks and copies the category list. The derived objects are
 * built fresh on each call; nothing is cached on the record. Most nested records only hold values.
 * Priority maps a priority to its SLA hours, and ChatReport normalises its own fields.
 */
package com.valrevo.config;

import com.valrevo.core.CategoryRegistry;
import com.valrevo.core.InputValidator;
import com.valrevo.core.PriorityPolicy;
import com.valrevo.core.RateLimitPolicy;
import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportPriority;
import com.valrevo.core.ReportSubmissionService;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record PluginConfig(
    String serverName, String language, Storage storage, Limits limits,
    Reports reports, Gui gui, Notifications notifications,
    Evidence evidence, Punishments punishments, Audit audit, ConfigEditor configEditor,
    Security security, List<ReportCategory> categories, String defaultCategory
) {
    /**
     * Fallbacks apply only to null or blank strings, and a non-blank value is kept untrimmed. A
     * null category list becomes empty. List.copyOf shields the record from later changes to the
     * caller's list and throws on null elements.
     */
    public PluginConfig {
        serverName = blankTo(serverName, "ValreVo Server");
        language = blankTo(language, "zh_CN");
        categories = categories == null ? List.of() : List.copyOf(categories);
        defaultCategory = blankTo(defaultCategory, "other");
    }

    /**
     * Builds a new registry from the categories on every call. When the list is empty, the
     * registry supplies its own fallback category.
     */
    public CategoryRegistry categoryRegistry() {
        return CategoryRegistry.of(categories);
    }

    /**
     * Checks IDs first and then aliases, ignoring case and surrounding whitespace. A null or blank
     * key gives an empty result.
     */
    public Optional<ReportCategory> category(String idOrAlias) {
        return categoryRegistry().find(idOrAlias);
    }

    /**
     * Passes the five limit fields in constructor order. commandCooldownMillis, the submission
     * flags and bypassPermission are not part of this policy.
     */
    public RateLimitPolicy rateLimitPolicy() {
        return new RateLimitPolicy(
            limits.cooldownSeconds(),
            limits.dailyLimit(),
            limits.sameTargetIntervalSeconds(),
            limits.duplicateWindowSeconds(),
            limits.maxOpenPerTarget()
        );
    }

    /**
     * Maps the security section one to one. InputValidator.Settings then clamps the lengths and
     * fills a blank name pattern with its default.
     */
    public InputValidator.Settings validatorSettings() {
        return new InputValidator.Settings(
            security.detailMinLength(),
            security.detailMaxLength(),
            security.noteMaxLength(),
            security.detailRequired(),
            security.allowColorCodes(),
            security.blockedWords(),
            security.playerNamePattern()
        );
    }

    /**
     * Adds an entry for every ReportPriority constant, so the policy's SLA map has no gaps.
     */
    public PriorityPolicy priorityPolicy() {
        Map<ReportPriority, Integer> sla = new EnumMap<>(ReportPriority.class);
        for (ReportPriority priority : ReportPriority.values()) {
            sla.put(priority, reports.priority().slaHours(priority));
        }
        return new PriorityPolicy(reports.priority().enabled(),
            reports.priority().repeatOffenderThreshold(),
            reports.priority().repeatOffenderLevel(), sla);
    }

    public Replies replies() {
        return reports.replies();
    }

    /**
     * Example: with chat reports and evidence enabled but captureOnReport false, this returns
     * false before any category lookup.
     */
    public boolean chatReportAvailable() {
        ChatReport configured = reports.chatReport();
        if (!configured.enabled()) {
            return false;
        }
        // Chat reports need a captured chat log, so evidence collection, chat-log capture and
        // capture at report time must all be on.
        if (!evidence.enabled() || !evidence.captureChatLog() || !evidence.captureOnReport()) {
            return false;
        }
        // The configured category may be named by ID or alias, and it must exist and be enabled.
        return category(configured.category())
            .filter(ReportCategory::enabled)
            .isPresent();
    }

    /**
     * Gathers the server name with the self-report, offline-target, online-requirement and
     * account-age rules.
     */
    public ReportSubmissionService.Settings submissionSettings() {
        return new ReportSubmissionService.Settings(
            serverName, limits.blockSelfReport(), limits.allowOfflineTarget(),
            limits.requireTargetOnline(), limits.minAccountAgeMinutes()
        );
    }

    /**
     * A string of only spaces counts as blank and takes the fallback.
     */
    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    public record Storage(
        String directory, boolean backupOnSave, int maxBackups, long backupIntervalMinutes,
        int shutdownTimeoutSeconds, int compactAfterEntries, long compactIntervalMinutes
    ) {}

    public record Limits(
        long commandCooldownMillis, long cooldownSeconds, int dailyLimit,
        long sameTargetIntervalSeconds, long duplicateWindowSeconds,
        int maxOpenPerTarget, int minAccountAgeMinutes,
        boolean blockSelfReport, boolean allowOfflineTarget, boolean requireTargetOnline,
        String bypassPermission
    ) {}

    public record Reports(
        int textPageSize, int guiPageSize, boolean autoCloseEnabled, int autoCloseDays,
        int retentionDays, int maintenanceIntervalMinutes, int statsTopTargets,
        int staffStatsTop, String defaultCategory, Priority priority, Replies replies, ChatReport chatReport
    ) {}

    public record Priority(
        boolean enabled, int repeatOffenderThreshold, ReportPriority repeatOffenderLevel,
        int overdueCheckMinutes, boolean overdueAlertEnabled,
        int slaUrgentHours, int slaHighHours, int slaNormalHours, int slaLowHours
    ) {
        /**
         * A null priority falls back to the normal SLA. So does any constant other than URGENT,
         * HIGH and LOW.
         */
        public int slaHours(ReportPriority priority) {
            if (priority == null) {
                return slaNormalHours;
            }
            return switch (priority) {
                case URGENT -> slaUrgentHours;
                case HIGH -> slaHighHours;
                case LOW -> slaLowHours;
                default -> slaNormalHours;
            };
        }
    }

    public record Replies(
        boolean enabled, boolean allowPlayerReplies, int maxLength,
        int maxPerReport, boolean notifyOnReply
    ) {}

    public record ChatReport(boolean enabled, String category, int maxSelected) {
        /**
         * A null or blank category becomes "chat", and any other category is trimmed. maxSelected
         * is raised to at least 1, so 0 or -3 become 1.
         */
        public ChatReport {
            category = category == null || category.isBlank() ? "chat" : category.trim();
            maxSelected = Math.max(1, maxSelected);
        }
    }

    public record Gui(
        boolean enabled, boolean fillEmptySlots, boolean closeOnAction, boolean soundsEnabled,
        String soundClick, String soundSuccess, String soundError, Admin admin
    ) {}

    public record Admin(boolean enabled, boolean confirmDestructive) {}

    public record Notifications(
        boolean staffEnabled, String staffPermission, boolean staffSoundEnabled, String staffSound,
        boolean reporterEnabled, boolean reporterQueueOffline, int reporterMaxQueued,
        int reporterQueueRetentionDays, boolean watchlistEnabled, int watchlistMaxTargets,
        boolean watchlistNotifyOnReport, boolean broadcastEnabled, Webhook webhook
    ) {}

    public record Webhook(
        boolean enabled, String url, int timeoutSeconds, String username, String avatarUrl,
        boolean eventCreated, boolean eventClaimed, boolean eventClosed
    ) {}

    public record Evidence(
        boolean enabled, boolean captureOnReport, int retentionDays, int chatLogSize,
        int chatMaxLength, boolean captureLocation, boolean captureGameMode,
        boolean captureHealth, boolean captureInventory, int inventoryMaxItems,
        int displayNameMaxLength,
        boolean captureChatLog, boolean capturePing,
        BlockBreak blockBreak, Movement movement, AutoDetect autoDetect
    ) {}

    public record BlockBreak(boolean enabled, int maxPerPlayer) {}

    public record Movement(boolean enabled, int minIntervalTicks, int maxSamples) {}

    public record AutoDetect(
        boolean enabled, int checkIntervalSeconds, int windowSeconds, int blockBreakThreshold,
        int cooldownSeconds, boolean createReport, boolean notifyStaff
    ) {}

    public record Punishments(boolean enabled, List<String> resolvedCommands, List<String> rejectedCommands) {}

    public record Audit(boolean enabled, int retentionDays, int pageSize) {}

    public record ConfigEditor(boolean enabled, boolean backupOnSave, int maxBackups, int maxValueLength) {}

    public record Security(
        long adminCooldownMillis, int pendingTimeoutSeconds, int detailMinLength, int detailMaxLength,
        int noteMaxLength, int maxNotesPerReport, boolean detailRequired, boolean allowColorCodes,
        String playerNamePattern, List<String> blockedWords
    ) {}
}
