/*
 * Sends each block break that no plugin cancelled to the evidence service, listening at monitor
 * priority so it sees the final outcome. It records only while the global evidence switch and the
 * block-break switch are both on.
 */
package com.valrevo.listener;

import com.valrevo.ValreVoPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockBreakEvidenceListener implements Listener {
    private final ValreVoPlugin plugin;

    public BlockBreakEvidenceListener(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Both switches are read on every event, so their current values decide each break.
        if (!plugin.config().evidence().enabled()) return;
        if (!plugin.config().evidence().blockBreak().enabled()) return;
        Player player = event.getPlayer();
        if (player == null) return;
        plugin.evidence().recordBreak(player, event.getBlock());
    }
}
