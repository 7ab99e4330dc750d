// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands by label: each under its name, its aliases and "fallback:name". */
public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        boolean free = known.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return free;
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args…"; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** Completes the last word of "label args…", as a client's tab key asks. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
