package com.valrevo.listener;

import com.valrevo.ValreVoPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatInputListener implements Listener {
    private final ValreVoPlugin plugin;

    public ChatInputListener(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs before other plugins see the message. Cancelling it keeps a prompt answer out of
     * public chat and, because ChatEvidenceListener ignores cancelled events, out of the evidence
     * log.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.chatInput().hasPending(player)) return;
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The event may fire off the main thread, and prompt callbacks open inventories, so the
        // answer is handed over on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.chatInput().consume(player, text));
    }
}
