/*
 * Keeps reports in memory, in a concurrent map keyed by id, and owns the counter that issues new
 * ids. seed loads stored reports, lifts the counter above the highest loaded id and sets the ready
 * flag, which ReportSubmissionService checks before it accepts non-system submissions. Every query
 * scans the map and returns a new list, so callers may sort or change what they get back without
 * touching the store. Sorting for all and filter comes from ReportFilter comparators; the
 * remaining queries do their own matching.
 */
package com.valrevo.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 线程安全的内存仓库。报告数据只保存在进程内存中。
 */
public final class ReportRepository {

    private final ConcurrentHashMap<Long, Report> reports = new ConcurrentHashMap<>();
    /**
     * Holds the next id to hand out, starting at 1. seed can only raise it.
     */
    private final AtomicLong nextId = new AtomicLong(1L);
    /**
     * volatile so that other threads see ready as true once seed has set it.
     */
    private volatile boolean ready;

    /** 把已加载的报告注入仓库。无论有无数据，都会把 ready 标记为 true。 */
    public void seed(Collection<Report> loaded) {
        long maxId = 0L;
        if (loaded != null) {
            for (Report report : loaded) {
                if (report == null) {
                    continue;
                }
                // putIfAbsent keeps any report already stored under the same id. If the loaded
                // collection holds the same id twice, the first one wins.
                reports.putIfAbsent(report.id(), report);
                maxId = Math.max(maxId, report.id());
            }
        }
        long max = maxId;
        // The counter is only ever raised. With a highest loaded id of 41 and a counter of 5 it
        // becomes 42; a counter of 50 stays at 50. The local max exists because the lambda needs
        // an effectively final value.
        nextId.updateAndGet(current -> Math.max(current, max + 1L));
        ready = true;
    }

    /** seed 完成后为 true；空库也返回 true。 */
    public boolean isReady() {
        return ready;
    }

    /** 下一个自增举报 id。 */
    public long nextId() {
        // Returns the current value and then increments it in one atomic step, so concurrent
        // callers each get a different id.
        return nextId.getAndUpdate(current -> current + 1L);
    }

    /** 新增举报，或替换同 id 的现有举报。 */
    public void put(Report report) {
        if (report != null) {
            reports.put(report.id(), report);
        }
    }

    /** 新增举报；如果 id 已存在，语义上等同于替换。 */
    public void add(Report report) {
        put(report);
    }

    public Optional<Report> get(long id) {
        return Optional.ofNullable(reports.get(id));
    }

    public boolean remove(long id) {
        return reports.remove(id) != null;
    }

    /** 按 id 判断举报是否存在。 */
    public boolean contains(long id) {
        return reports.containsKey(id);
    }

    public int size() {
        return reports.size();
    }

    /** 所有举报（任意状态），按最新优先返回。 */
    public List<Report> all() {
        // The values are copied before sorting, and the list is ordered newest first (createdAt,
        // then id) through the default filter's comparator.
        List<Report> snapshot = new ArrayList<>(reports.values());
        snapshot.sort(ReportFilter.all().comparator());
        return snapshot;
    }

    /** 按筛选标准匹配的快照（包含非活跃）。 */
    public List<Report> filter(ReportFilter filter) {
        // A null filter matches every report. Matching and sorting both use the same effective
        // filter.
        ReportFilter effective = filter == null ? ReportFilter.all() : filter;
        List<Report> matches = new ArrayList<>();
        for (Report report : reports.values()) {
            if (effective.matches(report)) {
                matches.add(report);
            }
        }
        matches.sort(effective.comparator());
        return matches;
    }

    /** 匹配筛选条件的分页视图。 */
    public Page<Report> page(ReportFilter filter, int page, int pageSize) {
        // Filters and sorts the whole store first, then passes the full list to Page.of.
        return Page.of(filter(filter), page, pageSize);
    }

    /** {@code reporterId} 提交过的全部举报，最新优先（我的举报）。 */
    public List<Report> byReporter(UUID reporterId) {
        List<Report> matches = new ArrayList<>();
        if (reporterId != null) {
            for (Report report : reports.values()) {
                if (reporterId.equals(report.reporterId())) {
                    matches.add(report);
                }
            }
        }
        // Sorts by createdAt alone, with no id tiebreak, so reports created in the same
        // millisecond have no fixed order.
        matches.sort(Comparator.comparingLong(Report::createdAt).reversed());
        return matches;
    }

    /**
     * 是否存在与 {@code reporterId} + {@code targetName} 重复的打开状态举报，
     * 且提交时间不早于 {@code since}。用于去重检查。
     */
    public Optional<Report> findOpenDuplicate(UUID reporterId, String targetName, long since) {
        // A null reporter or target name never counts as a duplicate. Otherwise the first open
        // report found for that reporter and target (compared case-insensitively) at or after
        // since is returned, in map iteration order.
        if (reporterId == null || targetName == null) {
            return Optional.empty();
        }
        for (Report report : reports.values()) {
            if (!report.isOpen()) {
                continue;
            }
            if (reporterId.equals(report.reporterId())
                    && report.targetName().equalsIgnoreCase(targetName)
                    && report.createdAt() >= since) {
                return Optional.of(report);
            }
        }
        return Optional.empty();
    }

    /** 玩家名字对应的打开状态举报数。 */
    public int countOpenForTarget(String targetName) {
        if (targetName == null) {
            return 0;
        }
        int count = 0;
        for (Report report : reports.values()) {
            if (report.isOpen() && report.targetName().equalsIgnoreCase(targetName)) {
                count++;
            }
        }
        return count;
    }

    /** 玩家名字对应的全部举报数（任意状态）。 */
    public int countForTarget(String targetName) {
        if (targetName == null) {
            return 0;
        }
        int count = 0;
        for (Report report : reports.values()) {
            if (report.targetName().equalsIgnoreCase(targetName)) {
                count++;
            }
        }
        return count;
    }

    /** 仍处于打开状态的举报（活跃队列），不排序。 */
    public List<Report> openReports() {
        // The list is left in map iteration order; callers that need an order must sort it
        // themselves.
        List<Report> matches = new ArrayList<>();
        for (Report report : reports.values()) {
            if (report.isOpen()) {
                matches.add(report);
            }
        }
        return matches;
    }
}
