package com.valrevo.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link ConfigSource} over nested maps, such as the tree {@link YamlDocument#parse} returns. Each
 * accessor reads values the way {@link BukkitConfigSource} does, so a candidate config validated
 * here loads the same on the server.
 */
public final class MapConfigSource implements ConfigSource {

    /** May be null, which reads as an empty tree. The map is read as given, never copied. */
    private final Map<String, ?> values;

    public MapConfigSource(Map<String, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    @Override
    public String getString(String path, String fallback) {
        // Like Bukkit, any present value is returned as text, so a number 5 reads as "5".
        Object value = get(path);
        return value == null ? fallback : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int fallback) {
        // Any Number counts, so a Long stored by the config editor is read like a parsed Integer.
        // Text such as "5" gets the fallback, as it does in Bukkit.
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    @Override
    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean value ? value : fallback;
    }

    @Override
    public List<String> getStringList(String path, List<String> fallback) {
        if (!(get(path) instanceof List<?> list)) {
            return fallback;
        }
        // Strings, numbers, booleans and characters become text; nulls, maps and nested lists are
        // dropped, as Bukkit's getStringList does.
        List<String> result = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public Set<String> keys(String path) {
        Object node = path == null || path.isBlank() ? values : get(path);
        if (!(node instanceof Map<?, ?> map)) {
            return Set.of();
        }
        // Insertion order is kept, and keys holding null are left out because Bukkit drops them
        // on load.
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            if (value != null) {
                keys.add(String.valueOf(key));
            }
        });
        return keys;
    }

    @Override
    public boolean isSection(String path) {
        if (path == null || path.isBlank()) {
            return true;
        }
        return get(path) instanceof Map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigSource section(String path) {
        if (path == null || path.isBlank()) {
            return this;
        }
        // A missing or scalar child reads as an empty section, so chained section() calls return
        // defaults rather than failing on the first missing level.
        Object node = get(path);
        return new MapConfigSource(node instanceof Map ? (Map<String, ?>) node : null);
    }

    /** Walks a dotted path through nested maps; null when any level is missing or not a map. */
    private Object get(String path) {
        if (path == null) {
            return null;
        }
        Object node = values;
        for (String key : path.split("\\.", -1)) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }
}
