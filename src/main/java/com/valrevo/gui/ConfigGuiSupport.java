/*
 * Stateless helpers for a configuration GUI. They compare a key's live value with its default,
 * work out the next value for a quick toggle, choice cycle or numeric step, and test keys against
 * a search query. Each helper returns the new value as a string instead of applying it, so the
 * caller must write it back. A null key or config makes isDefault and matchesQuery return false
 * and the Optional helpers return empty.
 */
package com.valrevo.gui;

import com.valrevo.config.ConfigKey;
import com.valrevo.config.PluginConfig;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class ConfigGuiSupport {

    private ConfigGuiSupport() {
    }

    /**
     * Compares with the key's own matches(), falling back to equals() if that throws. A null live
     * or default value counts as not default, so modifiedCount counts that key as modified.
     */
    static boolean isDefault(ConfigKey key, PluginConfig live, PluginConfig defaults) {
        if (key == null || live == null || defaults == null) {
            return false;
        }
        Object current = key.current(live);
        Object fallback = key.current(defaults);
        if (current == null || fallback == null) {
            return false;
        }
        try {
            return key.matches(fallback, current);
        } catch (RuntimeException exception) {
            return fallback.equals(current);
        }
    }

    /**
     * The keys list itself must not be null. Null entries inside it are each counted as modified.
     */
    static int modifiedCount(List<ConfigKey> keys, PluginConfig live, PluginConfig defaults) {
        int modified = 0;
        for (ConfigKey key : keys) {
            if (!isDefault(key, live, defaults)) {
                modified++;
            }
        }
        return modified;
    }

    static Optional<String> quickChange(ConfigKey key, PluginConfig live) {
        if (key == null || live == null) {
            return Optional.empty();
        }
        Object current = key.current(live);
        return switch (key.kind()) {
            // Any current value other than Boolean.TRUE, including null or the string "true",
            // toggles to "true".
            case BOOLEAN -> Optional.of(String.valueOf(!Boolean.TRUE.equals(current)));
            case CHOICE -> nextChoice(key, current);
            default -> Optional.empty();
        };
    }

    static Optional<String> nextChoice(ConfigKey key, Object current) {
        if (key == null || key.suggestions().isEmpty()) {
            return Optional.empty();
        }
        // The value is lowercased before lookup, so only lowercase suggestions can match. With
        // suggestions [low, high] and current "HIGH", index 1 wraps to 0 and "low" is returned.
        String value = current == null ? "" : String.valueOf(current).toLowerCase(Locale.ROOT);
        // An unknown value (index -1) wraps to the first suggestion.
        int index = key.suggestions().indexOf(value);
        return Optional.of(key.suggestions().get((index + 1) % key.suggestions().size()));
    }

    static Optional<String> adjustedValue(ConfigKey key, PluginConfig live, long delta) {
        if (key == null || live == null
                || (key.kind() != ConfigKey.Kind.INTEGER && key.kind() != ConfigKey.Kind.LONG)) {
            return Optional.empty();
        }
        Object current = key.current(live);
        if (!(current instanceof Number number)) {
            return Optional.empty();
        }
        long value;
        try {
            // addExact returns empty instead of wrapping, for example on Long.MAX_VALUE + 1.
            value = Math.addExact(number.longValue(), delta);
        } catch (ArithmeticException exception) {
            return Optional.empty();
        }
        // INTEGER keys also reject results outside int range, so 2147483647 + 1 gives empty even
        // though it fits in a long.
        if (key.kind() == ConfigKey.Kind.INTEGER && (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)) {
            return Optional.empty();
        }
        return Optional.of(Long.toString(value));
    }

    static long[] adjustSteps(ConfigKey key) {
        return new long[] {1, 10, 100};
    }

    static boolean matchesQuery(ConfigKey key, PluginConfig live, String query) {
        return matchesQuery(key, live, query, new String[0]);
    }

    /**
     * Matching is case-insensitive and checks the key path, then each non-null localized text,
     * then the displayed current value. A null or blank query matches every key.
     */
    static boolean matchesQuery(ConfigKey key, PluginConfig live, String query, String... localizedText) {
        if (key == null) {
            return false;
        }
        if (query == null || query.isBlank()) {
            return true;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (key.path().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        if (localizedText != null) {
            for (String text : localizedText) {
                if (text != null && text.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }
        String value = key.display(key.current(live));
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }
}
