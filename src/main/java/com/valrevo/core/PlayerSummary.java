/*
 * Builds a per-player activity summary from the report history plus the names of players now
 * online. `build` walks every non-null report and credits both its target and its reporter to
 * accumulators keyed by trimmed, lower-cased name. It then flags online names, creating entries
 * for online players who have no reports. The accumulators become records, sorted busiest first
 * and returned as an unmodifiable list. The query overload runs the full build and keeps the names
 * containing the query text.
 */
package com.valrevo.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A per-player profile derived from the full report history.
 *
 * <p>Separated from the online set so offline-but-reported players are still
 * visible.
 */
public record PlayerSummary(
        String name,
        int reportsAsTarget,
        int reportsAsReporter,
        int openAsTarget,
        int resolvedAsTarget,
        long lastActivityAt,
        boolean online) {

    /**
     * Scratch accumulator used only inside `build`. Counters start at zero and `lastActivity`
     * starts at 0, so `Math.max` keeps the newest `createdAt` seen for the player.
     */
    private static final class Mutable {
        private String name;
        private int asTarget;
        private int asReporter;
        private int open;
        private int resolved;
        private long lastActivity;
        private boolean online;
    }

    /**
     * Folds reports and an online name set into one summary list. Matching is
     * case-insensitive; the first-seen spelling wins as the display name.
     */
    public static List<PlayerSummary> build(Collection<Report> reports, Collection<String> onlineNames) {
        // Insertion order follows first appearance, and the first spelling written into an entry
        // stays its display name.
        Map<String, Mutable> index = new LinkedHashMap<>();
        if (reports != null) {
            for (Report report : reports) {
                if (report == null) {
                    continue;
                }
                // The target is credited before the reporter, so a self-report counts once in each
                // role on the same entry.
                accumulate(index, report.targetName(), report, true);
                accumulate(index, report.reporterName(), report, false);
            }
        }
        // These names are deduplicated exactly, not case-insensitively. "Alex" and "alex"
        // therefore both reach one entry, and the second one only sets `online` again.
        Set<String> online = normaliseOnline(onlineNames);
        for (String name : online) {
            Mutable entry = index.computeIfAbsent(key(name), ignored -> new Mutable());
            // An entry already built from reports keeps its report spelling. The online spelling
            // is used only for players with no reports.
            if (entry.name == null) {
                entry.name = name;
            }
            entry.online = true;
        }
        List<PlayerSummary> result = new ArrayList<>(index.size());
        for (Mutable entry : index.values()) {
            if (entry.name == null || entry.name.isBlank()) {
                continue;
            }
            result.add(new PlayerSummary(entry.name, entry.asTarget, entry.asReporter,
                    entry.open, entry.resolved, entry.lastActivity, entry.online));
        }
        // Most active first: open moderation load, then history, then name.
        result.sort(Comparator.comparingInt(PlayerSummary::openAsTarget).reversed()
                .thenComparing(Comparator.comparingInt(PlayerSummary::reportsAsTarget).reversed())
                .thenComparing(PlayerSummary::name, String.CASE_INSENSITIVE_ORDER));
        // The sort needs a mutable list, so the unmodifiable copy is made only after sorting.
        return List.copyOf(result);
    }

    /** As {@link #build(Collection, Collection)} but filtered by a name query. */
    public static List<PlayerSummary> build(Collection<Report> reports, Collection<String> onlineNames,
            String query) {
        // A null or blank query returns the full list unchanged. For example, " AL " becomes "al"
        // and matches both "Alex" and "Sal".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<PlayerSummary> all = build(reports, onlineNames);
        if (needle.isEmpty()) {
            return all;
        }
        List<PlayerSummary> matches = new ArrayList<>();
        for (PlayerSummary summary : all) {
            if (summary.name().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(summary);
            }
        }
        return List.copyOf(matches);
    }

    /**
     * A report whose target and reporter share a name was credited to both counters, so it counts
     * twice here.
     */
    public int totalReports() {
        return reportsAsTarget + reportsAsReporter;
    }

    private static void accumulate(Map<String, Mutable> index, String rawName, Report report, boolean asTarget) {
        if (rawName == null || rawName.isBlank()) {
            return;
        }
        Mutable entry = index.computeIfAbsent(key(rawName), ignored -> new Mutable());
        if (entry.name == null) {
            entry.name = rawName.trim();
        }
        // Activity covers both roles, so a player who only files reports still gets a
        // last-activity time.
        entry.lastActivity = Math.max(entry.lastActivity, report.createdAt());
        if (asTarget) {
            entry.asTarget++;
            // The open and resolved counts are tested separately. A target report whose status is
            // neither open nor RESOLVED raises only `asTarget`.
            if (report.isOpen()) {
                entry.open++;
            }
            if (report.status() == ReportStatus.RESOLVED) {
                entry.resolved++;
            }
        } else {
            entry.asReporter++;
        }
    }

    /**
     * Returns a trimmed, insertion-ordered set with blank and null names dropped, or an empty
     * immutable set for null or empty input.
     */
    private static Set<String> normaliseOnline(Collection<String> onlineNames) {
        if (onlineNames == null || onlineNames.isEmpty()) {
            return Set.of();
        }
        Set<String> names = new LinkedHashSet<>();
        for (String name : onlineNames) {
            if (name != null && !name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * Trimming and `Locale.ROOT` lower-casing make " Alex " and "alex" share the key "alex" on any
     * default locale.
     */
    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
