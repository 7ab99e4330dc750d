/*
 * Coordinates the life of a report, from player and system submissions through claiming, closing,
 * reopening, deleting, staff notes, replies and read marks. Each mutating method checks its
 * preconditions first and, on any failure, returns a failed OpResult with a message key and
 * placeholders without touching state. On success it builds a new Report through a with-method,
 * stores it through update, records an audit entry and, for most operations, fires a notification.
 * Submissions are delegated to the submission service, and only accepted reports pass through
 * finalizeNewReport, which sets priority, attaches evidence and stores them.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Evidence;
import com.valrevo.core.EvidenceMeta;
import com.valrevo.core.InputValidator;
import com.valrevo.core.PriorityPolicy;
import com.valrevo.core.Report;
import com.valrevo.core.ReportCategory;
import com.valrevo.core.ReportChatSelection;
import com.valrevo.core.ReportNote;
import com.valrevo.core.ReportPriority;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportSubmissionService;
import com.valrevo.core.Verdict;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Application use cases. It owns validation, domain mutation, persistence and
 * notifications.
 */
public final class ReportService {

    /**
     * Reporter name stamped on system-generated reports, in place of a player name.
     */
    public static final String SYSTEM_NAME = "SYSTEM";

    /**
     * Gives access to the validator, configuration, repository, storage, audit, notification,
     * evidence and punishment services that the operations call.
     */
    private final ValreVoPlugin plugin;

    public ReportService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Outcome of a staff or reply operation: messageKey and placeholders build the player message,
     * and report holds the updated report on success or null on failure.
     */
    public record OpResult(boolean success, String messageKey, Map<String, String> placeholders, Report report) {
        public OpResult {
            // Null placeholders become an empty map, and any other map is copied into an
            // unmodifiable one, so a caller changing its map afterwards does not change the
            // result.
            placeholders = placeholders == null ? Map.of() : Map.copyOf(placeholders);
        }

        public static OpResult ok(String key, Map<String, String> placeholders, Report report) {
            return new OpResult(true, key, placeholders, report);
        }

        public static OpResult fail(String key, Map<String, String> placeholders) {
            return new OpResult(false, key, placeholders, null);
        }
    }

    /* ---------- submission ---------- */

    public ReportSubmissionService.SubmitResult submit(Player reporter, String targetName,
                                                       String category, String detail, boolean bypassLimits) {
        // Overload for a submission without selected chat lines; it passes an empty immutable
        // list.
        return submit(reporter, targetName, category, detail, bypassLimits, List.of());
    }

    /**
     * Player submission. The target's UUID is passed along whenever the
     * target is online.
     */
    public ReportSubmissionService.SubmitResult submit(Player reporter, String targetName,
                                                       String category, String detail, boolean bypassLimits,
                                                       List<ReportChatSelection> chatSelections) {
        // The lookup uses the name as typed, and a null result means the request is built with a
        // null target UUID and the online flag false.
        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        String normalizedTarget = plugin.validator().normalizeName(targetName);

        ReportSubmissionService.SubmitRequest request = new ReportSubmissionService.SubmitRequest(
                reporter.getUniqueId(),
                reporter.getName(),
                onlineTarget == null ? null : onlineTarget.getUniqueId(),
                normalizedTarget,
                onlineTarget != null,
                reporter.getFirstPlayed(),
                category,
                detail,
                bypassLimits,
                false,
                chatSelections
        );
        ReportSubmissionService.SubmitResult result = plugin.submissionService().submit(request);
        if (result.success()) {
            // Only an accepted submission is finalized, and the returned result keeps the original
            // reason and placeholders but carries the finalized report, which may differ in
            // priority, due time and evidence.
            Report finalized = finalizeNewReport(result.report(), onlineTarget);
            return new ReportSubmissionService.SubmitResult(result.reason(), finalized, result.placeholders());
        }
        // Rejected results go back unchanged, and messageKey turns their reason into a message.
        return result;
    }

    /**
     * System-generated report, submitted with limits bypassed and flagged as
     * system-generated. Returns empty when the target name is blank or the
     * submission is rejected.
     */
    public Optional<Report> submitSystem(String targetName, String category, String detail) {
        String normalized = plugin.validator().normalizeName(targetName);
        // A name that is blank after normalizing stops here, before any player lookup or
        // submission.
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        Player onlineTarget = Bukkit.getPlayerExact(normalized);

        ReportSubmissionService.SubmitRequest request = new ReportSubmissionService.SubmitRequest(
                new UUID(0L, 0L), SYSTEM_NAME,
                onlineTarget == null ? null : onlineTarget.getUniqueId(),
                normalized, onlineTarget != null,
                0L,
                category,
                detail,
                true,
                true
        );
        ReportSubmissionService.SubmitResult result = plugin.submissionService().submit(request);
        if (!result.success()) {
            // Rejections are only logged, with reason and placeholders, since there is no player
            // to tell.
            plugin.getLogger().warning("System report rejected: " + result.reason() + " " + result.placeholders());
            return Optional.empty();
        }
        return Optional.of(finalizeNewReport(result.report(), onlineTarget));
    }

    /* ---------- state transitions ---------- */

    public OpResult claim(Report report, Player staff) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // Claiming needs an open report with no current claimant, and the already-claimed message
        // names the staff member holding it.
        if (!report.isOpen()) {
            return OpResult.fail("admin.already-closed", Map.of("id", String.valueOf(report.id())));
        }
        if (report.isClaimed()) {
            return OpResult.fail("admin.already-claimed",
                    Map.of("id", String.valueOf(report.id()), "staff", report.claimedByName()));
        }
        long now = System.currentTimeMillis();
        Report updated = report.withClaim(staff.getUniqueId(), staff.getName(), now);
        update(updated);
        plugin.audit("CLAIM", staff, report.id(), "");
        plugin.notification().onClaimed(updated, staff.getName());
        return OpResult.ok("admin.claimed", Map.of("id", String.valueOf(updated.id())), updated);
    }

    public OpResult release(Report report, Player staff) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // Release checks only for an existing claim: unlike claim, the open state is not tested,
        // and no notification is sent.
        if (!report.isClaimed()) {
            return OpResult.fail("admin.not-claimed", Map.of("id", String.valueOf(report.id())));
        }
        Report updated = report.withClaimReleased(System.currentTimeMillis());
        update(updated);
        plugin.audit("RELEASE", staff, report.id(), "");
        return OpResult.ok("admin.released", Map.of("id", String.valueOf(updated.id())), updated);
    }

    public OpResult close(Report report, Verdict verdict, Player staff, String note) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // Closing is refused for terminal reports; this is a different test from the isOpen check
        // used by claim.
        if (report.isTerminal()) {
            return OpResult.fail("admin.already-closed", Map.of("id", String.valueOf(report.id())));
        }
        if (verdict == null) {
            return OpResult.fail("general.invalid-verdict", Map.of());
        }
        // A null note becomes empty and whitespace is trimmed, and an empty note skips validation
        // and is stored as empty.
        String safeNote = note == null ? "" : note.trim();
        if (!safeNote.isEmpty()) {
            InputValidator.Result validation = plugin.validator().validateNote(safeNote);
            if (!validation.valid()) {
                return OpResult.fail("general.invalid-input",
                        Map.of("reason", validation.reason().name().toLowerCase(Locale.ROOT)));
            }
        }

        Report updated = report.withClosed(verdict, staff.getUniqueId(), staff.getName(),
                safeNote, System.currentTimeMillis());
        update(updated);
        // Audit detail is the verdict name, followed by " | " and the note only when one was
        // given; a verdict V with note " spam " gives "V | spam".
        plugin.audit("CLOSE", staff, report.id(), verdict.name() + (safeNote.isBlank() ? "" : " | " + safeNote));
        plugin.notification().onClosed(updated, staff.getName());

        // Punishment runs last, after the closed report is stored and announced, and receives the
        // updated report together with the verdict.
        plugin.punishment().apply(updated, verdict, staff.getName());

        // The verdict placeholder is the plain localized text for the verdict's message key, not
        // the raw enum name.
        return OpResult.ok("admin.closed",
                Map.of("id", String.valueOf(updated.id()),
                        "verdict", plugin.messages().plain(NotificationService.verdictKey(verdict.name()))),
                updated);
    }

    public OpResult reopen(Report report, Player staff) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // Only terminal reports can be reopened.
        if (!report.isTerminal()) {
            return OpResult.fail("admin.not-closed", Map.of("id", String.valueOf(report.id())));
        }
        Report updated = report.withReopened(System.currentTimeMillis());
        update(updated);
        plugin.audit("REOPEN", staff, report.id(), "");
        plugin.notification().onReopened(updated, staff.getName());
        return OpResult.ok("admin.reopened", Map.of("id", String.valueOf(updated.id())), updated);
    }

    public OpResult delete(Report report, Player staff) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // Deletion checks no state: any report is removed from the repository, then its stored
        // report and evidence are deleted, and the success result still carries the removed
        // report.
        plugin.repository().remove(report.id());
        plugin.storage().deleteReport(report.id());
        plugin.storage().deleteEvidence(report.id());
        // The target name is the audit detail, since the report no longer exists after this call.
        plugin.audit("DELETE", staff, report.id(), report.targetName());
        return OpResult.ok("admin.deleted", Map.of("id", String.valueOf(report.id())), report);
    }

    /* ---------- notes ---------- */

    public OpResult addNote(Report report, Player staff, String text) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        // The raw text is validated, while the stored note and the audit detail use the trimmed
        // text.
        InputValidator.Result validation = plugin.validator().validateNote(text);
        if (!validation.valid()) {
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("reason", validation.reason().name().toLowerCase(Locale.ROOT));
            // The word placeholder carries whatever the validator returns with the rejection.
            placeholders.put("word", validation.word());
            return OpResult.fail("general.invalid-input", placeholders);
        }

        int max = plugin.config().security().maxNotesPerReport();
        // Capacity is checked after validation: with a limit of 10, a report already holding 10
        // notes is refused and nothing is written.
        if (report.notes().size() >= max) {
            return OpResult.fail("admin.notes-full", Map.of("limit", String.valueOf(max)));
        }

        ReportNote note = new ReportNote(staff.getUniqueId(), staff.getName(),
                System.currentTimeMillis(), text.trim());
        // Two separate clock reads are taken, so the note time and the report update time may
        // differ by a few milliseconds.
        Report updated = report.withNote(note, System.currentTimeMillis());
        update(updated);
        plugin.audit("NOTE", staff, report.id(), text.trim());
        return OpResult.ok("admin.note-added", Map.of("id", String.valueOf(updated.id())), updated);
    }

    /** Compacts the stored reports. */
    public void flush() {
        // Works on storage only; the in-memory repository is not touched.
        plugin.storage().compactReports();
    }

    /* ---------- replies ---------- */

    /**
     * Adds a staff reply or, when {@code staff} is false, a reply from the
     * reporter, which must be allowed by configuration.
     */
    public OpResult addReply(Report report, Player author, String text, boolean staff) {
        if (report == null) {
            return OpResult.fail("general.report-not-found", Map.of("id", "?"));
        }
        PluginConfig.Replies settings = plugin.config().replies();
        // When replies are disabled, the failure key depends on whether staff or the reporter is
        // replying.
        if (!settings.enabled()) {
            return OpResult.fail(staff ? "admin.reply-disabled" : "report.reply-disabled", Map.of());
        }
        if (!staff) {
            if (!settings.allowPlayerReplies()) {
                return OpResult.fail("report.reply-not-allowed", Map.of());
            }
            // A player who is not the reporter gets the not-found message with the real id, the
            // same key used for a missing report.
            if (!report.reporterId().equals(author.getUniqueId())) {
                return OpResult.fail("general.report-not-found", Map.of("id", String.valueOf(report.id())));
            }
        }

        // Validation runs against the configured maximum length, which is also returned as the max
        // placeholder, and before the capacity check.
        InputValidator.Result validation = plugin.validator().validateReply(text, settings.maxLength());
        if (!validation.valid()) {
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("reason", validation.reason().name().toLowerCase(Locale.ROOT));
            placeholders.put("word", validation.word());
            placeholders.put("max", String.valueOf(settings.maxLength()));
            return OpResult.fail("general.invalid-input", placeholders);
        }

        // With a configured maximum of 20, a report already holding 20 replies is refused with the
        // staff or player full message.
        if (report.replies().size() >= settings.maxPerReport()) {
            return OpResult.fail(staff ? "admin.reply-full" : "report.reply-full",
                    Map.of("limit", String.valueOf(settings.maxPerReport())));
        }

        long now = System.currentTimeMillis();
        ReportReply reply = new ReportReply(author.getUniqueId(), author.getName(), staff,
                text.trim(), now);
        Report updated = report.withReply(reply, now);
        if (!staff) {
            // The author has, by definition, read their own thread.
            updated = updated.withReporterReadAt(now);
        }
        update(updated);

        plugin.audit(staff ? "REPLY" : "PLAYER_REPLY", author, report.id(), text.trim());

        // The notification depends on configuration, while the reply is stored and audited either
        // way.
        if (settings.notifyOnReply()) {
            plugin.notification().onReply(updated, reply, staff);
        }
        return OpResult.ok(staff ? "admin.reply-sent" : "report.reply-sent",
                Map.of("id", String.valueOf(updated.id())), updated);
    }

    /**
     * Marks the reporter's side of the thread as read when there are unread
     * replies.
     */
    public void markReporterRead(Report report) {
        // Null reports and threads with no unread replies cause no write, so viewing a read thread
        // does not save the report again.
        if (report == null || report.unreadReplies() <= 0) {
            return;
        }
        update(report.withReporterReadAt(System.currentTimeMillis()));
    }

    /* ---------- helpers ---------- */

    /** Maps a submission outcome onto a message key, for player feedback. */
    public static String messageKey(ReportSubmissionService.SubmitReason reason) {
        // The switch expression covers every enum constant with no default, so adding a
        // SubmitReason without a case here fails to compile; DETAIL_ILLEGAL reuses the general
        // invalid-input message.
        return switch (reason) {
            case SUCCESS -> "report.success";
            case NOT_READY -> "general.loading";
            case INVALID_TARGET -> "general.player-not-found";
            case CATEGORY_UNKNOWN -> "report.category-unknown";
            case CATEGORY_DISABLED -> "report.category-disabled";
            case SELF_REPORT -> "general.self-report";
            case REQUIRES_ONLINE -> "general.target-offline";
            case OFFLINE_DISABLED -> "general.offline-target-disabled";
            case ACCOUNT_TOO_YOUNG -> "report.account-too-young";
            case DETAIL_EMPTY -> "report.detail-required";
            case DETAIL_TOO_SHORT -> "report.detail-short";
            case DETAIL_TOO_LONG -> "report.detail-long";
            case DETAIL_ILLEGAL -> "general.invalid-input";
            case DETAIL_BLOCKED -> "report.detail-blocked";
            case COOLDOWN -> "report.cooldown";
            case DAILY_LIMIT -> "report.daily-limit";
            case SAME_TARGET -> "report.same-target";
            case DUPLICATE -> "report.duplicate";
            case MAX_OPEN -> "report.max-open";
        };
    }

    /**
     * Ranks the report by priority, captures and persists evidence for an
     * online target, stores the report and emits the creation side effects.
     * Shared by the player and system submission paths.
     */
    private Report finalizeNewReport(Report report, Player onlineTarget) {
        Report prioritized = applyPriority(report);
        Report finalReport = prioritized;
        // Evidence is captured only for a target found online at submission time and only when
        // evidence is enabled, and a null capture leaves the report without evidence.
        if (onlineTarget != null && plugin.config().evidence().enabled()) {
            Evidence evidence = plugin.evidence().capture(onlineTarget, prioritized);
            if (evidence != null) {
                // The report carries only the metadata from EvidenceMeta.of, while the full
                // evidence is saved to storage on its own.
                finalReport = prioritized.withEvidence(EvidenceMeta.of(evidence),
                        System.currentTimeMillis());
                plugin.storage().saveEvidence(evidence);
            }
        }
        plugin.repository().put(finalReport);
        plugin.storage().saveReport(finalReport);
        // The audit entry has no player actor, its action tells system and player reports apart,
        // and its detail joins target name and category with " | ".
        plugin.audit(finalReport.systemGenerated() ? "SYSTEM_REPORT" : "REPORT_CREATE",
                null, finalReport.id(), finalReport.targetName() + " | " + finalReport.category());
        plugin.notification().onCreated(finalReport);
        return finalReport;
    }

    /**
     * Assigns priority and due time to a freshly created report, based on the
     * category severity and the number of open reports for the same target.
     */
    private Report applyPriority(Report report) {
        PriorityPolicy policy = plugin.config().priorityPolicy();
        // A category missing from configuration falls back to NORMAL severity.
        ReportPriority categorySeverity = plugin.config().category(report.category())
                .map(ReportCategory::severity)
                .orElse(ReportPriority.NORMAL);
        // The count of open reports on the same target name is passed with the severity to the
        // policy, which resolves the effective priority.
        int openForTarget = plugin.repository().countOpenForTarget(report.targetName());

        ReportPriority effective = policy.resolve(categorySeverity, openForTarget);
        // The due time is derived from the effective priority and the creation time, and createdAt
        // is also passed to withPriority as the update time.
        long dueAt = policy.dueAt(effective, report.createdAt());
        Report prioritized = report.withPriority(effective, dueAt, report.createdAt());
        // The prioritized report enters the repository here, before evidence capture, and
        // finalizeNewReport puts its final version again.
        plugin.repository().put(prioritized);
        return prioritized;
    }

    /**
     * Keeps repository and storage in step for each change: the in-memory copy is replaced first,
     * then the report is saved.
     */
    private void update(Report report) {
        plugin.repository().put(report);
        plugin.storage().saveReport(report);
    }
}
