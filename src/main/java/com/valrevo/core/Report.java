/*
 * Holds one moderation report as an immutable record whose state changes return new instances. The
 * compact constructor turns nulls into defaults, clamps negative times to 0 and makes immutable
 * list copies. The shorter constructor fills in defaults for priority, SLA, replies and chat
 * selections. Each `with*` method goes through `copy`, which keeps the fixed fields (id, reporter,
 * target, category, detail, `createdAt`, `systemGenerated`, server) and takes everything else as
 * arguments. The query methods derive open, overdue and unread state from the stored fields.
 */
package com.valrevo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable report aggregate.
 *
 * <p>Every state change goes through a {@code with*} method that returns a
 * copy; most of them also set {@code updatedAt} to the given time.
 *
 * @param closedBy null while open
 * @param verdict    serialized {@link Verdict}, empty while open
 * @param slaDueAt   epoch-millis deadline, 0 when no SLA applies
 * @param slaAlertedAt last overdue-alert timestamp, 0 when never alerted
 */
public record Report(
        long id,
        UUID reporterId,
        String reporterName,
        UUID targetId,
        String targetName,
        String category,
        String detail,
        ReportStatus status,
        long createdAt,
        long updatedAt,
        UUID claimedBy,
        String claimedByName,
        long claimedAt,
        UUID closedBy,
        String closedByName,
        long closedAt,
        String verdict,
        String closeNote,
        List<ReportNote> notes,
        EvidenceMeta evidence,
        boolean systemGenerated,
        String server,
        ReportPriority priority,
        long slaDueAt,
        long slaAlertedAt,
        List<ReportReply> replies,
        long reporterReadAt,
        List<ReportChatSelection> chatSelections) {

    /**
     * After this block the string, list, status, evidence and priority fields are never null,
     * while `targetId`, `claimedBy` and `closedBy` may still be null. `List.copyOf` rejects null
     * elements, so a list containing null fails construction.
     */
    public Report {
        reporterId = reporterId == null ? new UUID(0L, 0L) : reporterId;
        reporterName = reporterName == null ? "" : reporterName;
        targetName = targetName == null ? "" : targetName;
        category = category == null ? "" : category;
        detail = detail == null ? "" : detail;
        status = status == null ? ReportStatus.OPEN : status;
        claimedByName = claimedByName == null ? "" : claimedByName;
        closedByName = closedByName == null ? "" : closedByName;
        verdict = verdict == null ? "" : verdict;
        closeNote = closeNote == null ? "" : closeNote;
        notes = notes == null ? List.of() : List.copyOf(notes);
        evidence = evidence == null ? EvidenceMeta.none() : evidence;
        server = server == null ? "" : server;
        priority = priority == null ? ReportPriority.NORMAL : priority;
        // Clamping means 0 is the only "unset" value for these times, which `isOverdue` and
        // `unreadReplies` rely on.
        slaDueAt = Math.max(0, slaDueAt);
        slaAlertedAt = Math.max(0, slaAlertedAt);
        replies = replies == null ? List.of() : List.copyOf(replies);
        reporterReadAt = Math.max(0, reporterReadAt);
        chatSelections = chatSelections == null ? List.of() : List.copyOf(chatSelections);
    }

    /** Constructor without priority, SLA, reply or chat-selection data; those take their defaults. */
    public Report(long id, UUID reporterId, String reporterName, UUID targetId, String targetName,
            String category, String detail, ReportStatus status, long createdAt, long updatedAt,
            UUID claimedBy, String claimedByName, long claimedAt, UUID closedBy, String closedByName,
            long closedAt, String verdict, String closeNote, List<ReportNote> notes,
            EvidenceMeta evidence, boolean systemGenerated, String server) {
        // Priority becomes NORMAL, the three times become 0, and the replies and chat selections
        // become empty lists.
        this(id, reporterId, reporterName, targetId, targetName, category, detail, status, createdAt,
                updatedAt, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, evidence, systemGenerated, server,
                ReportPriority.NORMAL, 0L, 0L, List.of(), 0L, List.of());
    }

    public boolean isOpen() {
        return status.isOpen();
    }

    public boolean isTerminal() {
        return status.isTerminal();
    }

    public boolean isClaimed() {
        return status == ReportStatus.CLAIMED;
    }

    /** True when an SLA deadline exists, has passed, and the report is still live. */
    public boolean isOverdue(long now) {
        // The comparison is strict: with `slaDueAt` 1000, `now` 1000 is not overdue but 1001 is. A
        // claimed report that is not terminal can still be overdue.
        return !isTerminal() && slaDueAt > 0L && now > slaDueAt;
    }

    /** Number of staff replies the reporter has not yet read. */
    public int unreadReplies() {
        // Only staff replies created strictly after `reporterReadAt` count. With `reporterReadAt`
        // 0, every staff reply with a positive time is unread, and a reply stamped exactly at the
        // read time counts as read.
        int unread = 0;
        for (ReportReply reply : replies) {
            if (reply.staff() && reply.createdAt() > reporterReadAt) {
                unread++;
            }
        }
        return unread;
    }

    /**
     * `withReply` appends to the end, so the last element is the most recently added reply.
     */
    public Optional<ReportReply> lastReply() {
        return replies.isEmpty()
                ? Optional.empty()
                : Optional.of(replies.get(replies.size() - 1));
    }

    public Report withStatus(ReportStatus newStatus, long now) {
        // Only the status and `updatedAt` change. Claim and close fields stay as they were, even
        // when moving to a terminal status.
        return copy(newStatus, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName,
                closedAt, verdict, closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, replies,
                reporterReadAt, chatSelections);
    }

    public Report withClaim(UUID staffId, String staffName, long now) {
        // `claimedAt` and `updatedAt` both take `now`, and any earlier claimer is overwritten.
        return copy(ReportStatus.CLAIMED, now, staffId, staffName, now, closedBy, closedByName,
                closedAt, verdict, closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, replies,
                reporterReadAt, chatSelections);
    }

    public Report withClaimReleased(long now) {
        // Clears the claimer and claim time but leaves any close data in place.
        return copy(ReportStatus.OPEN, now, null, "", 0L, closedBy, closedByName, closedAt, verdict,
                closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, replies, reporterReadAt,
                chatSelections);
    }

    public Report withClosed(Verdict result, UUID staffId, String staffName, String note, long now) {
        // The status comes from the verdict, and the verdict is stored by its `name()`. A null
        // verdict throws. The claim fields are kept, so a report shows both who claimed it and who
        // closed it.
        return copy(result.status(), now, claimedBy, claimedByName, claimedAt, staffId, staffName, now,
                result.name(), note == null ? "" : note, notes, evidence, priority, slaDueAt, slaAlertedAt,
                replies, reporterReadAt, chatSelections);
    }

    public Report withReopened(long now) {
        // Claim data, close data and `slaAlertedAt` are cleared, so the overdue alert can fire
        // again. `slaDueAt` is kept, so reopening after the deadline makes the report overdue at
        // once.
        return copy(ReportStatus.OPEN, now, null, "", 0L, null, "", 0L, "", "", notes, evidence,
                priority, slaDueAt, 0L, replies, reporterReadAt, chatSelections);
    }

    public Report withNote(ReportNote note, long now) {
        // Notes are added by copying and appending. The stored list is immutable, so it is never
        // modified in place.
        List<ReportNote> updated = new ArrayList<>(notes);
        updated.add(note);
        return copy(status, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, List.copyOf(updated), evidence, priority, slaDueAt, slaAlertedAt, replies,
                reporterReadAt, chatSelections);
    }

    public Report withEvidence(EvidenceMeta meta, long now) {
        return copy(status, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, meta, priority, slaDueAt, slaAlertedAt, replies, reporterReadAt,
                chatSelections);
    }

    /**
     * A null priority becomes NORMAL and a negative due time becomes 0, which means no SLA.
     * `slaAlertedAt` is kept.
     */
    public Report withPriority(ReportPriority newPriority, long dueAt, long now) {
        return copy(status, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, evidence, newPriority == null ? ReportPriority.NORMAL : newPriority,
                Math.max(0L, dueAt), slaAlertedAt, replies, reporterReadAt, chatSelections);
    }

    /** Records when an overdue alert fired; {@code updatedAt} is left unchanged. */
    public Report withSlaAlerted(long now) {
        // A negative `now` is stored as 0, which reads as "never alerted".
        return copy(status, updatedAt, claimedBy, claimedByName, claimedAt, closedBy, closedByName,
                closedAt, verdict, closeNote, notes, evidence, priority, slaDueAt, Math.max(0L, now), replies,
                reporterReadAt, chatSelections);
    }

    /** Appends a reply to the thread; a null reply returns this report unchanged. */
    public Report withReply(ReportReply reply, long now) {
        if (reply == null) {
            return this;
        }
        // The new reply goes last, which keeps `lastReply` pointing at the most recent one.
        List<ReportReply> updated = new ArrayList<>(replies);
        updated.add(reply);
        return copy(status, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, List.copyOf(updated),
                reporterReadAt, chatSelections);
    }

    public Report withReporterReadAt(long now) {
        // Moves only the read marker, leaving `updatedAt` as it was, and so lowers
        // `unreadReplies`.
        return copy(status, updatedAt, claimedBy, claimedByName, claimedAt, closedBy, closedByName,
                closedAt, verdict, closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, replies,
                Math.max(0L, now), chatSelections);
    }

    public Report withChatSelections(List<ReportChatSelection> selections, long now) {
        // A null selection list becomes empty, and the compact constructor makes its own immutable
        // copy.
        return copy(status, now, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, evidence, priority, slaDueAt, slaAlertedAt, replies,
                reporterReadAt, selections == null ? List.of() : selections);
    }

    /**
     * Only the fields passed in can change. `id`, reporter, target, category, detail, `createdAt`,
     * `systemGenerated` and server always carry over.
     */
    private Report copy(ReportStatus status, long updatedAt, UUID claimedBy, String claimedByName,
            long claimedAt, UUID closedBy, String closedByName, long closedAt, String verdict,
            String closeNote, List<ReportNote> notes, EvidenceMeta evidence, ReportPriority priority,
            long slaDueAt, long slaAlertedAt, List<ReportReply> replies, long reporterReadAt,
            List<ReportChatSelection> chatSelections) {
        return new Report(id, reporterId, reporterName, targetId, targetName, category, detail, status,
                createdAt, updatedAt, claimedBy, claimedByName, claimedAt, closedBy, closedByName, closedAt,
                verdict, closeNote, notes, evidence, systemGenerated, server, priority, slaDueAt,
                slaAlertedAt, replies, reporterReadAt, chatSelections);
    }
}
