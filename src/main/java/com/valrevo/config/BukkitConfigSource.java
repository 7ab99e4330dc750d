/*
 * Adapts a Bukkit ConfigurationSection to ConfigSource, returning the caller's fallback whenever
 * the section or a value is absent. A null wrapped section acts as an empty tree: each getter
 * yields its fallback, keys is empty, and section() returns another null-backed source, so callers
 * can chain section lookups without null checks.
 */
package com.valrevo.config;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * {@link ConfigSource} backed by a Bukkit {@link ConfigurationSection}.
 */
public final class BukkitConfigSource implements ConfigSource {

    private final ConfigurationSection section;

    public BukkitConfigSource(ConfigurationSection section) {
        this.section = section;
    }

    @Override
    public String getString(String path, String fallback) {
        if (section == null) {
            return fallback;
        }
        String value = section.getString(path);
        return value == null ? fallback : value;
    }

    @Override
    public int getInt(String path, int fallback) {
        return section == null ? fallback : section.getInt(path, fallback);
    }

    @Override
    public boolean getBoolean(String path, boolean fallback) {
        return section == null ? fallback : section.getBoolean(path, fallback);
    }

    @Override
    public List<String> getStringList(String path, List<String> fallback) {
        // Bukkit's getStringList gives an empty list for a missing or non-list path, so the isList
        // check is what lets the caller's fallback win instead.
        if (section != null && section.isList(path)) {
            return section.getStringList(path);
        }
        return fallback;
    }

    @Override
    public Set<String> keys(String path) {
        if (section == null) {
            return Set.of();
        }
        // A null or blank path means the wrapped section itself, listing only its direct children
        // (getKeys(false)), not nested paths.
        if (path == null || path.isBlank()) {
            return section.getKeys(false);
        }
        ConfigurationSection child = section.getConfigurationSection(path);
        return child == null ? Set.of() : child.getKeys(false);
    }

    @Override
    public boolean isSection(String path) {
        if (section == null) {
            return false;
        }
        if (path == null || path.isBlank()) {
            return true;
        }
        return section.isConfigurationSection(path);
    }

    @Override
    public ConfigSource section(String path) {
        if (section == null) {
            return new BukkitConfigSource(null);
        }
        if (path == null || path.isBlank()) {
            return this;
        }
        // A missing child makes getConfigurationSection return null, which yields a source that
        // answers with fallbacks everywhere.
        return new BukkitConfigSource(section.getConfigurationSection(path));
    }
}
