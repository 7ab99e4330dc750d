// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The stand-in server: its players, commands, events and scheduler; all it shows goes to one output. */
public final class Server {
    private final Consumer<String> out;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console;
    private final World world = new World("world");
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<String, Long> firstPlayed = new ConcurrentHashMap<>();

    public Server(Consumer<String> out) {
        this.out = out;
        this.logger = pluginLogger("Server");
        this.pluginManager = new PluginManager(logger);
        this.scheduler = new BukkitScheduler(logger);
        this.console = new ConsoleCommandSender(out);
    }

    public synchronized void print(String line) {
        out.accept(line);
    }

    /** A logger whose lines go to the output as "[name] LEVEL: message". */
    public Logger pluginLogger(String name) {
        Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage() + thrown);
                if (record.getThrown() != null && Boolean.getBoolean("stubs.trace")) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return pluginLogger;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }

    /** A player joins; the same name keeps its offline-mode UUID across joins and restarts. */
    public Player join(String name, boolean op) {
        long first = firstPlayed.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> System.currentTimeMillis());
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, name, id, first, world);
        player.setOp(op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    public Player quit(String name) {
        Player player = online.remove(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            player.closeInventory();
            player.setOnline(false);
        }
        return player;
    }

    public Collection<Player> getOnlinePlayers() {
        // This stub returns a copy taken at the time of the call, so later joins and quits do not
        // show in it, unlike Bukkit, which returns a live read-only view.
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name, or else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        List<Player> matches = new ArrayList<>();
        for (Player player : online.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(player);
            }
        }
        // Two or more prefix matches give null in this stub, unlike the real server, which picks
        // the matching player whose name is closest in length to the given text.
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        boolean known = commandMap.dispatch(sender, line);
        if (!known) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        }
        return known;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public void showMenu(Player player, Inventory inventory) {
        print(menuText(player, inventory));
    }

    /** A menu as text: its title, then each slot that holds more than the grey filler pane. */
    public String menuText(Player player, Inventory inventory) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder("[" + player.getName() + "] menu: " + plain.serialize(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() == Material.GRAY_STAINED_GLASS_PANE || item.getType() == Material.AIR) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            text.append("\n  ").append(slot).append(": ")
                    .append(meta != null && meta.hasDisplayName() ? plain.serialize(meta.displayName()) : item.getType().name());
            if (meta != null && meta.lore() != null) {
                meta.lore().forEach(line -> text.append(" | ").append(plain.serialize(line)));
            }
        }
        return text.toString();
    }
}
