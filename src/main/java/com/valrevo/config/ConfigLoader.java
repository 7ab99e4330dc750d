/*
 * Builds one immutable-style settings object from a configuration tree and never fails on bad
 * input: each value is read, checked and, if invalid, replaced or clamped, with a warning passed
 * to the callback. load walks fixed sections and feeds every value through the typed helpers
 * integer, bool, string, list and readPriority. Only integer warns on missing values. Category
 * parsing runs first because both the default-category choice and the chat-report settings look
 * names up in the category list it returns. A few cross-field rules run after the raw reads:
 * detail length ordering, the name regex, webhook URL validity, language code and server name.
 */
package com.valrevo.config;

import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportPriority;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Normalizes configuration input into runtime settings, reporting problems through a warning callback. */
public final class ConfigLoader {
    public static final int DEFAULT_TEXT_PAGE_SIZE = 10;
    /**
     * Equals the upper bound used for gui-page-size below, so the default is already the largest
     * page allowed.
     */
    public static final int DEFAULT_GUI_PAGE_SIZE = 28;
    public static final int DEFAULT_DETAIL_MIN = 2;
    public static final int DEFAULT_DETAIL_MAX = 200;
    public static final int DEFAULT_NOTE_MAX = 500;
    public static final int DEFAULT_MAX_NOTES = 20;
    public static final String DEFAULT_PLAYER_PATTERN = "^[A-Za-z0-9_]{3,16}$";
    /**
     * Sentinel passed to getInt so integer can tell an absent key from a real value. A stored
     * value that is exactly Integer.MIN_VALUE is therefore treated as missing and gets the
     * fallback.
     */
    private static final int MISSING = Integer.MIN_VALUE;

    /**
     * Receives every message already prefixed by warn. Never null after construction.
     */
    private final Consumer<String> warning;

    /**
     * A null callback becomes a no-op lambda, so warn can call accept without a null check.
     */
    public ConfigLoader(Consumer<String> warning) {
        this.warning = warning == null ? message -> {
        } : warning;
    }

    /** Reads every section, clamping numbers to their allowed ranges and replacing invalid values with defaults. */
    public PluginConfig load(ConfigSource root) {
        // With a null root every lookup below reads from an empty map, so each integer produces a
        // "missing" warning and all settings take their defaults.
        if (root == null) {
            root = new MapConfigSource(Map.of());
            warn("config.yml is empty; using all defaults");
        }
        // The sections are resolved up front and reused. Nested ones such as sla and chatReport
        // come from their parents, so a value's dotted path is its section chain plus the key.
        ConfigSource storage = root.section("storage");
        ConfigSource limits = root.section("limits");
        ConfigSource reports = root.section("reports");
        ConfigSource priority = reports.section("priority");
        ConfigSource sla = priority.section("sla-hours");
        ConfigSource replies = reports.section("replies");
        ConfigSource chatReport = reports.section("chat-report");
        ConfigSource gui = root.section("gui");
        ConfigSource notifications = root.section("notifications");
        ConfigSource staff = notifications.section("staff");
        ConfigSource reporter = notifications.section("reporter");
        ConfigSource watchlist = notifications.section("watchlist");
        ConfigSource webhook = notifications.section("webhook");
        ConfigSource evidence = root.section("evidence");
        ConfigSource capture = evidence.section("capture");
        ConfigSource blockBreakEvidence = evidence.section("block-break");
        ConfigSource movementEvidence = evidence.section("movement");
        ConfigSource autoDetect = evidence.section("auto-detect");
        ConfigSource punishments = root.section("punishments");
        ConfigSource audit = root.section("audit");
        ConfigSource editor = root.section("config-editor");
        ConfigSource security = root.section("security");

        // Must run before readDefaultCategory and readChatReport, which both need the returned
        // list. That list always holds at least one category, and at least one of them is enabled.
        List<ReportCategory> categories = readCategories(reports);
        String defaultCategory = readDefaultCategory(reports, categories);
        // The directory goes through readDirectory, which rejects absolute and parent-relative
        // paths. The other values use the shared range-checked helpers.
        PluginConfig.Storage storageSettings = new PluginConfig.Storage(
                readDirectory(storage, "directory", "data"), bool(storage, "backup-on-save", true),
                integer(storage, "max-backups", 5, 0, 100),
                integer(storage, "backup-interval-minutes", 60, 0, 10_080),
                integer(storage, "shutdown-timeout-seconds", 5, 1, 60),
                integer(storage, "compact-after-entries", 50, 1, 100_000),
                integer(storage, "compact-interval-minutes", 360, 0, 100_800));
        PluginConfig.Limits limitSettings = new PluginConfig.Limits(
                integer(limits, "command-cooldown-millis", 1000, 0, 60_000),
                integer(limits, "cooldown-seconds", 60, 0, 604_800), integer(limits, "daily-limit", 10, 0, 10_000),
                integer(limits, "same-target-interval-seconds", 300, 0, 2_592_000),
                integer(limits, "duplicate-window-seconds", 600, 0, 2_592_000),
                integer(limits, "max-open-per-target", 3, 0, 1000),
                integer(limits, "min-account-age-minutes", 0, 0, 525_600),
                bool(limits, "block-self-report", true), bool(limits, "allow-offline-target", true),
                bool(limits, "require-target-online", false),
                string(limits, "bypass-permission", "valrevo.bypass.limits"));

        // Both lengths are clamped on their own first. The ordering check below only compares the
        // clamped results, for example min 5 and max 3 leads to a warning and max 5.
        int detailMinimum = integer(security, "detail-min-length", DEFAULT_DETAIL_MIN, 0, 1000);
        int detailMaximum = integer(security, "detail-max-length", DEFAULT_DETAIL_MAX, 1, 2000);
        if (detailMaximum < detailMinimum) {
            warn("security.detail-max-length (" + detailMaximum + ") is lower than detail-min-length ("
                    + detailMinimum + "); raising it to " + detailMinimum);
            detailMaximum = detailMinimum;
        }
        int noteMaximum = integer(security, "note-max-length", DEFAULT_NOTE_MAX, 1, 4000);
        // A pattern that does not compile is swapped for the default here, so later code can
        // compile playerPattern without catching PatternSyntaxException.
        String playerPattern = string(security, "player-name-pattern", DEFAULT_PLAYER_PATTERN);
        if (!validPattern(playerPattern)) {
            warn("security.player-name-pattern is not a valid regex; using default");
            playerPattern = DEFAULT_PLAYER_PATTERN;
        }
        // The lengths and pattern checked above are passed through unchanged. blocked-words is
        // read as a plain list with no validation.
        PluginConfig.Security securitySettings = new PluginConfig.Security(
                integer(security, "admin-cooldown-millis", 300, 0, 60_000),
                integer(security, "pending-timeout-seconds", 120, 10, 3600), detailMinimum, detailMaximum,
                noteMaximum, integer(security, "max-notes-per-report", DEFAULT_MAX_NOTES, 1, 200),
                bool(security, "detail-required", false), bool(security, "allow-color-codes", false),
                playerPattern, list(security, "blocked-words", List.of()));

        // gui-page-size is capped at 28 while text pages may reach 100. The priority and replies
        // records are built inline from their own sub-sections.
        PluginConfig.Reports reportSettings = new PluginConfig.Reports(
                integer(reports, "text-page-size", DEFAULT_TEXT_PAGE_SIZE, 1, 100),
                integer(reports, "gui-page-size", DEFAULT_GUI_PAGE_SIZE, 1, 28),
                bool(reports, "auto-close-enabled", true),
                integer(reports, "auto-close-days", 14, 1, 3650),
                integer(reports, "retention-days", 90, 0, 36_500),
                integer(reports, "maintenance-interval-minutes", 30, 1, 1440),
                integer(reports, "stats-top-targets", 3, 1, 20),
                integer(reports, "staff-stats-top", 5, 1, 20), defaultCategory,
                new PluginConfig.Priority(bool(priority, "enabled", true),
                        integer(priority, "repeat-offender-threshold", 3, 0, 1000),
                        readPriority(priority, "repeat-offender-level", ReportPriority.HIGH),
                        integer(priority, "overdue-check-minutes", 15, 1, 1440),
                        bool(priority, "overdue-alert-enabled", true),
                        integer(sla, "urgent", 2, 0, 8760), integer(sla, "high", 6, 0, 8760),
                        integer(sla, "normal", 24, 0, 8760), integer(sla, "low", 72, 0, 8760)),
                new PluginConfig.Replies(bool(replies, "enabled", true),
                        bool(replies, "allow-player-replies", true),
                        integer(replies, "max-length", 300, 16, 2000),
                        integer(replies, "max-per-report", 50, 1, 500),
                        bool(replies, "notify", true)),
                readChatReport(chatReport, categories));

        // Sound values are kept as raw strings. Nothing here checks that they name real sounds.
        ConfigSource sounds = gui.section("sounds");
        ConfigSource admin = gui.section("admin");
        PluginConfig.Gui guiSettings = new PluginConfig.Gui(
                bool(gui, "enabled", true),
                bool(gui, "fill-empty-slots", true), bool(gui, "close-on-action", false),
                bool(sounds, "enabled", true), string(sounds, "click", "ui.button.click"),
                string(sounds, "success", "entity.player.levelup"),
                string(sounds, "error", "entity.villager.no"),
                new PluginConfig.Admin(bool(admin, "enabled", true),
                        bool(admin, "confirm-destructive", true)));

        // An empty string stands for "no URL" and is rejected by isHttpUrl, so enabling the
        // webhook without a url turns it off.
        String webhookUrl = string(webhook, "url", "");
        boolean webhookEnabled = bool(webhook, "enabled", false);
        // Only the enabled flag is forced off. The invalid URL string is still stored in the
        // webhook settings as given.
        if (webhookEnabled && !isHttpUrl(webhookUrl)) {
            warn("notifications.webhook.enabled=true but url is not a valid http(s) URL; webhook disabled");
            webhookEnabled = false;
        }
        PluginConfig.Webhook webhookSettings = new PluginConfig.Webhook(webhookEnabled, webhookUrl,
                integer(webhook, "timeout-seconds", 5, 1, 30),
                string(webhook, "username", "ValreVo"),
                string(webhook, "avatar-url", ""),
                bool(webhook, "events.created", true), bool(webhook, "events.claimed", true),
                bool(webhook, "events.closed", true));
        // The broadcast flag is read with a dotted key straight from the notifications section
        // rather than through a sub-section. The events.* keys of the webhook are read the same
        // way.
        PluginConfig.Notifications notificationSettings = new PluginConfig.Notifications(
                bool(staff, "enabled", true), string(staff, "permission", "valrevo.notify"),
                bool(staff, "sound-enabled", true), string(staff, "sound", "block.note_block.pling"),
                bool(reporter, "enabled", true), bool(reporter, "queue-offline", true),
                integer(reporter, "max-queued", 20, 1, 500),
                integer(reporter, "queue-retention-days", 30, 0, 3650),
                bool(watchlist, "enabled", true),
                integer(watchlist, "max-targets", 20, 1, 200),
                bool(watchlist, "notify-on-report", true), bool(notifications, "broadcast.enabled", false),
                webhookSettings);
        // Evidence capture is off by default. inventory-max-items is capped at 41, which is also
        // its default, so a larger configured count is clamped down to 41.
        PluginConfig.Evidence evidenceSettings = new PluginConfig.Evidence(
                bool(evidence, "enabled", false), bool(evidence, "capture-on-report", true),
                integer(evidence, "retention-days", 30, 0, 36_500),
                integer(evidence, "chat-log-size", 20, 1, 500),
                integer(evidence, "chat-max-length", 256, 16, 2000),
                bool(capture, "location", true), bool(capture, "game-mode", true),
                bool(capture, "health", true), bool(capture, "inventory", true),
                integer(capture, "inventory-max-items", 41, 0, 41),
                integer(capture, "display-name-max-length", 80, 8, 500),
                bool(capture, "chat-log", true), bool(capture, "ping", true),
                new PluginConfig.BlockBreak(
                        bool(blockBreakEvidence, "enabled", false),
                        integer(blockBreakEvidence, "max-per-player", 100, 1, 100_000)),
                new PluginConfig.Movement(
                        bool(movementEvidence, "enabled", false),
                        integer(movementEvidence, "min-interval-ticks", 20, 1, 200),
                        integer(movementEvidence, "max-samples", 60, 1, 1000)),
                new PluginConfig.AutoDetect(
                        bool(autoDetect, "enabled", false),
                        integer(autoDetect, "check-interval-seconds", 5, 1, 300),
                        integer(autoDetect, "window-seconds", 10, 1, 600),
                        integer(autoDetect, "block-break-threshold", 40, 1, 100_000),
                        integer(autoDetect, "cooldown-seconds", 300, 0, 86_400),
                        bool(autoDetect, "create-report", true),
                        bool(autoDetect, "notify-staff", true)));
        // The command lists are passed through unchanged, with no check of their contents.
        PluginConfig.Punishments punishmentSettings = new PluginConfig.Punishments(
                bool(punishments, "enabled", false),
                list(punishments, "resolved-commands", List.of()),
                list(punishments, "rejected-commands", List.of()));
        PluginConfig.Audit auditSettings = new PluginConfig.Audit(
                bool(audit, "enabled", true), integer(audit, "retention-days", 180, 0, 36_500),
                integer(audit, "page-size", 10, 1, 100));
        PluginConfig.ConfigEditor editorSettings = new PluginConfig.ConfigEditor(
                bool(editor, "enabled", true), bool(editor, "backup-on-save", true),
                integer(editor, "max-backups", 5, 0, 50), integer(editor, "max-value-length", 256, 1, 4096));

        // The language code must be one or more letters, digits, underscores or hyphens. For
        // example "en_US" passes, while "en US" or an empty string falls back to zh_CN with a
        // warning.
        String language = string(root, "language", "zh_CN");
        if (!language.matches("[A-Za-z0-9_-]+")) {
            warn("language '" + language + "' is invalid; using zh_CN");
            language = "zh_CN";
        }
        String serverName = string(root, "server-name", "ValreVo Server");
        // Blank names, including whitespace-only ones, are replaced silently, with no warning.
        if (serverName.isBlank()) {
            serverName = "ValreVo Server";
        }
        return new PluginConfig(serverName, language, storageSettings, limitSettings, reportSettings,
                guiSettings, notificationSettings, evidenceSettings, punishmentSettings,
                auditSettings, editorSettings, securitySettings, categories, defaultCategory);
    }

    /**
     * Each child key of reports.categories becomes one category, with the key itself as the id and
     * as the default display name. Scalar children are skipped with a warning.
     */
    private List<ReportCategory> readCategories(ConfigSource reports) {
        ConfigSource section = reports.section("categories");
        // A null section yields no keys, so the loop is skipped and the empty-list fallback below
        // applies.
        Set<String> keys = section == null ? Set.of() : section.keys("");
        List<ReportCategory> values = new ArrayList<>();
        for (String key : keys) {
            if (!section.isSection(key)) {
                warn("reports.categories." + key + " is not a section; skipped");
                continue;
            }
            ConfigSource categorySection = section.section(key);
            values.add(new ReportCategory(key, string(categorySection, "display", key),
                    string(categorySection, "icon", "PAPER"), list(categorySection, "aliases", List.of()),
                    bool(categorySection, "enabled", true),
                    integer(categorySection, "priority", 0, -1_000_000, 1_000_000),
                    list(categorySection, "description", List.of()),
                    readPriority(categorySection, "severity", ReportPriority.NORMAL)));
        }
        // Guarantees a non-empty result, which readDefaultCategory relies on when it calls
        // categories.get(0).
        if (values.isEmpty()) {
            warn("no report categories configured; adding fallback 'other' category");
            values.add(new ReportCategory("other", "Other", "WRITABLE_BOOK",
                    List.of("misc"), true, 0, List.of()));
        }
        // Runs after the empty check, so it also covers the case where every configured category
        // has enabled set to false. The fallback reuses a configured "other" category if one
        // exists and otherwise creates one.
        if (values.stream().noneMatch(ReportCategory::enabled)) {
            warn("all report categories are disabled; enabling 'other' fallback");
            ReportCategory fallback = values.stream()
                    .filter(category -> category.id().equals("other"))
                    .findFirst()
                    .orElseGet(() -> new ReportCategory("other", "Other",
                            "WRITABLE_BOOK", List.of("misc"), true, 0, List.of()));
            // The old entry is removed before the enabled copy is appended, so the list never
            // holds two categories with the same id. The fallback moves to the end of the list.
            values.removeIf(category -> category.id().equals(fallback.id()));
            values.add(new ReportCategory(fallback.id(), fallback.display(), fallback.icon(),
                    fallback.aliases(), true, fallback.priority(), fallback.description(), fallback.severity()));
        }
        // The result is an unmodifiable copy, so callers cannot change the category set after
        // loading.
        return List.copyOf(values);
    }

    /**
     * Resolves the chat-report category by id or alias against the loaded categories. The picker
     * can only stay enabled when a matching category exists and is itself enabled.
     */
    private PluginConfig.ChatReport readChatReport(ConfigSource section, List<ReportCategory> categories) {
        boolean enabled = bool(section, "enabled", false);
        String requested = string(section, "category", "chat");
        // The value is trimmed and lowercased before matching. For example " Chat " becomes
        // "chat", and a blank value falls back to the id "chat".
        String normalized = requested == null ? "" : requested.trim().toLowerCase(Locale.ROOT);
        String selectedCategory = normalized.isBlank() ? "chat" : normalized;
        boolean found = false;
        for (ReportCategory category : categories) {
            // Ids are compared exactly against the lowercased text, while aliases are compared
            // ignoring case. The first category that matches wins because of the break below.
            boolean matches = category.id().equals(normalized)
                    || category.aliases().stream().anyMatch(alias -> alias != null
                    && alias.equalsIgnoreCase(normalized));
            if (!matches) {
                continue;
            }
            found = true;
            selectedCategory = category.id();
            // A disabled match still sets selectedCategory to its id, but it turns the picker off.
            // The warning is only raised if the picker had been requested.
            if (!category.enabled()) {
                if (enabled) {
                    warn("reports.chat-report.category '" + requested + "' is disabled; chat picker disabled");
                }
                enabled = false;
            }
            break;
        }
        // With no match, selectedCategory keeps the normalized requested text (or "chat") even
        // though the picker is disabled.
        if (!found && enabled) {
            warn("reports.chat-report.category '" + requested
                    + "' does not match any report category; chat picker disabled");
            enabled = false;
        }
        return new PluginConfig.ChatReport(enabled, selectedCategory,
                integer(section, "max-selected", 5, 1, 100));
    }

    /** Chooses the requested category if it is enabled, otherwise the first enabled category. */
    private String readDefaultCategory(ConfigSource reports, List<ReportCategory> categories) {
        // The default id "other" matches the fallback category that readCategories may add.
        String requested = string(reports, "default-category", "other");
        String normalized = requested.trim().toLowerCase(Locale.ROOT);
        // Matching works the same way as in readChatReport: an exact id or an alias ignoring case.
        // A disabled match breaks out to the first-enabled fallback below.
        for (ReportCategory category : categories) {
            boolean matches = category.id().equals(normalized)
                    || category.aliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(normalized));
            if (matches) {
                if (category.enabled()) {
                    return category.id();
                }
                warn("reports.default-category '" + requested + "' is disabled; using first enabled category");
                break;
            }
        }
        // orElse only applies if no category is enabled. readCategories prevents that case, and
        // get(0) is always valid because the list is never empty.
        String fallback = categories.stream()
                .filter(ReportCategory::enabled)
                .map(ReportCategory::id)
                .findFirst()
                .orElse(categories.get(0).id());
        // This warns whenever the chosen id differs from the raw requested text, ignoring case. So
        // a request matched only through an alias or through surrounding spaces also logs this
        // message.
        if (!fallback.equalsIgnoreCase(requested)) {
            warn("reports.default-category '" + requested + "' not found; using '" + fallback + "'");
        }
        return fallback;
    }

    /**
     * Returns a value always within [minimum, maximum]. A missing key warns and returns the
     * clamped fallback. An out-of-range value is clamped and warned about, for example 150 in [1,
     * 100] gives min(100, 150) = 100 and then max(1, 100) = 100.
     */
    private int integer(ConfigSource source, String path, int fallback, int minimum, int maximum) {
        int value = source.getInt(path, MISSING);
        if (value == MISSING) {
            warn("missing config value " + path + "; using default " + fallback);
            return clamp(fallback, minimum, maximum);
        }
        if (value < minimum || value > maximum) {
            int clamped = clamp(value, minimum, maximum);
            warn(path + "=" + value + " is outside [" + minimum + ", " + maximum + "]; using " + clamped);
            return clamped;
        }
        return value;
    }

    /**
     * Delegates directly, so an absent or malformed boolean produces no warning.
     */
    private boolean bool(ConfigSource source, String path, boolean fallback) {
        return source.getBoolean(path, fallback);
    }

    /**
     * null is passed as the source's fallback so that absence can be detected here. Only a null
     * result uses the caller's fallback, and an empty string is returned as is.
     */
    private String string(ConfigSource source, String path, String fallback) {
        String value = source.getString(path, null);
        return value == null ? fallback : value;
    }

    /**
     * Delegates directly with no warning and no validation of the entries.
     */
    private List<String> list(ConfigSource source, String path, List<String> fallback) {
        return source.getStringList(path, fallback);
    }

    /**
     * A missing key yields the fallback's id, which is then parsed like any configured text. A
     * null result from parse is treated as an unrecognized priority.
     */
    private ReportPriority readPriority(ConfigSource source, String path, ReportPriority fallback) {
        String raw = string(source, path, fallback.id());
        ReportPriority parsed = ReportPriority.parse(raw, null);
        if (parsed == null) {
            warn(path + "='" + raw + "' is not a valid priority (low/normal/high/urgent); using " + fallback.id());
            return fallback;
        }
        return parsed;
    }

    /**
     * Accepts only relative paths. Blank values quietly become the fallback.
     */
    private String readDirectory(ConfigSource storage, String path, String fallback) {
        String value = string(storage, path, fallback);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Backslashes are turned into forward slashes first so the checks below see one separator.
        // For example "data\\reports" becomes "data/reports".
        String normalized = value.replace('\\', '/');
        // This rejects a leading slash, a drive prefix such as "C:" and any ".." anywhere in the
        // text, so a name like "a..b" is also refused.
        if (normalized.startsWith("/")
                || normalized.matches("^[A-Za-z]:.*")
                || normalized.contains("..")) {
            warn(path + " must be a relative directory without '..'; using " + fallback);
            return fallback;
        }
        return normalized;
    }

    /**
     * Validity only means the pattern compiles. The result of compiling is thrown away.
     */
    private boolean validPattern(String pattern) {
        try {
            Pattern.compile(pattern);
            return true;
        } catch (PatternSyntaxException exception) {
            return false;
        }
    }

    /**
     * Returns true only for an http or https scheme, in any letter case, together with a parsed
     * host.
     */
    private boolean isHttpUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on invalid syntax, which the catch turns
            // into false. Leading and trailing spaces are trimmed only for this check.
            URI uri = URI.create(value.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Caps the value at maximum, then lifts it to at least minimum. For example clamp(-5, 0, 10)
     * gives max(0, min(10, -5)) = 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Every warning goes through this method, so all of them carry the "[config] " prefix.
     */
    private void warn(String message) {
        warning.accept("[config] " + message);
    }
}
