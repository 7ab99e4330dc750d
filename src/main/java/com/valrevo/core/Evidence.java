/*
 * Carries the full evidence snapshot for one report: the target's state, position and inventory,
 * plus the chat, block-break and movement samples. The constructor turns null strings into empty
 * ones and null lists into empty immutable lists.
 */
package com.valrevo.core;

import java.util.List;
import java.util.UUID;

/** 证据快照数据模型。 */
public record Evidence(
    int schema, long reportId, long capturedAt, UUID targetId, String targetName,
    boolean targetOnline, String world, double x, double y, double z, float yaw, float pitch,
    String gameMode, double health, int foodLevel, int expLevel, int ping,
    List<String> inventory, List<String> armor, List<ChatSample> chat,
    List<BreakSample> blockBreaks, List<MoveSample> movement, String server
) {
    public Evidence {
        targetName = targetName == null ? "" : targetName;
        world = world == null ? "" : world;
        gameMode = gameMode == null ? "" : gameMode;
        // List.copyOf throws NullPointerException if a list holds a null element.
        inventory = inventory == null ? List.of() : List.copyOf(inventory);
        armor = armor == null ? List.of() : List.copyOf(armor);
        chat = chat == null ? List.of() : List.copyOf(chat);
        blockBreaks = blockBreaks == null ? List.of() : List.copyOf(blockBreaks);
        movement = movement == null ? List.of() : List.copyOf(movement);
        server = server == null ? "" : server;
    }
}
