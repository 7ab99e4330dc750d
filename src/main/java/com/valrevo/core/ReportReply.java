/*
 * An immutable reply in which null author fields become defaults, the text is trimmed (null
 * becomes empty), and a negative createdAt is clamped to zero.
 */
package com.valrevo.core;

import java.util.UUID;

/**
 * 某个举报下 reporter 与 staff 之间共享的回复线程中的一条消息。Reply 是不可变快照。
 */
public record ReportReply(UUID authorId, String authorName, boolean staff, String text, long createdAt) {
    public ReportReply {
        authorId = authorId == null ? new UUID(0L, 0L) : authorId;
        authorName = authorName == null ? "" : authorName;
        text = text == null ? "" : text.trim();
        createdAt = Math.max(0L, createdAt);
    }
}
