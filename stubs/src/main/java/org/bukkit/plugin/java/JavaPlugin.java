// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin's base class: the host hands it its server, plugin.yml, data folder and class loader. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader resources;
    private Logger logger;
    private YamlConfiguration config;
    private volatile boolean enabled;

    public final void initialize(Server server, PluginMeta meta, File dataFolder, ClassLoader resources) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = server.pluginLogger(meta.getName());
    }

    /** Enables or disables the plugin, calling onEnable or onDisable; a failing enable leaves it disabled. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) {
            return;
        }
        enabled = enable;
        try {
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        } catch (RuntimeException exception) {
            logger.log(java.util.logging.Level.SEVERE, "Error while " + (enable ? "enabling " : "disabling ") + getName(), exception);
            if (enable) {
                setEnabled(false);
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** A resource of the plugin's own jar, or null. */
    public InputStream getResource(String path) {
        return resources.getResourceAsStream(path);
    }

    /** Copies a resource of the jar into the data folder; an existing file stays unless replace is set. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        try (InputStream input = getResource(path.replace('\\', '/'))) {
            if (input == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            Path target = dataFolder.toPath().resolve(path);
            if (Files.exists(target) && !replace) {
                logger.warning("Could not save " + target.getFileName() + " to " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        if (!Files.exists(dataFolder.toPath().resolve("config.yml"))) {
            saveResource("config.yml", false);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(dataFolder.toPath().resolve("config.yml"));
    }

    /** The plugin.yml command of that name, or null when plugin.yml declares none. */
    public PluginCommand getCommand(String name) {
        return server.getCommandMap().getCommand(name) instanceof PluginCommand command ? command : null;
    }
}
