// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Accepts any size from 1 to 54, while Paper's createInventory rejects chest sizes that are not
 * multiples of 9.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54) {
            throw new IllegalArgumentException("Inventory size must be 1 to 54, got " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public Component title() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public ItemStack[] getStorageContents() {
        return slots.clone();
    }
}
