/*
 * Connects a command executor and tab completer to the running Bukkit server. register first looks
 * for a command the plugin already declares and, if one is found, only updates its handlers,
 * description and usage. Otherwise it wraps the name and each alias in a BukkitCommand and adds
 * them to the server's CommandMap, which commandMap finds by reflection. Any failure on that
 * second path is logged as a warning instead of being thrown, so the caller carries on without the
 * command.
 */
package com.valrevo.command;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandRegistrar {
    private CommandRegistrar() {
    }

    public static void register(JavaPlugin plugin, String name, CommandExecutor executor, TabCompleter completer,
                                List<String> aliases, String description, String usage) {
        // findCommand returns null both when the plugin has no such command and when getCommand
        // throws, and either case sends the command down the CommandMap path.
        PluginCommand existing = findCommand(plugin, name);
        if (existing != null) {
            existing.setExecutor(executor);
            existing.setTabCompleter(completer);
            existing.setDescription(description);
            existing.setUsage(usage);
            plugin.getLogger().info("Registered /" + name + " via plugin.yml");
            return;
        }
        try {
            CommandMap commandMap = commandMap(plugin);
            // Null aliases become an empty list. List.copyOf throws NullPointerException on a null
            // element, which the catch below turns into a warning.
            List<String> allAliases = aliases == null ? List.of() : List.copyOf(aliases);
            BukkitCommand command = new BukkitCommand(name, executor, completer);
            command.setDescription(description);
            command.setUsage(usage);
            command.setAliases(allAliases);
            // The "valrevo" fallback prefix also makes the command reachable as
            // /valrevo:name.
            commandMap.register("valrevo", command);
            // Each alias also gets its own BukkitCommand with the same executor, completer and
            // text, in addition to the alias list set on the main command.
            for (String alias : allAliases) {
                BukkitCommand aliasCommand = new BukkitCommand(alias, executor, completer);
                aliasCommand.setDescription(description);
                aliasCommand.setUsage(usage);
                commandMap.register("valrevo", aliasCommand);
            }
            plugin.getLogger().info("Registered /" + name + " via CommandMap");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Failed to register /" + name + " command: "
                    + throwable.getClass().getSimpleName() + " - " + throwable.getMessage());
        }
    }

    public static PluginCommand findCommand(JavaPlugin plugin, String name) {
        try {
            return plugin.getCommand(name);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Tries a public getCommandMap method on the server first. If that fails, it walks from the
     * server's runtime class up to, but not including, Object and returns the first field named
     * commandMap whose value is a CommandMap. The tried list names every such field, and it is
     * empty in the exception when none exist.
     */
    private static CommandMap commandMap(JavaPlugin plugin) throws Exception {
        Object server = Bukkit.getServer();
        try {
            Method method = server.getClass().getMethod("getCommandMap");
            Object value = method.invoke(server);
            if (value instanceof CommandMap map) {
                return map;
            }
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the field lookup below.
        }
        List<String> tried = new ArrayList<>();
        for (Class<?> type = server.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!"commandMap".equals(field.getName())) {
                    continue;
                }
                tried.add(type.getName() + "." + field.getName());
                try {
                    // The field may be private. A RuntimeException thrown by setAccessible or get
                    // is swallowed, and the search moves to the next match.
                    field.setAccessible(true);
                    Object value = field.get(server);
                    if (value instanceof CommandMap map) {
                        return map;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Try the next matching field.
                }
            }
        }
        throw new IllegalStateException("No Bukkit CommandMap found; tried " + tried);
    }

    /**
     * Command used when the plugin has no declared command. execute returns whatever the executor
     * returns, and both calls pass this wrapper as the Command argument.
     */
    private static final class BukkitCommand extends Command {
        private final CommandExecutor executor;
        private final TabCompleter completer;

        private BukkitCommand(String name, CommandExecutor executor, TabCompleter completer) {
            super(name);
            this.executor = executor;
            this.completer = completer;
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return executor.onCommand(sender, this, commandLabel, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // With no completer, tab completion offers nothing.
            return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
        }
    }
}
