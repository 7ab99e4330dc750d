// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** An open menu: its inventory on top and the player's own below. */
public final class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    public Player getPlayer() {
        return player;
    }
}
