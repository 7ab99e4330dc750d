// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }
}
