// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

/** A player's 36 storage slots, with the four armour pieces and the off-hand beside them. */
public final class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand = new ItemStack(Material.AIR);

    public PlayerInventory() {
        super(null, 36, Component.text("Inventory"));
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }
}
