package com.valrevo.core;

import java.util.UUID;

/**
 * 审计日志中的一条记录，每条在日志文件中占一行。
 *
 * <p>A line holds six tab-separated fields: timestamp, actor id, actor name, action, report id
 * and detail. Backslash, tab, carriage return and line feed inside the three text fields are
 * written as {@code \\}, {@code \t}, {@code \r} and {@code \n}, so a field never contains a raw
 * separator or line break.
 */
public record AuditEntry(long timestamp, UUID actorId, String actorName, String action, long reportId,
                         String detail) {

    /**
     * Replaces nulls so readers can put the fields straight into a Map.of. A missing actor id
     * becomes the all-zero UUID that console actions use.
     */
    public AuditEntry {
        actorId = actorId == null ? new UUID(0L, 0L) : actorId;
        actorName = actorName == null ? "" : actorName;
        action = action == null ? "" : action;
        detail = detail == null ? "" : detail;
    }

    /** One log line, without a line terminator. */
    public String toLine() {
        return timestamp + "\t" + actorId + "\t" + escape(actorName) + "\t" + escape(action) + "\t"
                + reportId + "\t" + escape(detail);
    }

    /** Reads a line written by {@link #toLine()}; null for a null or malformed line. */
    public static AuditEntry fromLine(String line) {
        if (line == null) {
            return null;
        }
        // Text fields never hold a raw tab, so every tab is a separator.
        String[] fields = line.split("\t", -1);
        if (fields.length != 6) {
            return null;
        }
        try {
            return new AuditEntry(Long.parseLong(fields[0]), UUID.fromString(fields[1]), unescape(fields[2]),
                    unescape(fields[3]), Long.parseLong(fields[4]), unescape(fields[5]));
        } catch (IllegalArgumentException exception) {
            // Bad numbers, bad UUIDs and bad escapes all mean an unreadable line.
            return null;
        }
    }

    private static String escape(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\' -> builder.append("\\\\");
                case '\t' -> builder.append("\\t");
                case '\r' -> builder.append("\\r");
                case '\n' -> builder.append("\\n");
                default -> builder.append(character);
            }
        }
        return builder.toString();
    }

    private static String unescape(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character != '\\') {
                builder.append(character);
                continue;
            }
            if (++index >= value.length()) {
                throw new IllegalArgumentException("dangling escape");
            }
            builder.append(switch (value.charAt(index)) {
                case '\\' -> '\\';
                case 't' -> '\t';
                case 'r' -> '\r';
                case 'n' -> '\n';
                default -> throw new IllegalArgumentException("unknown escape");
            });
        }
        return builder.toString();
    }
}
