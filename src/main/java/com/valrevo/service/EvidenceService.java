/*
 * Keeps bounded per-player histories of block breaks, throttled movement positions and cleaned
 * chat lines, each newest-first in its own deque that is guarded by synchronizing on that deque.
 * The record methods fill these buffers from gameplay calls. capture later freezes the target's
 * buffers, together with live location, stats and item descriptions, into one Evidence.
 * recentBreakStats scans the break buffers for players whose recent volume reaches a threshold,
 * and a name cache refreshed by each record call lets it report names. forget drops one player's
 * state and shutdown drops everyone's.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.BreakSample;
import com.valrevo.core.ChatSample;
import com.valrevo.core.ChatSelectionSupport;
import com.valrevo.core.Evidence;
import com.valrevo.core.MoveSample;
import com.valrevo.core.Report;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Samples player behaviour in small in-memory ring buffers and freezes the
 * buffers (plus the player's live state) into an {@link com.valrevo.core.Evidence}
 * snapshot when a report is filed.
 */
public final class EvidenceService {

    /**
     * One auto-detection hit: the player, the name last seen by a record call (empty if none), and
     * how many buffered breaks fell inside the window.
     */
    public record BreakStats(UUID playerId, String playerName, int count) { }

    private final ValreVoPlugin plugin;

    /**
     * Per-player sample buffers keyed by UUID, with the newest sample at the head; the map is
     * concurrent, but each deque is plain and is only touched while synchronized on itself.
     */
    private final Map<UUID, Deque<BreakSample>> breaks = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<MoveSample>> movement = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<ChatSample>> chat = new ConcurrentHashMap<>();

    /** Last-sampled epoch-ms, used to throttle movement capture. */
    private final Map<UUID, Long> lastMoveSample = new ConcurrentHashMap<>();

    /** Cached last-known player names so auto-detection can report who flagged. */
    private final Map<UUID, String> lastKnownNames = new ConcurrentHashMap<>();

    public EvidenceService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    public void recordBreak(Player player, Block block) {
        // Both the global switch and the block-break switch must be on, and players with the
        // bypass permission are never sampled.
        if (!plugin.config().evidence().enabled()) {
            return;
        }
        if (!plugin.config().evidence().blockBreak().enabled()) {
            return;
        }
        if (player == null || block == null) {
            return;
        }
        if (player.hasPermission("valrevo.bypass.evidence")) {
            return;
        }
        // The limit is read on each call, so a lowered limit trims an existing buffer on that
        // player's next break.
        int max = plugin.config().evidence().blockBreak().maxPerPlayer();
        BreakSample sample = new BreakSample(
                System.currentTimeMillis(),
                block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(),
                block.getType().name()
        );
        // Ring-buffer step: push at the head, drop from the tail. With max 3 and buffer [c, b, a],
        // adding d gives [d, c, b, a], then a is removed to leave [d, c, b]. A max of zero or less
        // empties the buffer every time.
        Deque<BreakSample> deque = breaks.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addFirst(sample);
            while (deque.size() > max) {
                deque.removeLast();
            }
        }
        // Refreshed on every accepted sample so recentBreakStats can name the player later.
        lastKnownNames.put(player.getUniqueId(), player.getName());
    }

    public void recordMove(Player player, Location to) {
        if (!plugin.config().evidence().enabled()) {
            return;
        }
        if (!plugin.config().evidence().movement().enabled()) {
            return;
        }
        if (player == null || to == null) {
            return;
        }
        if (player.hasPermission("valrevo.bypass.evidence")) {
            return;
        }
        long now = System.currentTimeMillis();
        // Ticks are converted at 50 ms each, so 10 ticks gives 500 ms. The long literal widens the
        // ticks before the multiply.
        long interval = plugin.config().evidence().movement().minIntervalTicks() * 50L;
        // With a 500 ms interval and a last sample at 1,000 ms, a move at 1,400 ms is skipped (400
        // < 500) while one at 1,500 ms is kept. A player's first move always passes because no
        // timestamp exists yet.
        Long last = lastMoveSample.get(player.getUniqueId());
        if (last != null && now - last < interval) {
            return;
        }
        // The timestamp only advances for accepted samples, so skipped moves do not push the next
        // sample further out.
        lastMoveSample.put(player.getUniqueId(), now);
        int max = plugin.config().evidence().movement().maxSamples();
        MoveSample sample = new MoveSample(
                now,
                to.getWorld().getName(),
                to.getX(), to.getY(), to.getZ(),
                player.isOnGround()
        );
        Deque<MoveSample> deque = movement.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addFirst(sample);
            while (deque.size() > max) {
                deque.removeLast();
            }
        }
        lastKnownNames.put(player.getUniqueId(), player.getName());
    }

    public void recordChat(Player player, String message) {
        if (!plugin.config().evidence().enabled()) {
            return;
        }
        if (!plugin.config().evidence().captureChatLog()) {
            return;
        }
        if (player == null || message == null || message.isBlank()) {
            return;
        }
        if (player.hasPermission("valrevo.bypass.evidence")) {
            return;
        }
        int max = plugin.config().evidence().chatLogSize();
        int maxLength = plugin.config().evidence().chatMaxLength();
        // Line breaks and tabs become spaces so each sample stays on one line.
        String cleaned = message.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        // Truncation happens after cleaning: with chatMaxLength 5, "hello world" becomes "hello".
        if (cleaned.length() > maxLength) {
            cleaned = cleaned.substring(0, maxLength);
        }
        ChatSample sample = new ChatSample(System.currentTimeMillis(), player.getName(), cleaned);
        Deque<ChatSample> deque = chat.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        synchronized (deque) {
            deque.addFirst(sample);
            while (deque.size() > max) {
                deque.removeLast();
            }
        }
        lastKnownNames.put(player.getUniqueId(), player.getName());
    }

    /**
     * Buffered chat of all sampled players, selected and put in chronological
     * order by {@link ChatSelectionSupport} for the given target name.
     */
    public List<ChatSample> chatHistory(String targetName) {
        if (!plugin.config().evidence().enabled() || !plugin.config().evidence().captureChatLog()) {
            return List.of();
        }
        if (targetName == null || targetName.isBlank()) {
            return List.of();
        }
        // Each player's buffer is copied while holding that buffer's own lock, one at a time, so
        // the combined list is not a single atomic snapshot across players.
        List<ChatSample> collected = new ArrayList<>();
        for (Deque<ChatSample> deque : chat.values()) {
            synchronized (deque) {
                collected.addAll(deque);
            }
        }
        return ChatSelectionSupport.chronological(collected, targetName);
    }

    public void forget(UUID playerId) {
        // When evidence sampling is disabled this returns without removing anything.
        if (!plugin.config().evidence().enabled()) {
            return;
        }
        if (playerId == null) {
            return;
        }
        // Every per-player map is cleared, including the move throttle and name cache, so a
        // returning player starts with empty buffers and no throttle delay.
        breaks.remove(playerId);
        movement.remove(playerId);
        chat.remove(playerId);
        lastMoveSample.remove(playerId);
        lastKnownNames.remove(playerId);
    }

    public Evidence capture(Player target, Report report) {
        // Returns null, not an empty Evidence, when either argument is missing or capture on
        // report is turned off, so callers must check the result.
        if (target == null || report == null) {
            return null;
        }
        PluginConfig.Evidence settings = plugin.config().evidence();
        if (!settings.enabled() || !settings.captureOnReport()) {
            return null;
        }
        Location location = target.getLocation();
        List<String> inventory = new ArrayList<>();
        List<String> armor = new ArrayList<>();
        // Storage slots fill first, then the off-hand if room remains. describe returns null for
        // empty slots, so they do not count toward inventoryMaxItems. With a max of 2 and three
        // filled slots, only the first two are kept and the off-hand is skipped.
        if (settings.captureInventory()) {
            int max = settings.inventoryMaxItems();
            for (ItemStack item : target.getInventory().getStorageContents()) {
                if (inventory.size() >= max) {
                    break;
                }
                String desc = describe(item);
                if (desc != null) {
                    inventory.add(desc);
                }
            }
            if (inventory.size() < max) {
                ItemStack off = target.getInventory().getItemInOffHand();
                String desc = describe(off);
                if (desc != null) {
                    inventory.add(desc);
                }
            }
            for (ItemStack piece : target.getInventory().getArmorContents()) {
                String desc = describe(piece);
                if (desc != null) {
                    armor.add(desc);
                }
            }
        }
        // Disabled sections get placeholders: empty strings for world and game mode, zeros for
        // position, rotation, health, food and level, and -1 for ping. The three sample lists are
        // immutable copies, newest first, so later recording does not alter this Evidence.
        return new Evidence(
                1,
                report.id(),
                System.currentTimeMillis(),
                target.getUniqueId(),
                target.getName(),
                true,
                settings.captureLocation() ? location.getWorld().getName() : "",
                settings.captureLocation() ? location.getX() : 0.0,
                settings.captureLocation() ? location.getY() : 0.0,
                settings.captureLocation() ? location.getZ() : 0.0,
                settings.captureLocation() ? location.getYaw() : 0.0f,
                settings.captureLocation() ? location.getPitch() : 0.0f,
                settings.captureGameMode() ? gameMode(target.getGameMode()) : "",
                settings.captureHealth() ? target.getHealth() : 0.0,
                settings.captureHealth() ? target.getFoodLevel() : 0,
                settings.captureHealth() ? target.getLevel() : 0,
                settings.capturePing() ? target.getPing() : -1,
                inventory,
                armor,
                copyChat(target.getUniqueId()),
                copyBreaks(target.getUniqueId()),
                copyMovement(target.getUniqueId()),
                plugin.config().serverName()
        );
    }

    public CompletableFuture<Optional<Evidence>> load(long reportId) {
        // Delegates to storage; the in-memory buffers are not consulted.
        return plugin.storage().loadEvidence(reportId);
    }

    /**
     * Find suspect players whose block-break volume in the trailing
     * {@code windowSeconds} reaches {@code threshold}.
     */
    public List<BreakStats> recentBreakStats(int windowSeconds, int threshold) {
        if (!plugin.config().evidence().enabled()) {
            return List.of();
        }
        if (!plugin.config().evidence().autoDetect().enabled()) {
            return List.of();
        }
        if (!plugin.config().evidence().blockBreak().enabled()) {
            return List.of();
        }
        // Window and threshold are both clamped to at least 1. With windowSeconds 60 the cutoff is
        // now minus 60,000 ms, and a player with 25 breaks at or after it meets a threshold of 20.
        long cutoff = System.currentTimeMillis() - Math.max(1, windowSeconds) * 1000L;
        List<BreakStats> out = new ArrayList<>();
        for (Map.Entry<UUID, Deque<BreakSample>> entry : breaks.entrySet()) {
            Deque<BreakSample> deque = entry.getValue();
            int count = 0;
            synchronized (deque) {
                // Only samples still held in the ring buffer are counted, so a count can be at
                // most the buffer's retained size.
                for (BreakSample sample : deque) {
                    if (sample.createdAt() >= cutoff) {
                        count++;
                    }
                }
            }
            if (count >= Math.max(1, threshold)) {
                String name = lastKnownNames.getOrDefault(entry.getKey(), "");
                out.add(new BreakStats(entry.getKey(), name, count));
            }
        }
        return out;
    }

    public void shutdown() {
        // Drops all buffered samples and caches; nothing held here is persisted.
        breaks.clear();
        movement.clear();
        chat.clear();
        lastMoveSample.clear();
        lastKnownNames.clear();
    }

    /*
     * Helpers
     */

    private String describe(ItemStack item) {
        // Empty slots, air and non-positive stacks yield null so callers can skip them.
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
            return null;
        }
        // Builds text such as OAK_LOG x16 "Logs" ench=1. The amount appears only above 1, the
        // display name is quoted and cut to displayNameMaxLength, and enchantments appear only as
        // a count.
        StringBuilder builder = new StringBuilder(item.getType().name());
        if (item.getAmount() > 1) {
            builder.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName() && meta.displayName() != null) {
                String name = plugin.messages().plain(meta.displayName());
                if (!name.isBlank()) {
                    int max = plugin.config().evidence().displayNameMaxLength();
                    builder.append(" \"").append(name.length() > max ? name.substring(0, max) : name).append('"');
                }
            }
            if (meta.hasEnchants()) {
                builder.append(" ench=").append(meta.getEnchants().size());
            }
        }
        return builder.toString();
    }

    private String gameMode(GameMode mode) {
        // A null mode becomes an empty string, the same value written when game mode capture is
        // off.
        return mode == null ? "" : mode.name();
    }

    /**
     * Returns an immutable copy taken under the deque's lock, or an empty list for a player with
     * no buffer; the two helpers below follow the same pattern.
     */
    private List<ChatSample> copyChat(UUID playerId) {
        Deque<ChatSample> deque = chat.get(playerId);
        if (deque == null) {
            return List.of();
        }
        synchronized (deque) {
            return List.copyOf(deque);
        }
    }

    private List<BreakSample> copyBreaks(UUID playerId) {
        Deque<BreakSample> deque = breaks.get(playerId);
        if (deque == null) {
            return List.of();
        }
        synchronized (deque) {
            return List.copyOf(deque);
        }
    }

    private List<MoveSample> copyMovement(UUID playerId) {
        Deque<MoveSample> deque = movement.get(playerId);
        if (deque == null) {
            return List.of();
        }
        synchronized (deque) {
            return List.copyOf(deque);
        }
    }
}
