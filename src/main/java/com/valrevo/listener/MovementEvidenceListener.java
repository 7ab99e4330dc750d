package com.valrevo.listener;

import com.valrevo.ValreVoPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class MovementEvidenceListener implements Listener {
    private final ValreVoPlugin plugin;

    public MovementEvidenceListener(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means only moves that actually go through are recorded. The
     * event fires very often; EvidenceService throttles the samples it keeps.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.config().evidence().enabled()) return;
        if (!plugin.config().evidence().movement().enabled()) return;
        Player player = event.getPlayer();
        if (player == null) return;
        plugin.evidence().recordMove(player, event.getTo());
    }
}
