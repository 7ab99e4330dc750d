/*
 * Holds one chat line picked as report evidence. Null names and messages become empty strings, and
 * `of` converts a `ChatSample`, returning an empty zero-time entry when the sample is null.
 */
package com.valrevo.core;

/**
 * One chat message explicitly selected by the reporter while filing evidence.
 */
public record ReportChatSelection(long createdAt, String playerName, String message) {

    public ReportChatSelection {
        playerName = playerName == null ? "" : playerName;
        message = message == null ? "" : message;
    }

    public static ReportChatSelection of(ChatSample sample) {
        if (sample == null) {
            return new ReportChatSelection(0L, "", "");
        }
        return new ReportChatSelection(sample.createdAt(), sample.playerName(), sample.message());
    }
}
