package com.valrevo.service;

import com.valrevo.ValreVoPlugin;
import com.valrevo.config.PluginConfig;
import com.valrevo.core.Report;
import com.valrevo.core.Verdict;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;

/**
 * Runs the configured console commands when a verdict is delivered. Commands are
 * dispatched on the main thread with the console sender and support the
 * %player%, %reason%, %verdict%, %staff%, %id% and %category% placeholders.
 */
public final class PunishmentService {

    private final ValreVoPlugin plugin;

    public PunishmentService(ValreVoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Runs the commands configured for this verdict, if punishments are enabled. */
    public void apply(Report report, Verdict verdict, String staffName) {
        PluginConfig.Punishments settings = plugin.config().punishments();
        if (!settings.enabled()) {
            return;
        }
        List<String> commands = switch (verdict) {
            case RESOLVED -> settings.resolvedCommands();
            case REJECTED, INSUFFICIENT -> settings.rejectedCommands();
            default -> List.of();
        };
        if (commands.isEmpty()) {
            return;
        }

        Runnable dispatch = () -> {
            for (String raw : commands) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                String command = raw.trim();
                if (command.startsWith("/")) {
                    command = command.substring(1);
                }
                // Replacement values are sanitised: a reporter-controlled reason must not
                // be able to add arguments or line breaks to the dispatched command.
                String resolved = command
                        .replace("%player%", safe(report.targetName()))
                        .replace("%reason%", safe(report.detail()))
                        .replace("%id%", String.valueOf(report.id()))
                        .replace("%staff%", safe(staffName))
                        .replace("%verdict%", verdict.name().toLowerCase(Locale.ROOT))
                        .replace("%category%", safe(report.category()));
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
                    plugin.audit("PUNISH", null, report.id(), resolved);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Punishment command failed: " + exception.getMessage());
                }
            }
        };

        if (Bukkit.isPrimaryThread()) {
            dispatch.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, dispatch);
        }
    }

    /**
     * Neutralises a value that will end up inside a command: it fills exactly one
     * argument, so spaces become underscores and line breaks cannot end the
     * intended command and start another.
     */
    private String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\s+", "_");
    }
}
