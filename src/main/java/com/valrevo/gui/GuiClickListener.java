package com.valrevo.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class GuiClickListener implements Listener {

    private final GuiService gui;

    public GuiClickListener(GuiService gui) {
        this.gui = gui;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onClick(InventoryClickEvent event) {
        // Only views whose top inventory belongs to a ValreVoHolder are handled. Every click in
        // such a view is cancelled before the GUI sees it, including clicks in the player's own
        // inventory.
        if (!(event.getView().getTopInventory().getHolder() instanceof ValreVoHolder)) {
            return;
        }
        event.setCancelled(true);
        gui.handleClick(event);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ValreVoHolder) {
            event.setCancelled(true);
        }
    }
}
