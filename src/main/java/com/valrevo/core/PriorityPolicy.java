package com.valrevo.core;

import java.util.Map;

/**
 * Priority configuration: repeat-offender escalation and per-priority SLA
 * targets.
 *
 * @param enabled                whether SLA/escalation machinery is active at
 *                               all
 * @param repeatOffenderThreshold open-report count against one target at which
 *                               priority escalates; {@code 0} disables it
 * @param repeatOffenderLevel    the floor priority applied while escalated
 * @param slaHours               target resolution hours per priority; a value
 *                               {@code <= 0} means that priority has no SLA
 */
public record PriorityPolicy(
        boolean enabled,
        int repeatOffenderThreshold,
        ReportPriority repeatOffenderLevel,
        Map<ReportPriority, Integer> slaHours) {

    public PriorityPolicy {
        // A missing level falls back to HIGH. slaHours is copied into an immutable map, so later
        // changes to the caller's map have no effect, and Map.copyOf rejects null keys or values.
        repeatOffenderLevel = repeatOffenderLevel == null ? ReportPriority.HIGH : repeatOffenderLevel;
        slaHours = slaHours == null ? Map.of() : Map.copyOf(slaHours);
    }

    /**
     * Raises the priority of a report against a target that already has
     * {@code openForTarget} open reports, once past the repeat-offender
     * threshold. Escalation only ever raises; it never lowers a category's own
     * severity.
     */
    public ReportPriority resolve(ReportPriority categorySeverity, int openForTarget) {
        ReportPriority base = categorySeverity == null ? ReportPriority.NORMAL : categorySeverity;
        if (!enabled) {
            return base;
        }
        // Escalation needs a positive threshold and a level strictly heavier than the base. A
        // category at or above the level keeps its own severity.
        if (repeatOffenderThreshold > 0
                && openForTarget >= repeatOffenderThreshold
                && repeatOffenderLevel.weight() > base.weight()) {
            return repeatOffenderLevel;
        }
        return base;
    }

    /**
     * Absolute epoch-millis due time for a priority, or {@code 0} when the
     * priority has no SLA (or SLAs are disabled).
     */
    public long dueAt(ReportPriority priority, long createdAt) {
        // A createdAt of 0 or less yields no deadline, matching the 0 that Report uses for "no
        // SLA".
        if (!enabled || createdAt <= 0L) {
            return 0L;
        }
        int hours = slaHours.getOrDefault(priority == null ? ReportPriority.NORMAL : priority, 0);
        // The long literal widens hours before the multiply, so the result cannot overflow int.
        // For example, 24 hours gives createdAt + 86,400,000.
        return hours <= 0 ? 0L : createdAt + hours * 3_600_000L;
    }

    /** Configured SLA hours for a priority; {@code 0} means no deadline. */
    public int slaHours(ReportPriority priority) {
        return slaHours.getOrDefault(priority == null ? ReportPriority.NORMAL : priority, 0);
    }
}
