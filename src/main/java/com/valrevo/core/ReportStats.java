/*
 * Computes an immutable summary of a collection of reports in one pass. compute counts reports per
 * status, averages the handling time of closed reports, and tallies reports per category, per
 * target and per closing staff name. sortByCount then reorders each tally by descending count,
 * with the name as tiebreak, into an insertion-ordered map. Because the constructor keeps that
 * order, topTargets and topStaff only take the first entries of those maps.
 */
package com.valrevo.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 只读快照，汇总举报存档：各状态计数、平均办理时长，以及被举报玩家、
 * 结案人员和分类的排行榜。通常由 {@link #compute(Collection)} 构建，是纯粹的数据投影。
 */
public record ReportStats(
        int total,
        int open,
        int claimed,
        int resolved,
        int rejected,
        int duplicate,
        int autoClosed,
        long averageHandlingMillis,
        Map<String, Integer> byCategory,
        Map<String, Integer> byTarget,
        Map<String, Integer> byStaff
) {

    /**
     * Copying into a LinkedHashMap keeps the caller's entry order, which the top lists depend on,
     * and the unmodifiable wrapper stops later edits.
     */
    public ReportStats {
        byCategory = byCategory == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(byCategory));
        byTarget = byTarget == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(byTarget));
        byStaff = byStaff == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(byStaff));
    }

    /**
     * The ten-argument form leaves the staff ranking empty.
     */
    public ReportStats(int total, int open, int claimed, int resolved, int rejected, int duplicate,
            int autoClosed, long averageHandlingMillis, Map<String, Integer> byCategory,
            Map<String, Integer> byTarget) {
        this(total, open, claimed, resolved, rejected, duplicate, autoClosed,
                averageHandlingMillis, byCategory, byTarget, Map.of());
    }

    /** 遍历 {@code reports} 并计算汇总统计。 */
    public static ReportStats compute(Collection<Report> reports) {
        int open = 0, claimed = 0, resolved = 0, rejected = 0, duplicate = 0, autoClosed = 0;
        long handledTotal = 0L;
        int handledCount = 0;
        Map<String, Integer> categories = new LinkedHashMap<>();
        Map<String, Integer> targets = new LinkedHashMap<>();
        Map<String, Integer> staff = new LinkedHashMap<>();

        if (reports != null) {
            for (Report report : reports) {
                if (report == null) {
                    continue;
                }
                // Any status not listed falls to the empty default and is counted nowhere,
                // including total.
                switch (report.status()) {
                    case OPEN -> open++;
                    case CLAIMED -> claimed++;
                    case RESOLVED -> resolved++;
                    case REJECTED -> rejected++;
                    case DUPLICATE -> duplicate++;
                    case AUTO_CLOSED -> autoClosed++;
                    default -> {
                    }
                }
                // Only terminal reports with a positive closedAt that is not before createdAt add
                // to the average. A report created at 1,000 and closed at 61,000 adds 60,000 ms.
                if (report.status().isTerminal() && report.closedAt() > 0L && report.closedAt() >= report.createdAt()) {
                    handledTotal += report.closedAt() - report.createdAt();
                    handledCount++;
                }
                categories.merge(report.category(), 1, Integer::sum);
                // Null or blank target names are skipped, so they never show up in the target
                // ranking.
                if (report.targetName() != null && !report.targetName().isBlank()) {
                    targets.merge(report.targetName(), 1, Integer::sum);
                }
                // 只统计有结案人名字的终态举报。
                if (report.status().isTerminal()
                        && report.closedByName() != null
                        && !report.closedByName().isBlank()) {
                    staff.merge(report.closedByName(), 1, Integer::sum);
                }
            }
        }

        Map<String, Integer> sortedCategories = sortByCount(categories);
        Map<String, Integer> sortedTargets = sortByCount(targets);
        Map<String, Integer> sortedStaff = sortByCount(staff);
        // Integer division truncates; the average is 0 when no report qualified.
        long average = handledCount == 0 ? 0L : handledTotal / handledCount;
        // total is the sum of the six status counters, not the number of reports passed in, so
        // skipped nulls and unlisted statuses are left out.
        int total = open + claimed + resolved + rejected + duplicate + autoClosed;

        return new ReportStats(total, open, claimed, resolved, rejected, duplicate, autoClosed,
                average, sortedCategories, sortedTargets, sortedStaff);
    }

    /** 已结案 (resolved + rejected + duplicate + autoClosed). */
    public int closed() {
        return resolved + rejected + duplicate + autoClosed;
    }

    /** 受举报数量最多的前 {@code limit} 个目标，最高优先。 */
    public List<Map.Entry<String, Integer>> topTargets(int limit) {
        // A negative limit is clamped to zero and gives an empty list. The order comes from
        // sortByCount.
        return byTarget.entrySet().stream().limit(Math.max(0, limit)).toList();
    }

    /** 完成结案数量最多的前 {@code limit} 个结案人员，最高优先。 */
    public List<Map.Entry<String, Integer>> topStaff(int limit) {
        return byStaff.entrySet().stream().limit(Math.max(0, limit)).toList();
    }

    /** 未保存任何举报的空快照。 */
    public static ReportStats empty() {
        return new ReportStats(0, 0, 0, 0, 0, 0, 0, 0L, Map.of(), Map.of());
    }

    /**
     * Sorts by count, highest first, and then by name. {b=2, a=2, c=5} becomes c=5, a=2, b=2. The
     * HashMap::putAll combiner only runs if the stream is parallel.
     */
    private static Map<String, Integer> sortByCount(Map<String, Integer> source) {
        return source.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }
}
