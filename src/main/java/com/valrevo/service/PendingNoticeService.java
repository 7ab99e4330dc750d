package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.PendingNotice;
import com.valrevo.core.Report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Persists reporter follow-ups that fire while the reporter is offline and
 * redelivers them on join.
 */
public final class PendingNoticeService {

    private final ValreVoPlugin plugin;

    /** Pending notices, oldest first, grouped by reporter. */
    private final ConcurrentHashMap<UUID, CopyOnWriteArrayList<PendingNotice>> pending =
            new ConcurrentHashMap<>();

    /** Set once the initial load finished; save/flush are no-ops before it. */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /** Set when the initial load failed; save is then a no-op, so the stored queue is kept. */
    private volatile boolean loadFailed;

    public PendingNoticeService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether reporter notices are queued while the reporter is offline. */
    public boolean enabled() {
        PluginConfig.Notifications settings = plugin.config().notifications();
        return settings.reporterEnabled() && settings.reporterQueueOffline();
    }

    /**
     * Loads the persisted queue, drops notices older than the retention window
     * and then flushes the players already online.
     */
    public void load() {
        plugin.storage().loadPendingNotices().whenComplete((loaded, throwable) -> {
            if (throwable != null) {
                plugin.warning("Failed to load offline notices: " + throwable.getMessage());
                this.loadFailed = true;
                this.ready.set(true);
                onMain(this::flushOnline);
                return;
            }
            int max = plugin.config().notifications().reporterMaxQueued();
            long cutoff = cutoff();
            for (PendingNotice notice : loaded) {
                if (cutoff > 0 && notice.createdAt() < cutoff) {
                    continue; // older than the retention window
                }
                CopyOnWriteArrayList<PendingNotice> queue =
                        this.pending.computeIfAbsent(notice.playerId(), ignored -> new CopyOnWriteArrayList<>());
                queue.add(notice);
                trim(queue, max);
            }
            for (CopyOnWriteArrayList<PendingNotice> queue : this.pending.values()) {
                queue.sort(Comparator.comparingLong(PendingNotice::createdAt));
            }
            this.ready.set(true);
            save(); // persist any age-pruned removals immediately
            onMain(this::flushOnline); // may already hold players whose join fired early
        });
    }

    /** Queues a reporter follow-up for an offline player and persists the queue. */
    public void enqueue(Report report, String messageKey, Map<String, String> placeholders) {
        if (!enabled() || report == null || messageKey == null || messageKey.isBlank()) {
            return;
        }
        if (report.reporterId().equals(new UUID(0L, 0L))) {
            return; // nil id: no player to deliver to
        }
        PluginConfig.Notifications settings = plugin.config().notifications();
        PendingNotice notice = new PendingNotice(
                report.reporterId(), messageKey, placeholders, System.currentTimeMillis());
        CopyOnWriteArrayList<PendingNotice> queue =
                this.pending.computeIfAbsent(notice.playerId(), ignored -> new CopyOnWriteArrayList<>());
        queue.add(notice);
        trim(queue, settings.reporterMaxQueued());
        save();
    }

    /** Drains a joining player's queue and persists the change. */
    public void flush(Player player) {
        if (player == null || !this.ready.get()) {
            // Before the initial load, load()'s completion flushes everyone
            // (including this player) — delivering here too could double-deliver.
            return;
        }
        List<PendingNotice> notices = this.pending.remove(player.getUniqueId());
        if (notices == null || notices.isEmpty()) {
            return;
        }
        long cutoff = cutoff();
        List<PendingNotice> deliver = new ArrayList<>(notices.size());
        for (PendingNotice notice : notices) {
            if (cutoff > 0 && notice.createdAt() < cutoff) {
                continue; // older than the retention window
            }
            deliver.add(notice);
        }
        save(); // persist the removal even if nothing is delivered
        if (deliver.isEmpty()) {
            return;
        }
        deliver.sort(Comparator.comparingLong(PendingNotice::createdAt));
        for (PendingNotice notice : deliver) {
            player.sendMessage(plugin.messages().prefixed(notice.messageKey(), notice.placeholders()));
        }
    }

    /** Keeps only the newest {@code max} entries (oldest are dropped). */
    private void trim(CopyOnWriteArrayList<PendingNotice> queue, int max) {
        int limit = Math.max(1, max);
        while (queue.size() > limit) {
            queue.remove(0);
        }
    }

    /** Flushes every currently online player. */
    private void flushOnline() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            flush(online);
        }
    }

    private void onMain(Runnable task) {
        if (!this.plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(this.plugin, task);
        } catch (RuntimeException exception) {
            // Scheduling refused while the plugin is disabling: nothing to flush.
            this.plugin.warning("Could not flush offline notices: " + exception.getMessage());
        }
    }

    /** Epoch cutoff for the configured retention window (0 = keep forever). */
    private long cutoff() {
        int days = plugin.config().notifications().reporterQueueRetentionDays();
        if (days <= 0) {
            return 0L;
        }
        return System.currentTimeMillis() - days * 86_400_000L;
    }

    /** Persists whatever is queued right now, oldest first. Safe to call often. */
    public void save() {
        if (!this.ready.get() || this.loadFailed) {
            return; // never wipe the table before we know what is in it
        }
        List<PendingNotice> snapshot = new ArrayList<>();
        for (CopyOnWriteArrayList<PendingNotice> queue : this.pending.values()) {
            snapshot.addAll(queue);
        }
        snapshot.sort(Comparator.comparingLong(PendingNotice::createdAt));
        try {
            this.plugin.storage().savePendingNotices(snapshot).whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    this.plugin.warning("Failed to save offline notices: " + throwable.getMessage());
                }
            });
        } catch (RuntimeException ignored) {
            // A disabling plugin may refuse work; the queue stays in memory only.
        }
    }
}
