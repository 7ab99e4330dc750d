/*
 * Ties per-player state to the session. On join, the player's queued offline notices are
 * delivered. On quit, the player's evidence, any pending chat prompt and the GUI state kept for
 * their UUID are dropped, so none of it outlives the session.
 */
package com.valrevo.listener;

import com.valrevo.ValreVoPlugin;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerSessionListener implements Listener {
    private final ValreVoPlugin plugin;

    public PlayerSessionListener(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.offlineNotices().flush(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        plugin.evidence().forget(playerId);
        // Passing false suppresses the "cancelled" message, which a player who is leaving would
        // not see.
        plugin.chatInput().cancel(event.getPlayer(), false);
        plugin.gui().forget(playerId);
    }
}
