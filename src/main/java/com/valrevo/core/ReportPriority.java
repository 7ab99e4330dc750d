package com.valrevo.core;

import java.util.Locale;

/**
 * 举报优先级，从低到高声明。声明顺序即 ReportFilter.cyclePriority 的循环顺序。
 */
public enum ReportPriority {
    LOW(1),
    NORMAL(2),
    HIGH(3),
    URGENT(4);

    private final int weight;

    ReportPriority(int weight) {
        this.weight = weight;
    }

    /** The lower-case name, as written in config.yml and compared as text by the config editor. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Rises from LOW to URGENT; a heavier priority sorts first and wins escalation. */
    public int weight() {
        return weight;
    }

    /** 不区分大小写地解析优先级名；null 或无法识别的输入返回 fallback。 */
    public static ReportPriority parse(String value, ReportPriority fallback) {
        if (value == null) {
            return fallback;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (ReportPriority priority : values()) {
            if (priority.name().equals(normalized)) {
                return priority;
            }
        }
        return fallback;
    }
}
