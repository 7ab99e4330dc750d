// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

/** A player on the stand-in server; what they are sent is kept and printed by the server. */
public final class Player implements HumanEntity {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final long firstPlayed;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20.0;
    private volatile int foodLevel = 20;
    private volatile int level;
    private volatile int ping = 20;
    private volatile boolean onGround = true;
    private volatile InventoryView openView;

    public Player(Server server, String name, UUID uniqueId, long firstPlayed, World world) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.firstPlayed = firstPlayed;
        this.location = new Location(world, 0.5, 64, 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or takes a permission, as a permissions plugin would. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** A set permission wins; a registered one follows its default; an unknown one is held by operators. */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.containsKey(permission)) {
            return permissions.get(permission);
        }
        Permission known = Bukkit.getPluginManager().getPermission(permission);
        return known == null ? op : known.getDefault().grants(op);
    }

    @Override
    public void sendMessage(Component message) {
        received.add(message);
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public List<Component> received() {
        return received;
    }

    public boolean performCommand(String line) {
        return server.getCommandMap().dispatch(this, line);
    }

    /**
     * Only prints the sound name here, ignoring the location, volume and pitch that Bukkit would
     * use to play it.
     */
    public void playSound(Location at, String sound, float volume, float pitch) {
        server.print("[" + name + "] (sound " + sound + ")");
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Only sets the location and always returns true here, whereas Bukkit's teleport fires a
     * PlayerTeleportEvent and returns false when it is cancelled.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public double getHealth() {
        return health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getPing() {
        return ping;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, this);
        server.showMenu(this, top);
        return openView;
    }

    /**
     * Only forgets the open view here, whereas Bukkit also fires an InventoryCloseEvent.
     */
    public void closeInventory() {
        openView = null;
    }

    /** The open menu, or null when the player has none open. */
    public InventoryView getOpenInventory() {
        return openView;
    }
}
