package com.valrevo.config;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * Describes one point-editable setting of {@code config.yml}.
 *
 * <p>A key is defined by its dotted {@link #path}, its value {@link #kind}, the allowed
 * {@link #suggestions} for choice values, a {@link #getter} returning the effective value from a
 * loaded {@link PluginConfig}, and whether changing it needs a restart.
 */
public record ConfigKey(
        String path,
        Kind kind,
        List<String> suggestions,
        Function<PluginConfig, Object> getter,
        boolean restartRequired
) {

    /** The kinds of point-editable value. */
    public enum Kind {
        BOOLEAN, INTEGER, LONG, STRING, CHOICE
    }

    /**
     * Normalizes to the same form ConfigKeys.find and parseChoice compare against. The path is
     * trimmed and lower-cased, and suggestions are lower-cased with nulls and blanks dropped. A
     * null kind becomes STRING. The getter is required because current() applies it without a
     * check.
     */
    public ConfigKey {
        path = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        kind = kind == null ? Kind.STRING : kind;
        suggestions = suggestions == null ? List.of() : suggestions.stream()
                .filter(Objects::nonNull)
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty())
                .toList();
        Objects.requireNonNull(getter, "getter");
    }

    /** Returns the effective value of this key within {@code config}. */
    public Object current(PluginConfig config) {
        return config == null ? null : getter.apply(config);
    }

    /**
     * Parses a raw argument string into a typed value for this key.
     *
     * @throws IllegalArgumentException when the value does not fit this key's kind
     */
    public Object parse(String raw) {
        // A null raw value becomes "". STRING then returns "" while every other kind rejects it,
        // because no suggestion can be blank.
        String value = raw == null ? "" : raw.trim();
        return switch (kind) {
            case BOOLEAN -> parseBoolean(value);
            case INTEGER -> parseInteger(value);
            case LONG -> parseLong(value);
            case STRING -> parseString(value);
            case CHOICE -> parseChoice(value);
        };
    }

    /**
     * Returns whether {@code parsed} is what the effective {@code effective} already holds.
     */
    public boolean matches(Object parsed, Object effective) {
        // A null on either side counts as a change, never as a match.
        if (parsed == null || effective == null) {
            return false;
        }
        return switch (kind) {
            case BOOLEAN -> Objects.equals(parsed, effective);
            // Numbers are compared as longs, so an Integer 30 from the getter matches a Long 30
            // from parse.
            case INTEGER, LONG -> ((Number) parsed).longValue() == ((Number) effective).longValue();
            // Values are compared as text. A CHOICE getter therefore has to produce the same
            // lower-case id that parseChoice returns.
            case STRING, CHOICE -> String.valueOf(parsed).equals(String.valueOf(effective));
        };
    }

    /** Returns the canonical text form of a value. */
    public String display(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private boolean parseBoolean(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            // The input is matched case-insensitively, so "YES" and "On" are accepted. Anything
            // else, including "", throws.
            case "true", "on", "yes", "1" -> true;
            case "false", "off", "no", "0" -> false;
            default -> throw new IllegalArgumentException("expected true/false (also on/off, yes/no, 1/0)");
        };
    }

    private int parseInteger(String value) {
        try {
            // Parsing as long first gives inputs like 3000000000 the range message rather than the
            // generic one. That IllegalArgumentException is not a NumberFormatException, so it
            // passes the catch below.
            long parsed = Long.parseLong(value);
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("number is outside the integer range");
            }
            return (int) parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("expected a whole number");
        }
    }

    private long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("expected a whole number");
        }
    }

    private String parseString(String value) {
        String result = value;
        if (result.length() >= 2) {
            char first = result.charAt(0);
            char last = result.charAt(result.length() - 1);
            // Only one matching outer pair is removed and the rest is trimmed: "' hi '" becomes
            // "hi". Mismatched quotes such as "'hi\"" stay as typed.
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                result = result.substring(1, result.length() - 1).trim();
            }
        }
        for (int index = 0; index < result.length(); index++) {
            char character = result.charAt(index);
            // Any control character, tab included, is rejected, so every accepted value is exactly
            // one line.
            if (character == '\n' || character == '\r' || Character.isISOControl(character)) {
                throw new IllegalArgumentException("value must stay on a single line");
            }
        }
        return result;
    }

    private String parseChoice(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        // The suggestions were already lower-cased in the constructor, so the match is
        // case-insensitive; "HIGH" yields "high".
        if (!suggestions.contains(normalized)) {
            throw new IllegalArgumentException("expected one of: " + String.join(", ", suggestions));
        }
        return normalized;
    }
}
