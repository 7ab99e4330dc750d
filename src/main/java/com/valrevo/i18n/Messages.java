/*
 * Loads message templates from YAML into a flat map of dotted keys and renders them as Adventure
 * components or plain text. load merges a bundled /lang resource, a fallback file and a primary
 * file, while fromMap and fromStream build from a single source. Lookups do not fail: a missing
 * key renders as the key text itself, and a template that MiniMessage rejects renders as literal
 * text. Placeholders written as %name% are inserted as unparsed text. Each instance holds an
 * unmodifiable map after construction.
 */
package com.valrevo.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.yaml.snakeyaml.Yaml;

public final class Messages {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Used when DateTimeFormatter rejects the configured time-format.date pattern.
     */
    private static final DateTimeFormatter DEFAULT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Flat map from dotted paths such as categories.<id>.name to a string, a list or another
     * scalar. flatten never stores a nested map or a null as a value.
     */
    private final Map<String, Object> values;
    private final String language;

    private Messages(Map<String, Object> values, String language) {
        this.values = values;
        this.language = language;
    }

    public static Messages empty() {
        // Every lookup on this instance falls back to the key text.
        return new Messages(Map.of(), "zh_CN");
    }

    public static Messages load(Path primary, Path fallback, Consumer<String> warning) {
        // Later sources override earlier ones: bundled resource, fallback file, then primary file.
        Map<String, Object> merged = new LinkedHashMap<>();
        // The bundled resource is found by the primary file's name, so a primary file named
        // en_US.yml reads /lang/en_US.yml from the classpath.
        merged.putAll(readBundled(primary, warning));
        merged.putAll(read(fallback, warning));
        merged.putAll(read(primary, warning));
        // The language is the file name with ".yml" removed, so en_US.yml gives en_US.
        String language = primary == null ? "zh_CN" : primary.getFileName().toString().replace(".yml", "");
        // Map.copyOf throws on null values, but flatten never inserts any.
        return new Messages(Map.copyOf(merged), language);
    }

    public static Messages fromMap(Map<String, Object> map, String language) {
        Map<String, Object> flattened = new LinkedHashMap<>();
        // The map must not be null, because flatten iterates it directly.
        flatten("", map, flattened);
        return new Messages(Map.copyOf(flattened), language == null ? "zh_CN" : language);
    }

    public static Messages fromStream(InputStream stream, String language) {
        Map<String, Object> flattened = new LinkedHashMap<>();
        // The stream is closed here. A read or parse failure, or a top level that is not a map,
        // yields an instance with no messages.
        try (InputStream input = stream) {
            Object loaded = new Yaml().load(input);
            if (loaded instanceof Map<?, ?> map) {
                Map<String, Object> stringMap = new LinkedHashMap<>();
                // Keys are converted with String.valueOf, so a numeric YAML key 1 becomes "1".
                map.forEach((key, value) -> stringMap.put(String.valueOf(key), value));
                flatten("", stringMap, flattened);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return new Messages(Map.copyOf(flattened), language == null ? "zh_CN" : language);
    }

    public String language() {
        return language;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * A list returns its first element. A missing key, an empty list or a non-string scalar such
     * as a number returns the key itself.
     */
    public String raw(String key) {
        Object value = values.get(key);
        if (value instanceof String string) {
            return string;
        }
        if (value instanceof List<?> list && !list.isEmpty()) {
            return String.valueOf(list.get(0));
        }
        return key;
    }

    /**
     * Null list elements are skipped and a single string becomes a one-element list. Anything
     * else, including a missing key, gives an empty list.
     */
    public List<String> rawList(String key) {
        Object value = values.get(key);
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object element : list) {
                if (element != null) {
                    result.add(String.valueOf(element));
                }
            }
            return result;
        }
        if (value instanceof String string) {
            return List.of(string);
        }
        return List.of();
    }

    public Component component(String key) {
        return component(key, Map.of());
    }

    public Component component(String key, Map<String, String> placeholders) {
        return render(raw(key), placeholders);
    }

    public Component prefixed(String key, Map<String, String> placeholders) {
        // The prefix is rendered without placeholders. A missing prefix key renders the literal
        // word prefix.
        Component prefix = component("prefix");
        Component body = component(key, placeholders);
        return Component.empty().append(prefix).append(body);
    }

    public String plain(String key) {
        return plain(key, Map.of());
    }

    public String plain(String key, Map<String, String> placeholders) {
        return PlainTextComponentSerializer.plainText().serialize(component(key, placeholders));
    }

    public String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public List<Component> components(String key) {
        return components(key, Map.of());
    }

    public List<Component> components(String key, Map<String, String> placeholders) {
        List<String> lines = rawList(key);
        if (lines.isEmpty()) {
            // With no string or list value, this falls back to one component, which for a missing
            // key shows the key text.
            return List.of(component(key, placeholders));
        }
        List<Component> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(render(line, placeholders));
        }
        return result;
    }

    public Component render(String template, Map<String, String> placeholders) {
        if (template == null) {
            return Component.empty();
        }
        try {
            if (placeholders == null || placeholders.isEmpty()) {
                return MINI_MESSAGE.deserialize(template);
            }
            // Turn %key% markers into MiniMessage tags resolved as unparsed text.
            String prepared = template;
            // For example, with placeholder player, "Hi %player%" becomes "Hi <player>". Markers
            // for keys absent from the map stay as literal text.
            for (String key : placeholders.keySet()) {
                if (key != null && !key.isBlank()) {
                    prepared = prepared.replace("%" + key + "%", "<" + key + ">");
                }
            }
            // Unparsed placeholders insert values as plain text, so tags inside a value are not
            // interpreted. Null values become empty strings.
            TagResolver[] resolvers = placeholders.entrySet().stream()
                    .map(entry -> Placeholder.unparsed(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()))
                    .toArray(TagResolver[]::new);
            return MINI_MESSAGE.deserialize(prepared, resolvers);
        } catch (RuntimeException exception) {
            // On a parse failure the unprocessed template, including markers and tags, is shown as
            // plain text.
            return Component.text(template);
        }
    }

    public DateTimeFormatter dateFormatter() {
        String pattern = raw("time-format.date");
        try {
            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException | DateTimeParseException exception) {
            return DEFAULT_DATE;
        }
    }

    public String categoryName(String categoryId) {
        if (categoryId == null || categoryId.isBlank()) {
            return null;
        }
        // The id is trimmed and lowercased, so " Abc " and "abc" share one entry.
        String id = categoryId.trim().toLowerCase(Locale.ROOT);
        // Checked first because raw would otherwise return the key path as the name.
        if (!values.containsKey("categories." + id + ".name")) {
            return null;
        }
        String rendered = plain("categories." + id + ".name", Map.of());
        // A name that is blank after formatting is stripped is reported as absent.
        return rendered == null || rendered.isBlank() ? null : rendered;
    }

    public List<String> categoryDescription(String categoryId) {
        if (categoryId == null || categoryId.isBlank()) {
            return List.of();
        }
        String id = categoryId.trim().toLowerCase(Locale.ROOT);
        List<String> lines = rawList("categories." + id + ".description");
        if (lines.isEmpty()) {
            return List.of();
        }
        // Each line goes through MiniMessage to plain text. Lines left blank after formatting is
        // stripped are dropped.
        return lines.stream()
                .map(this::renderPlain)
                .filter(s -> !s.isBlank())
                .toList();
    }

    private String renderPlain(String template) {
        return plain(render(template, Map.of()));
    }

    private static Map<String, Object> read(Path path, Consumer<String> warning) {
        // A missing path or a non-regular file gives an empty map without a warning.
        if (path == null || !Files.isRegularFile(path)) {
            return Map.of();
        }
        try (InputStream input = Files.newInputStream(path)) {
            return read(input);
        } catch (IOException | RuntimeException exception) {
            if (warning != null) {
                warning.accept("Failed to read messages from " + path + ": " + exception.getMessage());
            }
            return Map.of();
        }
    }

    private static Map<String, Object> readBundled(Path path, Consumer<String> warning) {
        if (path == null) {
            return Map.of();
        }
        String name = path.getFileName().toString();
        try (InputStream input = Messages.class.getResourceAsStream("/lang/" + name)) {
            // A resource missing from the classpath is also silent.
            if (input == null) {
                return Map.of();
            }
            return read(input);
        } catch (IOException | RuntimeException exception) {
            if (warning != null) {
                warning.accept("Failed to read bundled messages " + name + ": " + exception.getMessage());
            }
            return Map.of();
        }
    }

    /**
     * Non-string keys are stringified before flattening. A top level that is not a map gives an
     * empty map.
     */
    private static Map<String, Object> read(InputStream input) {
        Object loaded = new Yaml().load(input);
        if (loaded instanceof Map<?, ?> map) {
            Map<String, Object> flattened = new LinkedHashMap<>();
            Map<String, Object> stringMap = new LinkedHashMap<>();
            map.forEach((key, value) -> stringMap.put(String.valueOf(key), value));
            flatten("", stringMap, flattened);
            return flattened;
        }
        return Map.of();
    }

    /**
     * Joins keys recursively with dots, so {a: {b: x}} gives a.b -> x. Lists are stored as they
     * are, null values are dropped, and an empty nested map adds no key.
     */
    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> output) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                flatten(key, nested, output);
            } else if (value != null) {
                output.put(key, value);
            }
        }
    }
}
