/*
 * Runs periodic upkeep over reports held in the in-memory repository and in storage. runOnce
 * auto-closes open reports past their age limit and purges closed reports past retention together
 * with their evidence. It then waits for storage-side evidence and audit purges and returns all
 * four counts. alertOverdue marks each overdue, not-yet-alerted report and notifies once per
 * report, and purgeOlderThan does the same purges with a caller-given age in place of configured
 * retention.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.Verdict;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Recurring housekeeping: auto-closing stale reports and enforcing report,
 * evidence and audit retention.
 */
public final class MaintenanceService {

    /**
     * Fixed closer id stamped on auto-closed reports, paired with ReportService.SYSTEM_NAME.
     */
    private static final UUID SYSTEM_ID = new UUID(0L, 0L);

    private final ValreVoPlugin plugin;

    /**
     * Counts from one maintenance pass; changed is true when any count is positive.
     */
    public record MaintenanceResult(int autoClosed, int purgedReports, int purgedEvidence, int purgedAudit) {
        public static MaintenanceResult empty() {
            return new MaintenanceResult(0, 0, 0, 0);
        }

        public boolean changed() {
            return autoClosed + purgedReports + purgedEvidence + purgedAudit > 0;
        }
    }

    public MaintenanceService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    public CompletableFuture<MaintenanceResult> runOnce() {
        // supplyAsync without an executor runs on the common fork-join pool, off the server
        // thread. An unready repository yields an all-zero result.
        return CompletableFuture.supplyAsync(() -> {
            if (!plugin.repository().isReady()) {
                return MaintenanceResult.empty();
            }
            PluginConfig config = plugin.config();
            long now = System.currentTimeMillis();
            int autoClosed = 0;
            int purgedReports = 0;

            // Step 1 iterates this snapshot; step 2 re-reads the repository so it sees the reports
            // step 1 just closed.
            List<Report> snapshot = plugin.repository().all();

            // 1. Auto-close stale open reports.
            if (config.reports().autoCloseEnabled() && config.reports().autoCloseDays() > 0) {
                // Days are converted at 86,400,000 ms each, so 7 days is 604,800,000 ms. The long
                // literal widens the days before the multiply, so the result cannot overflow int.
                long cutoff = now - config.reports().autoCloseDays() * 86_400_000L;
                // A report qualifies when it is still open and was created at or before the
                // cutoff. With autoCloseDays 7, one created exactly 604,800,000 ms ago is closed
                // and one a millisecond younger is not.
                for (Report report : snapshot) {
                    if (!report.isOpen()) {
                        continue;
                    }
                    if (report.createdAt() > cutoff) {
                        continue;
                    }
                    Report closed = report.withClosed(Verdict.AUTO_CLOSED, SYSTEM_ID, ReportService.SYSTEM_NAME,
                            "auto-closed", now);
                    plugin.repository().put(closed);
                    plugin.storage().saveReport(closed);
                    autoClosed++;
                }
            }

            // 2. Retention purge of old closed reports (and their evidence).
            if (config.reports().retentionDays() > 0) {
                long cutoff = now - config.reports().retentionDays() * 86_400_000L;
                // Iterates a copy because entries are removed from the repository inside the loop.
                // A report whose closedAt is zero or less is never purged.
                for (Report report : new ArrayList<>(plugin.repository().all())) {
                    if (report.isTerminal() && report.closedAt() > 0 && report.closedAt() <= cutoff) {
                        plugin.repository().remove(report.id());
                        plugin.storage().deleteReport(report.id());
                        plugin.storage().deleteEvidence(report.id());
                        purgedReports++;
                    }
                }
            }

            // Each pass writes one audit entry with the count, not one entry per report.
            if (autoClosed > 0) {
                plugin.audit("AUTO_CLOSE", null, 0L, "reports=" + autoClosed);
            }
            if (purgedReports > 0) {
                plugin.audit("RETENTION_PURGE", null, 0L, "reports=" + purgedReports);
            }

            // A retention of zero or less disables that purge: the cutoff becomes 0 and the count
            // is an already completed zero with no storage call.
            long evidenceCutoff = config.evidence().retentionDays() <= 0
                    ? 0L
                    : now - config.evidence().retentionDays() * 86_400_000L;
            CompletableFuture<Integer> evidenceFuture = evidenceCutoff <= 0
                    ? CompletableFuture.completedFuture(0)
                    : plugin.storage().purgeEvidenceBefore(evidenceCutoff);
            long auditCutoff = config.audit().retentionDays() <= 0
                    ? 0L
                    : now - config.audit().retentionDays() * 86_400_000L;
            CompletableFuture<Integer> auditFuture = auditCutoff <= 0
                    ? CompletableFuture.completedFuture(0)
                    : plugin.auditStorage().purgeBefore(auditCutoff);
            int finalAutoClosed = autoClosed;
            int finalPurgedReports = purgedReports;
            // join blocks this worker thread until both storage purges finish, so the returned
            // future completes only with the final counts.
            return evidenceFuture.thenCombine(auditFuture, (evidence, audit) -> new MaintenanceResult(
                    finalAutoClosed, finalPurgedReports, evidence, audit)).join();
        });
    }

    /**
     * Find reports whose SLA has elapsed without being acted on, flag them as
     * alerted and fire the overdue notification for each — once per report.
     *
     * @return how many reports were newly flagged overdue
     */
    public CompletableFuture<Integer> alertOverdue() {
        // Config is checked on the calling thread; when alerts are off no task is scheduled.
        PluginConfig.Priority priority = plugin.config().reports().priority();
        if (!priority.enabled() || !priority.overdueAlertEnabled()) {
            return CompletableFuture.completedFuture(0);
        }
        return CompletableFuture.supplyAsync(() -> {
            if (!plugin.repository().isReady()) {
                return 0;
            }
            long now = System.currentTimeMillis();
            List<Report> overdue = new ArrayList<>();
            for (Report report : plugin.repository().all()) {
                // An slaAlertedAt of zero or less means not yet alerted; stamping it with now and
                // saving it keeps later runs from alerting that report again.
                if (report.isOverdue(now) && report.slaAlertedAt() <= 0) {
                    Report updated = report.withSlaAlerted(now);
                    plugin.repository().put(updated);
                    plugin.storage().saveReport(updated);
                    overdue.add(updated);
                }
            }
            if (!overdue.isEmpty()) {
                // The audit entry is written before the notifications, and onOverdue is called on
                // this worker thread.
                plugin.audit("SLA_ALERT", null, 0L, "reports=" + overdue.size());
                for (Report report : overdue) {
                    plugin.notification().onOverdue(report);
                }
            }
            return overdue.size();
        });
    }

    /**
     * Purge closed reports (and their evidence), plus evidence and audit entries,
     * older than {@code days}, right now — independent of the configured retention window.
     */
    public CompletableFuture<MaintenanceResult> purgeOlderThan(int days) {
        return CompletableFuture.supplyAsync(() -> {
            long now = System.currentTimeMillis();
            // Negative days are clamped to 0, which makes the cutoff now, so every closed report
            // with a positive closedAt is purged. With days 30 the cutoff is now minus
            // 2,592,000,000 ms.
            long cutoff = now - Math.max(0, days) * 86_400_000L;
            int purgedReports = 0;
            for (Report report : new ArrayList<>(plugin.repository().all())) {
                if (report.isTerminal() && report.closedAt() > 0 && report.closedAt() <= cutoff) {
                    plugin.repository().remove(report.id());
                    plugin.storage().deleteReport(report.id());
                    plugin.storage().deleteEvidence(report.id());
                    purgedReports++;
                }
            }
            if (purgedReports > 0) {
                // The audit detail records days as passed in, before clamping.
                plugin.audit("MANUAL_PURGE", null, 0L, "days=" + days + " reports=" + purgedReports);
            }
            // Unlike in runOnce, both storage purges always run here, using the same cutoff as the
            // report loop.
            CompletableFuture<Integer> evidenceFuture = plugin.storage().purgeEvidenceBefore(cutoff);
            CompletableFuture<Integer> auditFuture = plugin.auditStorage().purgeBefore(cutoff);
            int finalPurgedReports = purgedReports;
            return evidenceFuture.thenCombine(auditFuture, (evidence, audit) -> new MaintenanceResult(
                    0, finalPurgedReports, evidence, audit)).join();
        });
    }
}
