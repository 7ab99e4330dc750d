/*
 * Holds one movement sample and turns a null world into an empty string.
 */
package com.valrevo.core;

/**
 * 一次移动采样，{@code onGround} 标记当前是否贴地。
 */
public record MoveSample(long createdAt, String world, double x, double y, double z, boolean onGround) {
    public MoveSample {
        world = world == null ? "" : world;
    }
}
