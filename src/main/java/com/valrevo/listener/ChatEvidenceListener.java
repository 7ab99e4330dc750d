/*
 * Records chat messages that no plugin cancelled as evidence, listening at monitor priority, and
 * only while evidence and chat-log capture are both enabled.
 */
package com.valrevo.listener;

import com.valrevo.ValreVoPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatEvidenceListener implements Listener {
    private final ValreVoPlugin plugin;

    public ChatEvidenceListener(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!plugin.config().evidence().enabled()) return;
        if (!plugin.config().evidence().captureChatLog()) return;
        Player player = event.getPlayer();
        if (player == null) return;
        // The message is an Adventure component; serialising it to plain text keeps only its text,
        // without formatting, for the evidence record. Paper can fire this event off the main
        // server thread, so recordChat may be called from that thread.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.evidence().recordChat(player, message);
    }
}
