/*
 * Checks report details, notes, replies, search queries and player names through one private
 * validate routine, which runs its checks in a fixed order. Each public method only chooses the
 * minimum, the maximum and whether an empty value is an error. Player names also get a full-match
 * test against a pattern compiled once in the constructor. A failed Result carries a reason code,
 * and a blocked-word failure also carries the configured word that matched.
 */
package com.valrevo.core;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 输入校验：长度、控制符、屏蔽词、和 Minecraft 玩家名形状。Bukkit 无关。 */
public final class InputValidator {
    public record Settings(int detailMinLength, int detailMaxLength, int noteMaxLength,
                           boolean detailRequired, boolean allowColorCodes,
                           List<String> blockedWords, String playerNamePattern) {
        public Settings {
            // Only the bounds themselves are clamped: the minimum to 0 and the maximum lengths to
            // 1. If detailMinLength exceeds detailMaxLength, every non-empty detail fails as
            // TOO_SHORT, because that check runs first.
            detailMinLength = Math.max(0, detailMinLength);
            detailMaxLength = Math.max(1, detailMaxLength);
            noteMaxLength = Math.max(1, noteMaxLength);
            blockedWords = blockedWords == null ? List.of() : List.copyOf(blockedWords);
            playerNamePattern = playerNamePattern == null || playerNamePattern.isBlank()
                ? "^[A-Za-z0-9_]{3,16}$" : playerNamePattern;
        }
    }

    public enum Reason {OK, EMPTY, TOO_SHORT, TOO_LONG, ILLEGAL_CHARACTERS, BLOCKED_WORD, INVALID_PLAYER_NAME}

    public record Result(boolean valid, Reason reason, String word) {
        public static Result ok() {
            return new Result(true, Reason.OK, "");
        }

        public static Result error(Reason reason) {
            return new Result(false, reason, "");
        }

        public static Result blocked(String word) {
            return new Result(false, Reason.BLOCKED_WORD, word == null ? "" : word);
        }
    }

    private final Settings settings;
    private final Pattern namePattern;

    public InputValidator(Settings settings) {
        this.settings = settings == null
            ? new Settings(0, 200, 500, false, false, List.of(), null)
            : settings;
        Pattern compiled;
        // An invalid configured pattern falls back to the default name pattern instead of failing
        // construction.
        try {
            compiled = Pattern.compile(this.settings.playerNamePattern());
        } catch (PatternSyntaxException exception) {
            compiled = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
        }
        this.namePattern = compiled;
    }

    public Settings settings() {
        return settings;
    }

    public Result validateDetail(String value) {
        return validate(value, settings.detailMinLength(), settings.detailMaxLength(), settings.detailRequired());
    }

    public Result validateNote(String value) {
        // Notes are always required and must hold at least one character.
        return validate(value, 1, settings.noteMaxLength(), true);
    }

    public Result validateReply(String value, int maxLength) {
        return validate(value, 1, Math.max(1, maxLength), true);
    }

    /**
     * A blank query is accepted outright; any other query is limited to noteMaxLength.
     */
    public Result validateQuery(String value) {
        if (value == null || value.isBlank()) {
            return Result.ok();
        }
        return validate(value, 1, settings.noteMaxLength(), false);
    }

    public Result validatePlayerName(String value) {
        if (value == null || value.isBlank()) {
            return Result.error(Reason.INVALID_PLAYER_NAME);
        }
        String trimmed = value.trim();
        // The general checks run first with a 64 code point cap. So a name with a blocked word or
        // a control character reports that reason rather than INVALID_PLAYER_NAME.
        Result base = validate(trimmed, 1, 64, true);
        if (!base.valid()) {
            return base;
        }
        // matches() requires the whole trimmed name to fit the pattern. With the default pattern,
        // "ab" fails and "Steve_1" passes.
        if (!namePattern.matcher(trimmed).matches()) {
            return Result.error(Reason.INVALID_PLAYER_NAME);
        }
        return Result.ok();
    }

    /** 去掉首尾空白。空值返回空字符串。 */
    public String normalizeName(String value) {
        return value == null ? "" : value.trim();
    }

    private Result validate(String value, int min, int max, boolean required) {
        if (value == null) {
            return required ? Result.error(Reason.EMPTY) : Result.ok();
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return required ? Result.error(Reason.EMPTY) : Result.ok();
        }
        // Length counts code points, so a character outside the Basic Multilingual Plane counts
        // once even though it takes two chars.
        int length = trimmed.codePointCount(0, trimmed.length());
        if (length < min) {
            return Result.error(Reason.TOO_SHORT);
        }
        if (length > max) {
            return Result.error(Reason.TOO_LONG);
        }
        // This loop tests single UTF-16 units. ISO control characters include tab and newline, so
        // multi-line text is rejected.
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            if (Character.isISOControl(character)) {
                return Result.error(Reason.ILLEGAL_CHARACTERS);
            }
            if (character == '§' && !settings.allowColorCodes()) {
                return Result.error(Reason.ILLEGAL_CHARACTERS);
            }
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        for (String blocked : settings.blockedWords()) {
            if (blocked == null || blocked.isBlank()) {
                continue;
            }
            // Words are tested in list order with a case-insensitive substring match, and the
            // first hit is returned as configured.
            if (lower.contains(blocked.toLowerCase(Locale.ROOT))) {
                return Result.blocked(blocked);
            }
        }
        return Result.ok();
    }
}
