/*
 * Lists the staff verdicts, each tied to the ReportStatus it sets when a report is closed.
 * messageKey builds a message lookup key from the constant name, and parse turns free-form input,
 * including short aliases and Chinese words, into a constant, or returns null.
 */
package com.valrevo.core;

import java.util.Locale;

/**
 * 终态 verdict 枚举，staff 结案时可直接映射到 {@link ReportStatus}。
 */
public enum Verdict {
    RESOLVED(ReportStatus.RESOLVED),
    REJECTED(ReportStatus.REJECTED),
    DUPLICATE(ReportStatus.DUPLICATE),
    /**
     * INSUFFICIENT sets the same REJECTED status as REJECTED, so the stored status alone cannot
     * tell the two apart.
     */
    INSUFFICIENT(ReportStatus.REJECTED),
    AUTO_CLOSED(ReportStatus.AUTO_CLOSED);

    private final ReportStatus status;

    Verdict(ReportStatus status) {
        this.status = status;
    }

    public ReportStatus status() {
        return status;
    }

    /** 消息 key：`verdict.<小写名，下划线换成连字符>`。 */
    public String messageKey() {
        // AUTO_CLOSED gives verdict.auto-closed.
        return "verdict." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** 不区分大小写地从自由格式输入解析；无法识别的输入返回 null。 */
    public static Verdict parse(String value) {
        if (value == null) {
            return null;
        }
        // Input is trimmed, uppercased and has its hyphens turned into underscores, so "
        // auto-closed " matches AUTO_CLOSED. The Chinese aliases pass through the uppercasing
        // unchanged.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "RESOLVED", "RESOLVE", "ACCEPT", "ACCEPTED", "TRUE", "成立" -> RESOLVED;
            case "REJECTED", "REJECT", "FALSE", "不成立" -> REJECTED;
            case "DUPLICATE", "DUP", "重复" -> DUPLICATE;
            case "INSUFFICIENT", "EVIDENCE_INSUFFICIENT", "证据不足" -> INSUFFICIENT;
            case "AUTO_CLOSED", "AUTOCLOSED", "自动关闭" -> AUTO_CLOSED;
            default -> null;
        };
    }
}
