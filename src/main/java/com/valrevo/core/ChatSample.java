/*
 * Holds one chat line with its time and sender, turning a null name or message into an empty
 * string.
 */
package com.valrevo.core;

/**
 * 一条聊天采样。{@code playerName} 用于按发言人过滤。
 */
public record ChatSample(long createdAt, String playerName, String message) {
    public ChatSample {
        playerName = playerName == null ? "" : playerName;
        message = message == null ? "" : message;
    }
}
