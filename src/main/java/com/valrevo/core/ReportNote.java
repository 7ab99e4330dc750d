/*
 * An immutable note in which a null author id becomes a UUID built from two zero longs, and a null
 * name or text becomes an empty string.
 */
package com.valrevo.core;

import java.util.UUID;

/** 举报上的一条简短备注。 */
public record ReportNote(UUID authorId, String authorName, long createdAt, String text) {

    public ReportNote {
        authorId = authorId == null ? new UUID(0L, 0L) : authorId;
        authorName = authorName == null ? "" : authorName;
        text = text == null ? "" : text;
    }
}
