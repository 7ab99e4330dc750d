/*
 * Turns reports, pages of reports or replies, statistics, audit log lines and captured evidence
 * into localized chat output for a command sender. Each public send method gets templates from the
 * plugin's message service, fills a placeholder map from the data it is given, and sends one
 * component per line. The private helpers build the shared line values, such as the SLA text, the
 * reply counts and the list-row placeholders, so the staff view and the reporter view format
 * fields the same way. The only field is the plugin reference. The message service, repository and
 * config are fetched from it on each call rather than cached.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.core.AuditEntry;
import com.valrevo.core.BreakSample;
import com.valrevo.core.ChatSample;
import com.valrevo.core.Evidence;
import com.valrevo.core.MoveSample;
import com.valrevo.core.Page;
import com.valrevo.core.Report;
import com.valrevo.core.ReportFilter;
import com.valrevo.core.ReportReply;
import com.valrevo.core.ReportStats;
import com.valrevo.util.TimeText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * Formats report data for display and sends it. It holds no report state of its own, and its
 * methods other than evidenceSummary write straight to the given sender.
 */
public final class ReportViewService {

    /**
     * Gives access to messages, repository, config, category display names and the notification
     * service. These are resolved on every use, so whatever those services return at call time is
     * reflected in the output.
     */
    private final ValreVoPlugin plugin;

    public ReportViewService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Delegates to the notification service so that callers outside this class build report
     * placeholders the same way notifications do.
     */
    public Map<String, String> placeholders(Report report) {
        return plugin.notification().placeholders(report);
    }

    /**
     * Staff detail view: a header with the id, then one labelled line per field through infoLine.
     * A null sender or report sends nothing. Blank text fields are replaced by the localized
     * "none" text so that no line shows an empty value.
     */
    public void sendInfo(CommandSender sender, Report report) {
        if (sender == null || report == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component("admin.info-header", Map.of("id", String.valueOf(report.id()))));
        infoLine(sender, "general.target", report.targetName());
        infoLine(sender, "general.reporter", report.reporterName());
        infoLine(sender, "general.category", plugin.categoryDisplay(report.category()));
        infoLine(sender, "general.status", msg.plain(NotificationService.statusKey(report.status())));
        infoLine(sender, "general.created", TimeText.absolute(report.createdAt(), msg));
        infoLine(sender, "general.claimed-by", report.claimedByName().isBlank() ? msg.plain("general.none") : report.claimedByName());
        infoLine(sender, "general.closed-by", report.closedByName().isBlank() ? msg.plain("general.none") : report.closedByName());
        infoLine(sender, "general.verdict", report.verdict().isBlank()
            ? msg.plain("general.none")
            : msg.plain(NotificationService.verdictKey(report.verdict())));
        infoLine(sender, "general.close-note", report.closeNote().isBlank() ? msg.plain("general.none") : report.closeNote());
        // Queries the repository twice by the target's name, so the open and total counts cover
        // every stored report against that name, including this one.
        infoLine(sender, "general.target-history", msg.plain(
            "general.target-history-value",
            Map.of(
                "open",
                String.valueOf(plugin.repository().countOpenForTarget(report.targetName())),
                "total",
                String.valueOf(plugin.repository().countForTarget(report.targetName()))
            )
        ));
        infoLine(sender, "general.priority", msg.plain(NotificationService.priorityKey(report.priority())));
        infoLine(sender, "general.sla", slaText(report));
        infoLine(sender, "general.replies", replySummary(report));
        infoLine(sender, "general.detail", report.detail().isBlank() ? msg.plain("general.none") : report.detail());
        infoLine(sender, "general.notes", String.valueOf(report.notes().size()));
        // Shows yes plus the evidence short summary only when evidence is present, otherwise just
        // no. The full capture is printed by sendEvidence.
        infoLine(sender, "general.evidence", report.evidence().present()
            ? msg.plain("general.yes") + " (" + report.evidence().shortSummary() + ")"
            : msg.plain("general.no"));
    }

    /**
     * Reporter-facing version of sendInfo that uses the report.own-info-line template. It leaves
     * out the reporter name, target history, note count and evidence, and adds the most recent
     * reply when one exists.
     */
    public void sendOwnInfo(CommandSender sender, Report report) {
        if (sender == null || report == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component("report.own-info-header", Map.of("id", String.valueOf(report.id()))));
        ownInfoLine(sender, "general.target", report.targetName());
        ownInfoLine(sender, "general.category", plugin.categoryDisplay(report.category()));
        ownInfoLine(sender, "general.status", msg.plain(NotificationService.statusKey(report.status())));
        ownInfoLine(sender, "general.created", TimeText.absolute(report.createdAt(), msg));
        ownInfoLine(sender, "general.claimed-by", report.claimedByName().isBlank() ? msg.plain("general.none") : report.claimedByName());
        ownInfoLine(sender, "general.closed-by", report.closedByName().isBlank() ? msg.plain("general.none") : report.closedByName());
        ownInfoLine(sender, "general.verdict", report.verdict().isBlank()
            ? msg.plain("general.none")
            : msg.plain(NotificationService.verdictKey(report.verdict())));
        ownInfoLine(sender, "general.close-note", report.closeNote().isBlank() ? msg.plain("general.none") : report.closeNote());
        ownInfoLine(sender, "general.priority", msg.plain(NotificationService.priorityKey(report.priority())));
        ownInfoLine(sender, "general.sla", slaText(report));
        ownInfoLine(sender, "general.replies", replySummary(report));
        // Sends the last-reply line only when the optional holds a reply. A report with no replies
        // gets no line at all rather than a "none" line.
        report.lastReply().ifPresent(reply -> ownInfoLine(sender, "general.last-reply", msg.plain(
            "report.reply-line",
            Map.of(
                "author", reply.authorName(),
                "time", TimeText.absolute(reply.createdAt(), msg),
                "text", reply.text()
            )
        )));
        ownInfoLine(sender, "general.detail", report.detail().isBlank() ? msg.plain("general.none") : report.detail());
    }

    /**
     * Computes statistics afresh from every report in the repository on each call, then sends the
     * header, the totals, the status and verdict counts, the average handling time, and then the
     * per-category, top-target and top-staff lines.
     */
    public void sendStats(CommandSender sender) {
        if (sender == null) {
            return;
        }
        var msg = plugin.messages();
        ReportStats stats = ReportStats.compute(plugin.repository().all());
        sender.sendMessage(msg.component("admin.stats-header", Map.of()));
        sender.sendMessage(msg.component("admin.stats-total", Map.of("total", String.valueOf(stats.total()))));
        sender.sendMessage(msg.component("admin.stats-status", Map.of(
            "open", String.valueOf(stats.open()),
            "claimed", String.valueOf(stats.claimed()),
            "closed", String.valueOf(stats.closed())
        )));
        sender.sendMessage(msg.component("admin.stats-verdicts", Map.of(
            "resolved", String.valueOf(stats.resolved()),
            "rejected", String.valueOf(stats.rejected()),
            "duplicate", String.valueOf(stats.duplicate())
        )));
        sender.sendMessage(msg.component("admin.stats-avg", Map.of(
            "duration", TimeText.duration(stats.averageHandlingMillis(), msg)
        )));
        // Sends one line per category key, shown through categoryDisplay. The line order is the
        // iteration order of the map that ReportStats returns.
        for (Map.Entry<String, Integer> entry : stats.byCategory().entrySet()) {
            sender.sendMessage(msg.component("admin.stats-category", Map.of(
                "category", plugin.categoryDisplay(entry.getKey()),
                "count", String.valueOf(entry.getValue())
            )));
        }
        // The number of target and staff rows is limited by separate config values,
        // statsTopTargets and staffStatsTop.
        for (Map.Entry<String, Integer> entry : stats.topTargets(plugin.config().reports().statsTopTargets())) {
            sender.sendMessage(msg.component("admin.stats-top-target", Map.of(
                "target", entry.getKey(),
                "count", String.valueOf(entry.getValue())
            )));
        }
        for (Map.Entry<String, Integer> entry : stats.topStaff(plugin.config().reports().staffStatsTop())) {
            sender.sendMessage(msg.component("admin.stats-staff", Map.of(
                "staff", entry.getKey(),
                "count", String.valueOf(entry.getValue())
            )));
        }
    }

    /**
     * Header and line templates switch between the admin and report keys on staffView. The count
     * in the header is page.totalItems(), the size of the whole result, not the page. For example,
     * 23 replies shown on page 2 of 3 still reports 23.
     */
    public void sendReplies(CommandSender sender, Report report, Page<ReportReply> page, boolean staffView) {
        if (sender == null || report == null || page == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component(staffView ? "admin.replies-header" : "report.replies-header", Map.of(
            "id", String.valueOf(report.id()),
            "count", String.valueOf(page.totalItems())
        )));
        // An empty page sends the empty message and returns early, so no page footer is sent after
        // it.
        if (page.items().isEmpty()) {
            sender.sendMessage(msg.component(staffView ? "admin.replies-empty" : "report.replies-empty", Map.of()));
            return;
        }
        for (ReportReply reply : page.items()) {
            sender.sendMessage(msg.component(staffView ? "admin.reply-line" : "report.reply-line", Map.of(
                "author", reply.authorName(),
                "time", TimeText.absolute(reply.createdAt(), msg),
                "text", reply.text()
            )));
        }
        // The page indicator appears only when there is more than one page.
        if (page.totalPages() > 1) {
            sender.sendMessage(msg.component("general.page", Map.of(
                "page", String.valueOf(page.page()),
                "pages", String.valueOf(page.totalPages())
            )));
        }
    }

    /**
     * Staff list view. The header combines the filter label, which also accepts a null filter,
     * with the total item count. Each report becomes one list-line built from linePlaceholders.
     */
    public void sendList(CommandSender sender, Page<Report> page, ReportFilter filter) {
        if (sender == null || page == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component("admin.list-header", Map.of(
            "filter", filterLabel(filter),
            "count", String.valueOf(page.totalItems())
        )));
        if (page.items().isEmpty()) {
            sender.sendMessage(msg.component("gui.empty", Map.of()));
            return;
        }
        for (Report report : page.items()) {
            sender.sendMessage(msg.component("admin.list-line", linePlaceholders(report)));
        }
        // The footer's next value is capped at the last page. On page 1 of 3 it is 2, and on page
        // 3 of 3 it stays 3.
        if (page.totalPages() > 1) {
            sender.sendMessage(msg.component("admin.list-footer", Map.of(
                "page", String.valueOf(page.page()),
                "pages", String.valueOf(page.totalPages()),
                "next", String.valueOf(Math.min(page.totalPages(), page.page() + 1))
            )));
        }
    }

    /**
     * Reporter's own list. It uses the same row placeholders as sendList, but with the report.*
     * templates and the generic page footer, which has no next value.
     */
    public void sendOwnReports(CommandSender sender, Page<Report> page) {
        if (sender == null || page == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component("report.own-header", Map.of("count", String.valueOf(page.totalItems()))));
        if (page.items().isEmpty()) {
            sender.sendMessage(msg.component("report.own-empty", Map.of()));
            return;
        }
        for (Report report : page.items()) {
            sender.sendMessage(msg.component("report.own-line", linePlaceholders(report)));
        }
        if (page.totalPages() > 1) {
            sender.sendMessage(msg.component("general.page", Map.of(
                "page", String.valueOf(page.page()),
                "pages", String.valueOf(page.totalPages())
            )));
        }
    }

    /**
     * The page number is clamped to at least 1, and only for the header text: a page of 0 or less
     * shows as 1. Null and empty line lists are both treated as empty.
     */
    public void sendAudit(CommandSender sender, int page, List<String> lines) {
        if (sender == null) {
            return;
        }
        var msg = plugin.messages();
        sender.sendMessage(msg.component("admin.audit-header", Map.of("page", String.valueOf(Math.max(1, page)))));
        if (lines == null || lines.isEmpty()) {
            sender.sendMessage(msg.component("admin.audit-empty", Map.of()));
            return;
        }
        for (String line : lines) {
            // Lines that AuditEntry.fromLine cannot turn into an entry come back as null and are
            // skipped without a message. The output can therefore contain fewer lines than were
            // passed in.
            AuditEntry entry = AuditEntry.fromLine(line);
            if (entry == null) {
                continue;
            }
            sender.sendMessage(msg.component("admin.audit-line", Map.of(
                "time", TimeText.absolute(entry.timestamp(), msg),
                "actor", entry.actorName(),
                "action", entry.action(),
                "report", entry.reportId() <= 0L ? "-" : String.valueOf(entry.reportId()),
                "detail", entry.detail()
            )));
        }
    }

    /**
     * Prints a full evidence capture. The report is used only for the header id, and a null report
     * shows id 0. A null evidence sends only the not-captured line after the header.
     */
    public void sendEvidence(CommandSender sender, Report report, Evidence evidence) {
        if (sender == null) {
            return;
        }
        var msg = plugin.messages();
        long reportId = report == null ? 0L : report.id();
        sender.sendMessage(msg.component("evidence.header", Map.of("id", String.valueOf(reportId))));
        if (evidence == null) {
            sender.sendMessage(msg.component("evidence.not-captured", Map.of()));
            return;
        }
        sender.sendMessage(msg.component("evidence.target", Map.of(
            "target", evidence.targetName(),
            "online", msg.plain(evidence.targetOnline() ? "general.yes" : "general.no")
        )));
        // The offline notice is sent in addition to the target line, which already shows online as
        // no.
        if (!evidence.targetOnline()) {
            sender.sendMessage(msg.component("evidence.offline", Map.of()));
        }
        sender.sendMessage(msg.component("evidence.captured-at", Map.of("time", TimeText.absolute(evidence.capturedAt(), msg))));
        // The location line is skipped when the world name is blank. Coordinates go through
        // format, so they show one decimal.
        if (!evidence.world().isBlank()) {
            sender.sendMessage(msg.component("evidence.location", Map.of(
                "world", evidence.world(),
                "x", format(evidence.x()),
                "y", format(evidence.y()),
                "z", format(evidence.z())
            )));
        }
        if (!evidence.gameMode().isBlank()) {
            sender.sendMessage(msg.component("evidence.game-mode", Map.of("mode", evidence.gameMode())));
        }
        sender.sendMessage(msg.component("evidence.health", Map.of(
            "health", format(evidence.health()),
            "food", String.valueOf(evidence.foodLevel()),
            "level", String.valueOf(evidence.expLevel()),
            "ping", String.valueOf(evidence.ping())
        )));
        // The inventory line is always sent with its count. When the list is empty, the items
        // value is the localized empty text instead of an empty join.
        sender.sendMessage(msg.component("evidence.inventory", Map.of(
            "count", String.valueOf(evidence.inventory().size()),
            "items", evidence.inventory().isEmpty()
                ? msg.plain("evidence.inventory-empty")
                : String.join(", ", evidence.inventory())
        )));
        // Unlike inventory, armor gets no line at all when the list is empty.
        if (!evidence.armor().isEmpty()) {
            sender.sendMessage(msg.component("evidence.armor", Map.of("items", String.join(", ", evidence.armor()))));
        }
        sender.sendMessage(msg.component("evidence.chat", Map.of()));
        // Chat gets an explicit empty message under its heading. The block-break and movement
        // sections below print only their count, which is 0 when there are no samples.
        if (evidence.chat().isEmpty()) {
            sender.sendMessage(msg.component("evidence.chat-empty", Map.of()));
        } else {
            for (ChatSample sample : evidence.chat()) {
                sender.sendMessage(msg.component("evidence.chat-line", Map.of(
                    "time", TimeText.absolute(sample.createdAt(), msg),
                    "player", sample.playerName(),
                    "message", sample.message()
                )));
            }
        }
        sender.sendMessage(msg.component("evidence.block-break", Map.of("count", String.valueOf(evidence.blockBreaks().size()))));
        // Block-break coordinates are printed with String.valueOf as given. Movement coordinates
        // below go through format with one decimal.
        for (BreakSample sample : evidence.blockBreaks()) {
            sender.sendMessage(msg.component("evidence.block-break-line", Map.of(
                "time", TimeText.absolute(sample.createdAt(), msg),
                "world", sample.world(),
                "x", String.valueOf(sample.x()),
                "y", String.valueOf(sample.y()),
                "z", String.valueOf(sample.z()),
                "material", sample.material()
            )));
        }
        sender.sendMessage(msg.component("evidence.movement", Map.of("count", String.valueOf(evidence.movement().size()))));
        for (MoveSample sample : evidence.movement()) {
            sender.sendMessage(msg.component("evidence.movement-line", Map.of(
                "time", TimeText.absolute(sample.createdAt(), msg),
                "world", sample.world(),
                "x", format(sample.x()),
                "y", format(sample.y()),
                "z", format(sample.z()),
                "ground", msg.plain(sample.onGround() ? "general.yes" : "general.no")
            )));
        }
    }

    /**
     * Builds a one-line description of a filter, treating null as ReportFilter.all(). Parts are
     * joined with " · ". For example, one status, a category and OLDEST sort give "<status> ·
     * <category> · <oldest label>".
     */
    public String filterLabel(ReportFilter filter) {
        ReportFilter value = filter == null ? ReportFilter.all() : filter;
        var msg = plugin.messages();
        // Only the first status from the statuses collection is named, even when several are
        // selected. An empty set is shown as the "all" label.
        String status = value.statuses().isEmpty()
            ? msg.plain("status.all")
            : msg.plain(NotificationService.statusKey(value.statuses().iterator().next()));
        List<String> parts = new ArrayList<>();
        parts.add(status);
        if (!value.category().isEmpty()) {
            parts.add(plugin.categoryDisplay(value.category()));
        }
        // Any non-null claimedBy value adds the same "mine" label. The claimer's name is not
        // shown.
        if (value.claimedBy() != null) {
            parts.add(msg.plain("gui.filter-mine-label"));
        }
        if (!value.query().isEmpty()) {
            parts.add(msg.plain("gui.filter-query-label", Map.of("query", value.query())));
        }
        // Only the OLDEST and PRIORITY sort orders add a label. Any other order adds nothing.
        if (value.sort() == ReportFilter.SortOrder.OLDEST) {
            parts.add(msg.plain("gui.filter-sort-oldest"));
        } else if (value.sort() == ReportFilter.SortOrder.PRIORITY) {
            parts.add(msg.plain("gui.filter-sort-priority"));
        }
        // As with status, only the first priority in the collection is shown.
        if (!value.priorities().isEmpty()) {
            parts.add(msg.plain(NotificationService.priorityKey(value.priorities().iterator().next())));
        }
        if (value.overdueOnly()) {
            parts.add(msg.plain("gui.filter-overdue-label"));
        }
        return String.join(" · ", parts);
    }

    /**
     * Returns components instead of sending them: target and online state, capture time, and the
     * location when the world is not blank. A null evidence yields a one-element list holding the
     * not-captured line, never an empty list.
     */
    public List<Component> evidenceSummary(Evidence evidence) {
        var msg = plugin.messages();
        List<Component> lines = new ArrayList<>();
        if (evidence == null) {
            lines.add(msg.component("evidence.not-captured", Map.of()));
            return lines;
        }
        lines.add(msg.component("evidence.target", Map.of(
            "target", evidence.targetName(),
            "online", msg.plain(evidence.targetOnline() ? "general.yes" : "general.no")
        )));
        lines.add(msg.component("evidence.captured-at", Map.of("time", TimeText.absolute(evidence.capturedAt(), msg))));
        if (!evidence.world().isBlank()) {
            lines.add(msg.component("evidence.location", Map.of(
                "world", evidence.world(),
                "x", format(evidence.x()),
                "y", format(evidence.y()),
                "z", format(evidence.z())
            )));
        }
        return lines;
    }

    /**
     * Sends one "label: value" row with the admin.info-line template. A null value is replaced
     * with an empty string. The map is a LinkedHashMap so that the "key" and "value" entries keep
     * their insertion order.
     */
    private void infoLine(CommandSender sender, String labelKey, String value) {
        var msg = plugin.messages();
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("key", msg.plain(labelKey));
        placeholders.put("value", value == null ? "" : value);
        sender.sendMessage(msg.component("admin.info-line", placeholders));
    }

    /**
     * Same as infoLine, but uses the reporter-facing report.own-info-line template.
     */
    private void ownInfoLine(CommandSender sender, String labelKey, String value) {
        var msg = plugin.messages();
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("key", msg.plain(labelKey));
        placeholders.put("value", value == null ? "" : value);
        sender.sendMessage(msg.component("report.own-info-line", placeholders));
    }

    /**
     * Placeholders shared by the staff and own list rows. The overdue flag is taken from
     * report.isOverdue at the current time and, unlike slaText, does not check isTerminal first.
     */
    private Map<String, String> linePlaceholders(Report report) {
        var msg = plugin.messages();
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("id", String.valueOf(report.id()));
        placeholders.put("status", msg.plain(NotificationService.statusKey(report.status())));
        placeholders.put("target", report.targetName());
        placeholders.put("reporter", report.reporterName());
        placeholders.put("category", plugin.categoryDisplay(report.category()));
        placeholders.put("created", TimeText.absolute(report.createdAt(), msg));
        placeholders.put("priority", msg.plain(NotificationService.priorityKey(report.priority())));
        placeholders.put("sla", slaText(report));
        placeholders.put("overdue", msg.plain(report.isOverdue(System.currentTimeMillis()) ? "general.yes" : "general.no"));
        placeholders.put("replies", String.valueOf(report.replies().size()));
        return placeholders;
    }

    /**
     * A slaDueAt of zero or less means no deadline and yields the sla-none text. Otherwise it
     * returns the absolute due time, wrapped in the overdue template only when the report is not
     * terminal and isOverdue is true now. A closed report past its deadline therefore shows just
     * the plain time.
     */
    private String slaText(Report report) {
        var msg = plugin.messages();
        if (report.slaDueAt() <= 0L) {
            return msg.plain("general.sla-none");
        }
        String due = TimeText.absolute(report.slaDueAt(), msg);
        if (!report.isTerminal() && report.isOverdue(System.currentTimeMillis())) {
            return msg.plain("general.sla-overdue", Map.of("time", due));
        }
        return due;
    }

    /**
     * Formats the total reply count together with report.unreadReplies() into the
     * general.replies-value template.
     */
    private String replySummary(Report report) {
        return plugin.messages().plain(
            "general.replies-value",
            Map.of(
                "total", String.valueOf(report.replies().size()),
                "unread", String.valueOf(report.unreadReplies())
            )
        );
    }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot, whatever the server locale. For
     * example, 12.345 becomes "12.3" and -3.0 becomes "-3.0".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
