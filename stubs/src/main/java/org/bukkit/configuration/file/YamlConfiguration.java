// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends ConfigurationSection {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** Reads a YAML file; a missing or unreadable file gives an empty configuration, as the server does. */
    public static YamlConfiguration loadConfiguration(Path file) {
        if (!Files.isRegularFile(file)) {
            return new YamlConfiguration(new LinkedHashMap<>());
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            return new YamlConfiguration(loaded instanceof Map<?, ?> map ? textKeys(map) : new LinkedHashMap<>());
        } catch (IOException | RuntimeException exception) {
            System.err.println("Cannot load " + file + ": " + exception.getMessage());
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }
}
