/*
 * Reduces an Evidence snapshot to its capture time, position and sample counts. none() stands for
 * a report without evidence.
 */
package com.valrevo.core;

/**
 * 证据缩略信息：位置与各类采样计数，不含完整的 {@link Evidence} 内容。
 */
public record EvidenceMeta(
    boolean present, long capturedAt, String world, double x, double y, double z,
    int inventoryItems, int chatLines, int blockBreakSamples, int movementSamples
) {
    public EvidenceMeta {
        world = world == null ? "" : world;
    }

    public static EvidenceMeta none() {
        // present is false and every number is zero, and shortSummary tests present rather than
        // the counts.
        return new EvidenceMeta(false, 0L, "", 0d, 0d, 0d, 0, 0, 0, 0);
    }

    public static EvidenceMeta of(Evidence evidence) {
        if (evidence == null) {
            return none();
        }
        return new EvidenceMeta(
            true, evidence.capturedAt(), evidence.world(),
            evidence.x(), evidence.y(), evidence.z(),
            evidence.inventory().size(),
            evidence.chat().size(),
            evidence.blockBreaks().size(),
            evidence.movement().size()
        );
    }

    /** 简短摘要串。 */
    public String shortSummary() {
        if (!present) {
            return "none";
        }
        // Example: 3 inventory entries and 12 block breaks give items=3,chat=0,breaks=12,moves=0.
        return "items=" + inventoryItems
            + ",chat=" + chatLines
            + ",breaks=" + blockBreakSamples
            + ",moves=" + movementSamples;
    }
}
