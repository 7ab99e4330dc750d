/*
 * Keeps, for each staff UUID, an in-memory list of watched player names. load() fills it once from
 * storage, toggle() and remove() change it, and save() writes every change back. Names are matched
 * by comparing each entry's targetKey() with the given name trimmed and lower-cased under
 * Locale.ROOT. Each staff list is capped by the configured maximum. save() does nothing until a
 * load has succeeded, so a toggle made before loading finishes cannot overwrite the stored list.
 * When a report is created, onReportCreated() collects every staff member watching the reported
 * name and passes that set to the notification service.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.WatchEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;

/** Tracks staff who want push notifications when a player is reported. */
public final class WatchlistService {
    private final ValreVoPlugin plugin;
    /**
     * Buckets are copy-on-write, so the loops in contains(), watchersOf() and save() walk a stable
     * snapshot while another thread adds or removes entries. The removal paths drop a bucket once
     * it becomes empty.
     */
    private final ConcurrentHashMap<UUID, CopyOnWriteArrayList<WatchEntry>> watches = new ConcurrentHashMap<>();
    /**
     * Set only after a successful load. It gates save().
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    public WatchlistService(ValreVoPlugin plugin) { this.plugin = plugin; }

    public boolean enabled() { return plugin.config().notifications().watchlistEnabled(); }

    public void load() {
        plugin.storage().loadWatchlist().whenComplete((entries, throwable) -> {
            if (throwable != null) {
                // ready stays false, so toggles are kept in memory and never written over the
                // stored list that could not be read.
                plugin.warning("Failed to load watchlist: " + throwable.getMessage());
                return;
            }
            // Loaded entries merge into any buckets that toggles have already created. A duplicate
            // name, or one past the cap, is skipped, so the first one seen wins. For example, with
            // max 2 and stored entries A, B, C for one staff member, A and B are kept.
            int max = plugin.config().notifications().watchlistMaxTargets();
            for (WatchEntry entry : entries) {
                CopyOnWriteArrayList<WatchEntry> bucket = watches.computeIfAbsent(entry.staffId(),
                        key -> new CopyOnWriteArrayList<>());
                if (!contains(bucket, entry.targetKey()) && bucket.size() < max) bucket.add(entry);
            }
            // Sorting after the merge leaves each bucket oldest first by createdAt, whatever order
            // storage returned.
            for (CopyOnWriteArrayList<WatchEntry> bucket : watches.values()) {
                bucket.sort(Comparator.comparingLong(WatchEntry::createdAt));
            }
            ready.set(true);
            // Writes back the merged, de-duplicated and capped list, including watches added
            // before loading finished.
            save();
        });
    }

    /**
     * Removes the name if it is already watched and adds it otherwise. DISABLED is returned before
     * any argument check.
     */
    public ToggleResult toggle(Player staff, String targetName) {
        if (!enabled()) return ToggleResult.DISABLED;
        if (staff == null || targetName == null || targetName.isBlank()) return ToggleResult.INVALID;
        String display = targetName.trim();
        String key = display.toLowerCase(Locale.ROOT);
        // The bucket is created up front so the add below has a list to go into.
        CopyOnWriteArrayList<WatchEntry> bucket = watches.computeIfAbsent(staff.getUniqueId(),
                uuid -> new CopyOnWriteArrayList<>());
        for (WatchEntry entry : bucket) {
            if (entry.targetKey().equals(key)) {
                bucket.remove(entry);
                // The two-argument remove deletes the mapping only while it still points to this
                // bucket, so a bucket another thread has just put in place is left alone.
                if (bucket.isEmpty()) watches.remove(staff.getUniqueId(), bucket);
                save();
                return ToggleResult.REMOVED;
            }
        }
        // The cap applies only when adding. With max 3 and three watches, a fourth name gives
        // LIMIT_REACHED, but toggling one of the existing three still removes it.
        if (bucket.size() >= plugin.config().notifications().watchlistMaxTargets()) return ToggleResult.LIMIT_REACHED;
        // The stored name keeps the trimmed, original casing. Only lookups use the lower-cased
        // key.
        bucket.add(new WatchEntry(staff.getUniqueId(), display, System.currentTimeMillis()));
        save();
        return ToggleResult.ADDED;
    }

    /**
     * Unlike toggle(), this never adds and never creates a bucket. An unknown staff member or name
     * gives NOT_WATCHED.
     */
    public ToggleResult remove(Player staff, String targetName) {
        if (!enabled()) return ToggleResult.DISABLED;
        if (staff == null || targetName == null || targetName.isBlank()) return ToggleResult.INVALID;
        String key = targetName.trim().toLowerCase(Locale.ROOT);
        CopyOnWriteArrayList<WatchEntry> bucket = watches.get(staff.getUniqueId());
        if (bucket == null) return ToggleResult.NOT_WATCHED;
        for (WatchEntry entry : bucket) {
            if (entry.targetKey().equals(key)) {
                bucket.remove(entry);
                if (bucket.isEmpty()) watches.remove(staff.getUniqueId(), bucket);
                save();
                return ToggleResult.REMOVED;
            }
        }
        return ToggleResult.NOT_WATCHED;
    }

    public boolean isWatching(UUID staffId, String targetName) {
        if (staffId == null || targetName == null) return false;
        List<WatchEntry> entries = watches.get(staffId);
        return entries != null && contains(entries, targetName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns a new immutable list, newest first, which is the reverse of the stored order.
     */
    public List<WatchEntry> watchedBy(UUID staffId) {
        List<WatchEntry> bucket = staffId == null ? null : watches.get(staffId);
        if (bucket == null || bucket.isEmpty()) return List.of();
        List<WatchEntry> copy = new ArrayList<>(bucket);
        copy.sort(Comparator.comparingLong(WatchEntry::createdAt).reversed());
        return List.copyOf(copy);
    }

    /**
     * Scans every bucket, so the cost grows with the number of staff who have watches.
     */
    public Set<UUID> watchersOf(String targetName) {
        if (targetName == null || targetName.isBlank()) return Set.of();
        String key = targetName.trim().toLowerCase(Locale.ROOT);
        Set<UUID> result = new HashSet<>();
        for (Map.Entry<UUID, CopyOnWriteArrayList<WatchEntry>> entry : watches.entrySet()) {
            if (contains(entry.getValue(), key)) result.add(entry.getKey());
        }
        return Set.copyOf(result);
    }

    /**
     * Returns early when the watchlist or report notifications are switched off, or when nobody
     * watches the target.
     */
    public void onReportCreated(Report report) {
        PluginConfig.Notifications settings = plugin.config().notifications();
        if (!settings.watchlistEnabled() || !settings.watchlistNotifyOnReport() || report == null) return;
        Set<UUID> watchers = watchersOf(report.targetName());
        if (watchers.isEmpty()) return;
        plugin.notification().onWatchedReport(report, watchers);
    }

    private boolean contains(List<WatchEntry> entries, String key) {
        for (WatchEntry entry : entries) {
            if (entry.targetKey().equals(key)) return true;
        }
        return false;
    }

    /**
     * Flattens all buckets into one list ordered by createdAt. A failure, whether thrown at once
     * or reported by the future, is only logged, and the in-memory state stays as it is.
     */
    public void save() {
        if (!ready.get()) return;
        List<WatchEntry> snapshot = new ArrayList<>();
        for (CopyOnWriteArrayList<WatchEntry> bucket : watches.values()) snapshot.addAll(bucket);
        snapshot.sort(Comparator.comparingLong(WatchEntry::createdAt));
        try {
            plugin.storage().saveWatchlist(snapshot).whenComplete((ignored, throwable) -> {
                if (throwable != null) plugin.warning("Failed to save watchlist: " + throwable.getMessage());
            });
        } catch (RuntimeException exception) {
            plugin.warning("Failed to save watchlist: " + exception.getMessage());
        }
    }

    public enum ToggleResult { ADDED, REMOVED, NOT_WATCHED, LIMIT_REACHED, DISABLED, INVALID }
}
