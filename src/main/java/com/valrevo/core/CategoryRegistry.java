/*
 * Indexes report categories by normalised ID and by normalised alias. Lookups check IDs before
 * aliases. It also lists categories in priority order for menus and command completion. Both maps
 * are filled once in of and never changed afterwards. Because of adds a fallback when nothing
 * usable is supplied, the ID map is never empty, and getOrDefault relies on that.
 */
package com.valrevo.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** 不可变分类表，按 ID 与别名两套索引，可回退到默认分类。 */
public final class CategoryRegistry {
    /**
     * Insertion order follows the input, so the first entry is the first configured category.
     */
    private final Map<String, ReportCategory> byId;
    private final Map<String, ReportCategory> byAlias;

    private CategoryRegistry(Map<String, ReportCategory> byId, Map<String, ReportCategory> byAlias) {
        this.byId = byId;
        this.byAlias = byAlias;
    }

    /** 同 ID 后者覆盖；查找时 ID 优先于别名。空表会注入一个 other 兜底。 */
    public static CategoryRegistry of(Collection<ReportCategory> categories) {
        Map<String, ReportCategory> ids = new LinkedHashMap<>();
        Map<String, ReportCategory> aliases = new LinkedHashMap<>();
        if (categories != null) {
            for (ReportCategory category : categories) {
                if (category == null) {
                    continue;
                }
                // Keys are trimmed and lower-cased. A repeated ID replaces the earlier entry, and
                // a repeated alias points to the last category that declared it.
                ids.put(normalize(category.id()), category);
                for (String alias : category.aliases()) {
                    if (alias != null && !alias.isBlank()) {
                        aliases.put(normalize(alias), category);
                    }
                }
            }
        }
        // Also reached when every element was null.
        if (ids.isEmpty()) {
            ReportCategory fallback = new ReportCategory("other", "Other", "PAPER",
                List.of("misc"), true, 0, List.of());
            ids.put("other", fallback);
            aliases.put("misc", fallback);
        }
        return new CategoryRegistry(ids, aliases);
    }

    public Optional<ReportCategory> find(String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) {
            return Optional.empty();
        }
        String key = normalize(idOrAlias);
        // An alias that equals another category's ID never wins over that ID.
        ReportCategory byIdMatch = byId.get(key);
        if (byIdMatch != null) {
            return Optional.of(byIdMatch);
        }
        return Optional.ofNullable(byAlias.get(key));
    }

    public boolean isEnabled(String idOrAlias) {
        return find(idOrAlias).map(ReportCategory::enabled).orElse(false);
    }

    /**
     * Tries defaultId next and then the first configured category, so it never returns null.
     */
    public ReportCategory getOrDefault(String idOrAlias, String defaultId) {
        return find(idOrAlias).or(() -> find(defaultId))
            .orElseGet(() -> byId.values().iterator().next());
    }

    public List<ReportCategory> sorted() {
        List<ReportCategory> categories = new ArrayList<>(byId.values());
        // Sorts highest priority first and breaks ties by ID. For example, priorities 5, 5, 1 with
        // IDs b, a, c give the order a, b, c.
        categories.sort(Comparator.comparingInt(ReportCategory::priority).reversed()
            .thenComparing(ReportCategory::id));
        return List.copyOf(categories);
    }

    public List<ReportCategory> enabledSorted() {
        return sorted().stream().filter(ReportCategory::enabled).toList();
    }

    public List<String> commandSuggestions() {
        List<String> suggestions = new ArrayList<>();
        for (ReportCategory category : enabledSorted()) {
            // IDs and aliases are returned exactly as written in the category, not normalised.
            suggestions.add(category.id());
            suggestions.addAll(category.aliases());
        }
        return List.copyOf(suggestions);
    }

    public int size() {
        return byId.size();
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
