/*
 * Renders reports as CSV text: a fixed header row, then one line per report in the collection's
 * iteration order. Every value goes through append(), which turns line breaks into spaces,
 * prefixes formula-like text and quotes values when needed. A null collection produces only the
 * header.
 */
package com.valrevo.storage;

import com.valrevo.core.Report;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;

/** Spreadsheet-friendly report export using a stable header and escaped fields. */
public final class CsvExporter {
    /**
     * Uses the system default zone, so timestamps match the server's local clock.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private CsvExporter() { }

    public static String toCsv(Collection<Report> reports) {
        StringBuilder builder = new StringBuilder(256);
        // The column order must match the append calls below. The notes column holds the number of
        // notes, not their text.
        builder.append("id,created_at,status,category,target,reporter,claimed_by,closed_by,verdict,detail,notes").append('\n');
        if (reports == null) return builder.toString();
        for (Report report : List.copyOf(reports)) {
            append(builder, report.id());
            builder.append(',');
            append(builder, TIME.format(Instant.ofEpochMilli(report.createdAt())));
            builder.append(',');
            append(builder, report.status().name());
            builder.append(',');
            append(builder, report.category());
            builder.append(',');
            append(builder, report.targetName());
            builder.append(',');
            append(builder, report.reporterName());
            builder.append(',');
            append(builder, report.claimedByName());
            builder.append(',');
            append(builder, report.closedByName());
            builder.append(',');
            append(builder, report.verdict());
            builder.append(',');
            append(builder, report.detail());
            builder.append(',');
            append(builder, report.notes().size());
            builder.append('\n');
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // Turning line breaks into spaces keeps each report on a single row.
        text = text.replace('\r', ' ').replace('\n', ' ');
        // Neutralise spreadsheet formulas in exported text.
        if (!text.isEmpty() && "=+-@\t".indexOf(text.charAt(0)) >= 0) text = "'" + text;
        // A value containing a comma, double quote or semicolon is wrapped in quotes with inner
        // quotes doubled: a"b,c is written as "a""b,c".
        boolean quote = text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf(';') >= 0;
        if (quote) builder.append('"');
        builder.append(text.replace("\"", "\"\""));
        if (quote) builder.append('"');
    }
}
