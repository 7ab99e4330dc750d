/*
 * Holds an immutable set of optional report criteria and applies them in two ways: matches(Report)
 * decides whether one report passes, and comparator() decides the order of the reports that pass.
 * The compact constructor normalizes every input, so an empty set, an empty string or a null
 * claimedBy switches that criterion off. Each with or cycle method returns a new filter and leaves
 * the current one unchanged. ReportRepository.filter and all() use matches and comparator together
 * to build their sorted snapshots.
 */
package com.valrevo.core;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 多条件报告筛选。空条件视为“不过滤”。
 *
 * @param statuses 允许的状态集合（空集合总是视作不过滤）
 * @param category 分类大小写不敏感匹配（空字符串总是视作不过滤）
 * @param query    关键字搜索，匹配目标 / 举报人 / 分类 / 详情等字段（空字符串总是视作不过滤）
 * @param claimedBy 处理人过滤（null 不过滤）
 * @param sort     排序方式
 */
public record ReportFilter(Set<ReportStatus> statuses,
                           String category,
                           String query,
                           UUID claimedBy,
                           SortOrder sort,
                           Set<ReportPriority> priorities,
                           boolean overdueOnly) {

    public enum SortOrder { NEWEST, OLDEST, PRIORITY }

    /**
     * A null set becomes an empty immutable copy. Category and query are trimmed and lowercased
     * with Locale.ROOT, so contains() only has to lowercase the report's field before a substring
     * check. A null sort falls back to NEWEST. claimedBy is kept as given, because null already
     * means no filter.
     */
    public ReportFilter {
        statuses = statuses == null ? Set.of() : Set.copyOf(statuses);
        category = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        sort = sort == null ? SortOrder.NEWEST : sort;
        priorities = priorities == null ? Set.of() : Set.copyOf(priorities);
    }

    /**
     * The five-argument form turns off the priority filter and the overdue-only flag.
     */
    public ReportFilter(Set<ReportStatus> statuses, String category, String query, UUID claimedBy, SortOrder sort) {
        this(statuses, category, query, claimedBy, sort, Set.of(), false);
    }

    public static ReportFilter all() {
        return new ReportFilter(Set.of(), "", "", null, SortOrder.NEWEST);
    }

    public static ReportFilter ofStatus(ReportStatus status) {
        return all().withStatus(status);
    }

    /**
     * Passing null clears the status filter; any other value replaces the set with just that one
     * status.
     */
    public ReportFilter withStatus(ReportStatus status) {
        return status == null
                ? new ReportFilter(Set.of(), category, query, claimedBy, sort, priorities, overdueOnly)
                : new ReportFilter(Set.of(status), category, query, claimedBy, sort, priorities, overdueOnly);
    }

    /** 在单一状态之间循环切换，并在末尾回到不过滤。 */
    public ReportFilter cycleStatus() {
        // An empty set starts the cycle at the first constant. Otherwise the next constant after
        // the current status's ordinal is chosen, and the cycle goes back to no filter after the
        // last one. With three constants A, B and C the steps are: empty, A, B, C, empty.
        ReportStatus[] values = ReportStatus.values();
        if (statuses.isEmpty()) {
            return withStatus(values[0]);
        }
        ReportStatus current = statuses.iterator().next();
        int next = current.ordinal() + 1;
        if (next >= values.length) {
            return withStatus(null);
        }
        return withStatus(values[next]);
    }

    public ReportFilter withCategory(String newCategory) {
        return new ReportFilter(statuses, newCategory, query, claimedBy, sort, priorities, overdueOnly);
    }

    public ReportFilter withQuery(String newQuery) {
        return new ReportFilter(statuses, category, newQuery, claimedBy, sort, priorities, overdueOnly);
    }

    public ReportFilter withClaimedBy(UUID staffId) {
        return new ReportFilter(statuses, category, query, staffId, sort, priorities, overdueOnly);
    }

    public ReportFilter withSort(SortOrder newSort) {
        return new ReportFilter(statuses, category, query, claimedBy, newSort, priorities, overdueOnly);
    }

    public ReportFilter withPriority(ReportPriority priority) {
        return new ReportFilter(statuses, category, query, claimedBy, sort,
                priority == null ? Set.of() : Set.of(priority), overdueOnly);
    }

    public ReportFilter withOverdueOnly(boolean overdue) {
        return new ReportFilter(statuses, category, query, claimedBy, sort, priorities, overdue);
    }

    /** 在单一优先级之间循环切换，并在末尾回到不过滤。 */
    public ReportFilter cyclePriority() {
        // Works like cycleStatus but over ReportPriority: first constant, then each next ordinal,
        // then back to empty after the last one.
        ReportPriority[] values = ReportPriority.values();
        if (priorities.isEmpty()) {
            return withPriority(values[0]);
        }
        ReportPriority current = priorities.iterator().next();
        int next = current.ordinal() + 1;
        if (next >= values.length) {
            return withPriority(null);
        }
        return withPriority(values[next]);
    }

    /**
     * Cheap exact-match criteria are checked first, and the method returns false at the first one
     * that fails. The substring search over many fields is left for last.
     */
    public boolean matches(Report report) {
        if (!statuses.isEmpty() && !statuses.contains(report.status())) {
            return false;
        }
        // The stored category is already lowercase; equalsIgnoreCase lets a report's category
        // match in any casing.
        if (!category.isEmpty() && !category.equalsIgnoreCase(report.category())) {
            return false;
        }
        if (claimedBy != null && !claimedBy.equals(report.claimedBy())) {
            return false;
        }
        if (!priorities.isEmpty() && !priorities.contains(report.priority())) {
            return false;
        }
        // The overdue check reads the wall clock on every call, so the same report can start
        // matching later without any change to the filter.
        if (overdueOnly && !report.isOverdue(System.currentTimeMillis())) {
            return false;
        }
        // An empty query puts no limit on the text fields, so a report that passed the checks
        // above is accepted.
        if (query.isEmpty()) {
            return true;
        }
        // 关键字搜索会覆盖更多字段（处理人 / 结案人），
        // 可按任意可见名字、verdict 或优先级 id 定位举报；按数字 id 搜索也能命中。
        return contains(report.targetName())
                || contains(report.reporterName())
                || contains(report.category())
                || contains(report.detail())
                || contains(report.claimedByName())
                || contains(report.closedByName())
                || contains(report.verdict())
                || contains(report.priority().id())
                || contains(String.valueOf(report.id()))
                || contains("#" + report.id());
    }

    /**
     * A null field never matches. The query needs no lowercasing here because the constructor
     * already did it.
     */
    private boolean contains(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /** 该筛选对应的比较器。 */
    public Comparator<Report> comparator() {
        // Ties on createdAt are broken by id, so reports created in the same millisecond still
        // sort in a fixed order.
        Comparator<Report> byCreated = Comparator.comparingLong(Report::createdAt);
        Comparator<Report> byId = Comparator.comparingLong(Report::id);
        Comparator<Report> byTime = byCreated.thenComparing(byId);
        return switch (sort) {
            case NEWEST -> byTime.reversed();
            case OLDEST -> byTime;
            // PRIORITY puts the highest weight first. Reports with equal weight then sort newest
            // first, using the same createdAt and id tiebreak that NEWEST uses.
            case PRIORITY -> Comparator.comparingInt((Report r) -> r.priority().weight()).reversed()
                    .thenComparing(byTime.reversed());
        };
    }
}
