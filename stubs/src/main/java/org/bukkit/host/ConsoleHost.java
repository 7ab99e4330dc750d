// Stand-in for the Paper server: a console host that loads a plugin jar and drives it from standard input.
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: ConsoleHost PLUGIN_JAR SERVER_FOLDER, then one input line at a time:
 * join NAME [op] | quit NAME | NAME /command args | /command args | NAME say text | NAME tab /command args
 * | NAME perm PERMISSION [true|false] | NAME give MATERIAL [AMOUNT] | NAME click SLOT [right|shift] | NAME break X Y Z [MATERIAL] | NAME move X Y Z | wait SECONDS | stop
 */
public final class ConsoleHost {
    private final Server server;
    private final JavaPlugin plugin;

    public ConsoleHost(Path pluginJar, Path serverFolder, Consumer<String> out) throws IOException, ReflectiveOperationException {
        server = new Server(out);
        Bukkit.setServer(server);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, ConsoleHost.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException("No plugin.yml in " + pluginJar);
        }
        Map<String, Object> yaml;
        try (InputStream input = descriptor.openStream()) {
            yaml = new Yaml().load(input);
        }
        PluginMeta meta = new PluginMeta(yaml);
        meta.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name);
            // Only aliases are read from each command's settings here, whereas the server also
            // applies the description, usage and permission given in plugin.yml.
            if (settings instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases) {
                command.setAliases(aliases.stream().map(String::valueOf).toList());
            }
            server.getCommandMap().register(meta.getName().toLowerCase(Locale.ROOT), command);
        });
        plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
        plugin.initialize(server, meta, serverFolder.resolve("plugins").resolve(meta.getName()).toFile(), loader);
        server.getScheduler().callOnMain(() -> {
            plugin.setEnabled(true);
            return null;
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ConsoleHost PLUGIN_JAR SERVER_FOLDER");
            System.exit(2);
        }
        ConsoleHost host = new ConsoleHost(Path.of(args[0]), Path.of(args[1]), System.out::println);
        boolean echo = System.console() == null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (echo && !line.isBlank()) {
                System.out.println("> " + line);
            }
            host.handle(line);
        }
        host.stop();
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Runs one input line, then waits until the main thread has run what the line queued on it. */
    public void handle(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return;
        }
        try {
            dispatch(line, words);
        } catch (IllegalArgumentException | IndexOutOfBoundsException unreadable) {
            // A line whose words can't be read (a number, a material, a missing word) is refused like an unknown one.
            server.print("[host] unknown input: " + line);
        }
        onMain(() -> { });
    }

    private void dispatch(String line, String[] words) throws InterruptedException {
        if (words[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else if (words[0].startsWith("/")) {
            onMain(() -> server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1)));
        } else if (words[0].equals("join") && words.length > 1) {
            onMain(() -> server.getPluginManager().callEvent(new PlayerJoinEvent(
                    server.join(words[1], words.length > 2 && words[2].equals("op")))));
        } else if (words[0].equals("quit") && words.length > 1) {
            onMain(() -> {
                Player player = server.getPlayerExact(words[1]);
                if (player != null) {
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.quit(words[1]);
                }
            });
        } else if (words.length > 1 && server.getPlayerExact(words[0]) != null) {
            playerAction(server.getPlayerExact(words[0]), words, line.stripLeading().substring(words[0].length()).stripLeading());
        } else {
            server.print("[host] unknown input or player not online: " + line);
        }
    }

    private void playerAction(Player player, String[] words, String rest) throws InterruptedException {
        switch (words[1]) {
            case "say" -> {
                AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(rest.substring(3).trim()));
                CompletableFuture.runAsync(() -> server.getPluginManager().callEvent(chat)).join();
                if (!chat.isCancelled()) {
                    server.print("[chat] <" + player.getName() + "> " + rest.substring(3).trim());
                }
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                        words.length > 3 ? Integer.parseInt(words[3]) : 1);
                onMain(() -> {
                    Inventory inventory = player.getInventory();
                    for (int slot = 0; slot < inventory.getSize(); slot++) {
                        if (inventory.getItem(slot) == null) {
                            inventory.setItem(slot, item);
                            return;
                        }
                    }
                });
            }
            case "perm" -> player.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
            case "tab" -> {
                String typed = rest.substring(3).stripLeading().substring(1);
                onMain(() -> server.print("[" + player.getName() + "] tab: " + server.getCommandMap().tabComplete(player, typed)));
            }
            case "click" -> {
                int slot = Integer.parseInt(words[2]);
                onMain(() -> {
                    if (player.getOpenInventory() == null) {
                        server.print("[host] " + player.getName() + " has no menu open");
                        return;
                    }
                    List<String> kind = Arrays.asList(words).subList(3, words.length);
                    InventoryView view = player.getOpenInventory();
                    String before = server.menuText(player, view.getTopInventory());
                    server.getPluginManager().callEvent(new InventoryClickEvent(view, slot, kind.contains("right"), kind.contains("shift")));
                    // A menu changed in place, without opening another, is shown again.
                    if (player.getOpenInventory() == view && !before.equals(server.menuText(player, view.getTopInventory()))) {
                        server.showMenu(player, view.getTopInventory());
                    }
                });
            }
            case "break" -> {
                Block block = new Block(player.getWorld(), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), words.length > 5 ? Material.valueOf(words[5].toUpperCase(Locale.ROOT)) : Material.STONE);
                onMain(() -> server.getPluginManager().callEvent(new BlockBreakEvent(block, player)));
            }
            case "move" -> {
                Location to = new Location(player.getWorld(), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                onMain(() -> {
                    PlayerMoveEvent move = new PlayerMoveEvent(player, player.getLocation(), to);
                    server.getPluginManager().callEvent(move);
                    if (!move.isCancelled()) {
                        player.teleport(to);
                    }
                });
            }
            default -> onMain(() -> {
                if (rest.startsWith("/")) {
                    server.dispatchCommand(player, rest.substring(1));
                } else {
                    server.print("[host] unknown input: " + rest);
                }
            });
        }
    }

    /** Disables the plugin on the main thread, then stops the scheduler. */
    public void stop() {
        onMain(() -> plugin.setEnabled(false));
        server.getScheduler().shutdown();
    }

    private void onMain(Runnable work) {
        server.getScheduler().callOnMain(() -> {
            work.run();
            return null;
        });
    }
}
