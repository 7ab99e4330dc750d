package com.valrevo.core;

/**
 * Anti-abuse limits applied before a report is accepted.
 *
 * <p>Every field has a "disabled" value ({@code 0}); negative values are
 * clamped to it.
 */
public record RateLimitPolicy(
        long cooldownSeconds,
        int dailyLimit,
        long sameTargetIntervalSeconds,
        long duplicateWindowSeconds,
        int maxOpenPerTarget) {

    /**
     * Any negative setting becomes 0, which every check reads as disabled. For example, a
     * dailyLimit of -5 turns the daily limit off.
     */
    public RateLimitPolicy {
        cooldownSeconds = Math.max(0, cooldownSeconds);
        dailyLimit = Math.max(0, dailyLimit);
        sameTargetIntervalSeconds = Math.max(0, sameTargetIntervalSeconds);
        duplicateWindowSeconds = Math.max(0, duplicateWindowSeconds);
        maxOpenPerTarget = Math.max(0, maxOpenPerTarget);
    }
}
