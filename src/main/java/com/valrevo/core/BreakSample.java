/*
 * Holds one block-break sample and turns a null world or material into an empty string.
 */
package com.valrevo.core;

/**
 * 一次方块破坏采样，坐标为整数方块坐标。
 */
public record BreakSample(long createdAt, String world, int x, int y, int z, String material) {
    public BreakSample {
        world = world == null ? "" : world;
        material = material == null ? "" : material;
    }
}
