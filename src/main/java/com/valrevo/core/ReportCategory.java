package com.valrevo.core;

import java.util.List;
import java.util.Locale;

/**
 * Immutable definition of a report category.
 *
 * @param id          lowercase unique key, e.g. {@code "advantage"}
 * @param display     human-readable label; falls back to {@code id}
 * @param icon        upper-cased icon id, defaulting to {@code "PAPER"}
 * @param aliases     alternate spellings accepted by command input
 * @param enabled     whether the category is enabled
 * @param priority    sort order in the category menu
 * @param description free-text lines shown under the category
 * @param severity    default priority of a report in this category
 */
public record ReportCategory(
        String id,
        String display,
        String icon,
        List<String> aliases,
        boolean enabled,
        int priority,
        List<String> description,
        ReportPriority severity) {

    public ReportCategory {
        // A null id becomes "other". The id is normalized first, so a blank display falls back to
        // the trimmed, lowercased id rather than the raw input.
        id = id == null ? "other" : id.trim().toLowerCase(Locale.ROOT);
        display = display == null || display.isBlank() ? id : display;
        // A blank icon becomes PAPER. Any other icon is trimmed and upper-cased under Locale.ROOT.
        icon = icon == null || icon.isBlank() ? "PAPER" : icon.trim().toUpperCase(Locale.ROOT);
        aliases = aliases == null ? List.of() : List.copyOf(aliases);
        description = description == null ? List.of() : List.copyOf(description);
        severity = severity == null ? ReportPriority.NORMAL : severity;
    }

    /** Convenience constructor for call sites that do not care about severity. */
    public ReportCategory(
            String id,
            String display,
            String icon,
            List<String> aliases,
            boolean enabled,
            int priority,
            List<String> description) {
        // Severity defaults to NORMAL.
        this(id, display, icon, aliases, enabled, priority, description, ReportPriority.NORMAL);
    }
}
