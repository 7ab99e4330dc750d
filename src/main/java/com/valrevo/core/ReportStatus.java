package com.valrevo.core;

import java.util.Locale;

/**
 * 举报的生命周期状态。声明顺序即 ReportFilter.cycleStatus 的循环顺序。
 */
public enum ReportStatus {
    OPEN,
    CLAIMED,
    RESOLVED,
    REJECTED,
    DUPLICATE,
    AUTO_CLOSED;

    /** A claimed report is still open; only the four closing states end it. */
    public boolean isOpen() {
        return this == OPEN || this == CLAIMED;
    }

    public boolean isTerminal() {
        return !isOpen();
    }

    /** 不区分大小写地解析状态名；null 或无法识别的输入返回 fallback。 */
    public static ReportStatus parse(String value, ReportStatus fallback) {
        if (value == null) {
            return fallback;
        }
        // Hyphens turn into underscores, so the tab-completed "auto-closed" is accepted.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (ReportStatus status : values()) {
            if (status.name().equals(normalized)) {
                return status;
            }
        }
        return fallback;
    }
}
