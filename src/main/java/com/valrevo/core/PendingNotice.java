/*
 * Holds a notice queued for a player, with its message key, placeholder values and creation time.
 * The constructor normalises every field, so valid() needs only two checks.
 */
package com.valrevo.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 待投递通知。缺失的玩家 ID 以全零 UUID 表示，此时通知无效。
 */
public record PendingNotice(
    UUID playerId, String messageKey, Map<String, String> placeholders, long createdAt
) {
    public PendingNotice {
        playerId = playerId == null ? new UUID(0, 0) : playerId;
        messageKey = messageKey == null ? "" : messageKey.trim();
        Map<String, String> copy = new LinkedHashMap<>();
        if (placeholders != null) {
            // Drops entries with a null or blank key and turns null values into empty strings. The
            // copy keeps the source map's iteration order.
            placeholders.forEach((key, value) -> {
                if (key != null && !key.isBlank()) {
                    copy.put(key, value == null ? "" : value);
                }
            });
        }
        placeholders = Collections.unmodifiableMap(copy);
        // A negative timestamp is raised to 0.
        createdAt = Math.max(0, createdAt);
    }

    public boolean valid() {
        return !playerId.equals(new UUID(0, 0)) && !messageKey.isBlank();
    }
}
