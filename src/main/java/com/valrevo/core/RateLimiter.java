package com.valrevo.core;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Gates report submission by reporter/target recency and open-ticket volume.
 *
 * <p>Cooldown and daily counters live in memory; the duplicate and per-target
 * open checks ({@link RateLimitPolicy#maxOpenPerTarget()}) are evaluated
 * against the repository. {@link #seed} folds existing reports into the
 * in-memory counters.
 */
public final class RateLimiter {

    /** Why a submission was refused, for feedback to the player. */
    public enum Reason {
        ALLOWED, COOLDOWN, DAILY_LIMIT, SAME_TARGET, DUPLICATE, MAX_OPEN
    }

    /**
     * The outcome of {@link #check}.
     *
     * @param seconds remaining wait for COOLDOWN / SAME_TARGET, else 0
     * @param limit   the configured maximum for DAILY_LIMIT / MAX_OPEN, else 0
     * @param duplicateId the open report being duplicated, else 0
     */
    public record Decision(Reason reason, long seconds, int limit, long duplicateId) {

        public static Decision allowed() {
            return new Decision(Reason.ALLOWED, 0, 0, 0);
        }

        public boolean isAllowed() {
            return reason == Reason.ALLOWED;
        }
    }

    private final RateLimitPolicy policy;
    private final Clock clock;
    private final ZoneId zone;

    /**
     * These three maps are guarded by this object's monitor. Every method that touches them is
     * synchronized or called only from one that is.
     */
    private final Map<UUID, Long> lastSubmit = new HashMap<>();
    private final Map<UUID, Map<String, Long>> lastTarget = new HashMap<>();
    /**
     * Counts are kept per reporter, then per local calendar day in zone.
     */
    private final Map<UUID, Map<LocalDate, Integer>> dailyCounts = new HashMap<>();

    public RateLimiter(RateLimitPolicy policy, Clock clock, ZoneId zone) {
        // A null policy means all-zero limits, which disables every check.
        this.policy = policy == null ? new RateLimitPolicy(0, 0, 0, 0, 0) : policy;
        this.clock = clock == null ? Clock.systemDefaultZone() : clock;
        // Day boundaries for the daily limit follow this zone, which defaults to the clock's zone.
        this.zone = zone == null ? this.clock.getZone() : zone;
    }

    public RateLimitPolicy policy() {
        return policy;
    }

    /**
     * Decides whether {@code reporterId} may file a report against
     * {@code targetName} right now. Cheap, in-memory checks run first; only
     * when those pass is the repository consulted for an open duplicate and
     * the per-target open cap, so the common reject path costs no query.
     */
    public synchronized Decision check(ReportRepository repository, UUID reporterId, String targetName) {
        long now = clock.millis();

        if (policy.cooldownSeconds() > 0) {
            Long last = lastSubmit.get(reporterId);
            if (last != null) {
                long elapsed = now - last;
                long required = policy.cooldownSeconds() * 1_000L;
                // A negative elapsed value, from a clock that moved back or a future-dated seed,
                // does not block.
                if (elapsed >= 0 && elapsed < required) {
                    // Example: a 30 s cooldown with the last submit 12.4 s ago leaves 17,600 ms,
                    // reported as 18 seconds.
                    return new Decision(Reason.COOLDOWN, remainingSeconds(required - elapsed), 0, 0);
                }
            }
        }

        if (policy.dailyLimit() > 0) {
            int todayCount = dailyCount(reporterId, dateOf(now));
            if (todayCount >= policy.dailyLimit()) {
                return new Decision(Reason.DAILY_LIMIT, 0, policy.dailyLimit(), 0);
            }
        }

        // A null target skips this check and both repository checks.
        if (policy.sameTargetIntervalSeconds() > 0 && targetName != null) {
            Map<String, Long> targets = lastTarget.get(reporterId);
            // Uses the same normalization as record and seed, so case and surrounding whitespace
            // don't matter.
            Long last = targets == null ? null : targets.get(normalize(targetName));
            if (last != null) {
                long elapsed = now - last;
                long required = policy.sameTargetIntervalSeconds() * 1_000L;
                if (elapsed >= 0 && elapsed < required) {
                    return new Decision(Reason.SAME_TARGET, remainingSeconds(required - elapsed), 0, 0);
                }
            }
        }

        if (policy.duplicateWindowSeconds() > 0 && targetName != null && repository != null) {
            // Lower bound of the duplicate window in epoch millis. For example, a 600 s window
            // gives now - 600,000.
            long since = now - policy.duplicateWindowSeconds() * 1_000L;
            Optional<Report> duplicate = repository.findOpenDuplicate(reporterId, targetName, since);
            if (duplicate.isPresent()) {
                return new Decision(Reason.DUPLICATE, 0, 0, duplicate.get().id());
            }
        }

        if (policy.maxOpenPerTarget() > 0 && targetName != null && repository != null) {
            int open = repository.countOpenForTarget(targetName);
            if (open >= policy.maxOpenPerTarget()) {
                return new Decision(Reason.MAX_OPEN, 0, policy.maxOpenPerTarget(), 0);
            }
        }

        // check never mutates state. record must be called once the report is accepted, or
        // cooldowns and daily counts never advance.
        return Decision.allowed();
    }

    /** Records an accepted submission against all cooldown counters. */
    public synchronized void record(UUID reporterId, String targetName) {
        long now = clock.millis();
        lastSubmit.put(reporterId, now);
        if (targetName != null) {
            lastTarget.computeIfAbsent(reporterId, ignored -> new HashMap<>())
                    .put(normalize(targetName), now);
        }
        LocalDate date = dateOf(now);
        dailyCounts.computeIfAbsent(reporterId, ignored -> new HashMap<>())
                .merge(date, 1, Integer::sum);
        // Runs on every record, but does nothing until more than 64 reporters are tracked.
        prune(date);
    }

    /**
     * Rebuilds the in-memory counters from persisted reports so a restart does
     * not silently reset every cooldown.
     */
    public synchronized void seed(Collection<Report> reports) {
        if (reports == null) {
            return;
        }
        for (Report report : reports) {
            if (report == null || report.reporterId() == null || report.createdAt() <= 0) {
                continue;
            }
            UUID reporter = report.reporterId();
            // Math::max keeps the newest time, so reports may arrive in any order. Unlike record,
            // a blank target name is skipped here.
            lastSubmit.merge(reporter, report.createdAt(), Math::max);
            if (report.targetName() != null && !report.targetName().isBlank()) {
                lastTarget.computeIfAbsent(reporter, ignored -> new HashMap<>())
                        .merge(normalize(report.targetName()), report.createdAt(), Math::max);
            }
            LocalDate date = dateOf(report.createdAt());
            // Counts are summed, so seeding twice without reset counts each report twice.
            dailyCounts.computeIfAbsent(reporter, ignored -> new HashMap<>())
                    .merge(date, 1, Integer::sum);
        }
        prune(dateOf(clock.millis()));
    }

    /** Clears all in-memory counters. */
    public synchronized void reset() {
        lastSubmit.clear();
        lastTarget.clear();
        dailyCounts.clear();
    }

    private int dailyCount(UUID reporterId, LocalDate date) {
        Map<LocalDate, Integer> counts = dailyCounts.get(reporterId);
        if (counts == null) {
            return 0;
        }
        return counts.getOrDefault(date, 0);
    }

    /**
     * Bounds memory once more than 64 reporters are tracked: drops reporters
     * whose daily counts all lie more than two days back, and submit times whose
     * cooldown or same-target interval has run out.
     */
    private void prune(LocalDate today) {
        if (dailyCounts.size() <= 64) {
            return;
        }
        // A reporter is dropped only when every tracked day is before today minus two days. With
        // today as the 10th, a reporter last active on the 7th is dropped and one active on the
        // 8th is kept.
        dailyCounts.entrySet().removeIf(entry -> entry.getValue().keySet()
                .stream().allMatch(date -> date.isBefore(today.minusDays(2))));
        long now = clock.millis();
        lastSubmit.values().removeIf(last -> now - last >= policy.cooldownSeconds() * 1_000L);
        lastTarget.values().forEach(targets -> targets.values()
                .removeIf(last -> now - last >= policy.sameTargetIntervalSeconds() * 1_000L));
        lastTarget.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    private LocalDate dateOf(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate();
    }

    /** Rounds up so the player is never told "0 seconds" while still refused. */
    private static long remainingSeconds(long millis) {
        if (millis <= 0) {
            return 0;
        }
        // Rounds up to whole seconds: 1,001 ms gives 2 and 1 ms gives 1.
        return Math.max(1, (millis + 999) / 1_000);
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
