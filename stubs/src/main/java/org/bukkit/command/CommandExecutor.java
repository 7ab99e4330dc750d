// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
