/*
 * Records one staff member watching a target name. The constructor replaces null fields and clamps
 * negative times to zero, so valid() and the case-insensitive targetKey() never see null.
 */
package com.valrevo.core;

import java.util.Locale;
import java.util.UUID;

public record WatchEntry(UUID staffId, String targetName, long createdAt) {

    public WatchEntry {
        staffId = staffId == null ? new UUID(0L, 0L) : staffId;
        targetName = targetName == null ? "" : targetName.trim();
        createdAt = Math.max(0L, createdAt);
    }

    public boolean valid() {
        return !staffId.equals(new UUID(0L, 0L)) && !targetName.isBlank();
    }

    public String targetKey() {
        return targetName.toLowerCase(Locale.ROOT);
    }
}
