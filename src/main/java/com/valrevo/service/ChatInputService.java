/*
 * Holds at most one pending chat prompt per player and routes that player's next chat line to the
 * waiting callback. request stores the prompt with an expiry and shows it, consume takes the entry
 * before acting on the text, and cancel and expire drop entries, expire telling online players
 * that time ran out. The map is concurrent, so entries can be added and removed from more than one
 * thread.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class ChatInputService {
    private final ValreVoPlugin plugin;

    /**
     * expiresAt is epoch milliseconds, compared with the clock in expire.
     */
    private record Pending(String promptKey,
                           Map<String, String> placeholders,
                           long expiresAt,
                           Consumer<String> callback) {}

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ChatInputService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    public void request(Player player,
                        String promptKey,
                        Map<String, String> placeholders,
                        Consumer<String> callback) {
        if (player == null || callback == null) return;
        // Example: pendingTimeoutSeconds 60 gives an expiry 60000 ms after now; multiplying by
        // 1000L keeps the product in long arithmetic.
        long timeout = plugin.config().security().pendingTimeoutSeconds() * 1000L;
        // put replaces any earlier prompt for the same player, whose callback is then never
        // called. Map.copyOf detaches the stored placeholders from later changes by the caller and
        // throws on null keys or values.
        pending.put(player.getUniqueId(), new Pending(
                promptKey,
                placeholders == null ? Map.of() : Map.copyOf(placeholders),
                System.currentTimeMillis() + timeout,
                callback));
        player.sendMessage(plugin.messages().prefixed(
                promptKey,
                placeholders == null ? Map.of() : placeholders));
    }

    public boolean hasPending(Player player) {
        return player != null && pending.containsKey(player.getUniqueId());
    }

    public void consume(Player player, String text) {
        if (player == null) return;
        // Removing first makes each prompt single-use: cancel, blank input and a failing callback
        // all end it. Expiry is not checked here, so an entry past its time that expire has not
        // yet removed is still answered.
        Pending current = pending.remove(player.getUniqueId());
        if (current == null) return;

        String trimmed = text == null ? "" : text.trim();
        // "cancel" in any letter case, such as "Cancel", abandons the prompt instead of being
        // passed on.
        if (trimmed.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.messages().prefixed("general.cancelled", Map.of()));
            return;
        }
        if (trimmed.isEmpty()) {
            player.sendMessage(plugin.messages().prefixed(
                    "general.invalid-input",
                    Map.of("reason", plugin.messages().plain("general.none"))));
            return;
        }
        // A callback exception is logged and reported to the player rather than thrown back to the
        // chat caller.
        try {
            current.callback().accept(trimmed);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Chat input callback failed: " + exception.getMessage());
            player.sendMessage(plugin.messages().prefixed("general.unknown-error", Map.of()));
        }
    }

    public void cancel(Player player, boolean notify) {
        if (player == null) return;
        Pending removed = pending.remove(player.getUniqueId());
        if (notify && removed != null) {
            player.sendMessage(plugin.messages().prefixed("general.cancelled", Map.of()));
        }
    }

    public void expire() {
        long now = System.currentTimeMillis();
        var iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Pending> entry = iterator.next();
            // An expiry equal to now counts as expired; only entries with a future expiry are
            // kept.
            if (entry.getValue().expiresAt() > now) continue;
            // Removing through the iterator is supported on a ConcurrentHashMap entry set while
            // other threads change the map.
            iterator.remove();
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                player.sendMessage(plugin.messages().prefixed("general.input-timeout", Map.of()));
            }
        }
    }

    public void clear() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }
}
