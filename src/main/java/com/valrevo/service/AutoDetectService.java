/*
 * Turns bursts of block breaking into reports or staff alerts. check reads the evidence service's
 * break statistics for the configured window and threshold, skips players still in cooldown, and
 * schedules handle on the main server thread for the rest. handle either files a system report or
 * sends a staff alert, depending on config. cooldownUntil is shared by check and clearCooldowns,
 * and emptying it lets every player be flagged again at once.
 */
package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.ReportCategory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class AutoDetectService {
    private final ValreVoPlugin plugin;
    private final EvidenceService evidence;
    /**
     * Maps each player to the epoch millisecond before which they are not flagged again; a
     * concurrent map so it tolerates access from more than one thread.
     */
    private final Map<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();

    public AutoDetectService(ValreVoPlugin plugin, EvidenceService evidence) {
        this.plugin = plugin;
        this.evidence = evidence;
    }

    public void check() {
        if (!plugin.config().evidence().autoDetect().enabled()) return;
        PluginConfig.AutoDetect settings = plugin.config().evidence().autoDetect();
        if (!plugin.config().evidence().enabled()) return;
        if (!plugin.config().evidence().blockBreak().enabled()) return;

        long now = System.currentTimeMillis();
        for (EvidenceService.BreakStats stat : evidence.recentBreakStats(settings.windowSeconds(), settings.blockBreakThreshold())) {
            // Example: cooldownSeconds 300 gives 300000 ms, so a player flagged at time t is
            // skipped until t + 300000.
            long cooldown = settings.cooldownSeconds() * 1000L;
            Long until = cooldownUntil.get(stat.playerId());
            if (until != null && until > now) continue;
            // The cooldown is stored before the task runs, so a second check in between cannot
            // schedule a duplicate; it stays set even if handle later returns early.
            cooldownUntil.put(stat.playerId(), now + cooldown);
            // runTask moves the player lookup and report submission onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> handle(stat, settings.windowSeconds()));
        }
    }

    private void handle(EvidenceService.BreakStats stats, int windowSeconds) {
        Player target = Bukkit.getPlayer(stats.playerId());
        String targetName = target != null ? target.getName() : stats.playerName();
        // Skipped when the player is offline and the stats carry no usable name; the cooldown has
        // already been recorded.
        if (targetName == null || targetName.isBlank()) return;

        PluginConfig.AutoDetect settings = plugin.config().evidence().autoDetect();
        // If neither "cheating" nor the default category id is registered, orElseThrow throws
        // NoSuchElementException and this task ends without a report or alert.
        ReportCategory category = plugin.config().categoryRegistry().find("cheating")
                .orElseGet(() -> plugin.config().categoryRegistry().find(plugin.config().defaultCategory())
                        .orElseThrow());
        String detail = plugin.messages().plain("evidence.auto-report-detail", Map.of(
                "count", String.valueOf(stats.count()),
                "seconds", String.valueOf(windowSeconds)
        ));

        // When createReport is on, notifyStaff is not consulted here. The new report reaches staff
        // and the webhook through onCreated, and the detection itself through onAutoDetected.
        if (settings.createReport()) {
            // onAutoDetected fires only when submitSystem returns a report; an empty result
            // produces no detection alert.
            Optional<Report> created = plugin.reportService().submitSystem(targetName, category.id(), detail);
            created.ifPresent(report -> plugin.notification().onAutoDetected(report, stats.count(), windowSeconds));
        } else if (settings.notifyStaff()) {
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("target", targetName);
            placeholders.put("count", String.valueOf(stats.count()));
            placeholders.put("seconds", String.valueOf(windowSeconds));
            // "-" fills the id placeholder because this branch creates no report.
            placeholders.put("id", "-");
            plugin.notification().staffAlert(plugin.messages().prefixed("evidence.auto-report-staff", placeholders));
        }
    }

    public void clearCooldowns() {
        cooldownUntil.clear();
    }
}
