/*
 * Checks the en_US and zh_CN message files against the code. Both files must hold the same
 * flattened keys. Every key the code names must exist either as a leaf or as a section above
 * leaves. Every message must render to plain text with no leftover tag. The named keys are
 * collected in two ways: by scanning source files for quoted dotted literals whose first segment
 * is a top-level section of the English file, and from the label, description and type-name keys
 * that ConfigLabels builds from ConfigKeys.
 */
package com.valrevo.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrevo.config.ConfigKey;
import com.valrevo.config.ConfigKeys;
import com.valrevo.config.ConfigLabels;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class LanguageFilesTest {
    /**
     * Matches a quoted, lower-case literal with at least one dot, such as "a.b-c", and captures it
     * without the quotes. Any upper-case letter or underscore keeps a string out.
     */
    private static final Pattern LITERAL = Pattern.compile("\"([a-z][a-z0-9-]*(?:\\.[a-z0-9-]+)+)\"");

    private static Map<String, Object> flat(String file) throws Exception {
        Map<String, Object> flat = new TreeMap<>();
        try (InputStream input = LanguageFilesTest.class.getResourceAsStream("/lang/" + file)) {
            flatten("", new Yaml().load(input), flat);
        }
        return flat;
    }

    /**
     * Nested maps become dotted keys, so {a: {b: x}} gives a.b = x. Lists and scalars are leaves,
     * so a list value is stored whole under its key.
     */
    private static void flatten(String prefix, Object value, Map<String, Object> out) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, child) -> flatten(prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key, child, out));
        } else {
            out.put(prefix, value);
        }
    }

    /** The keys the code names: message keys written in src/ as literals, and the families built at run time. */
    private static Set<String> keysTheCodeNames(Set<String> sections) throws Exception {
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        // Paths containing config followed by the separator and Config are skipped, so strings in
        // those config classes are not taken as message keys. Their keys are added from ConfigKeys
        // further down instead.
        try (Stream<Path> walk = Files.walk(Path.of("src/main/java"))) {
            sources = walk.filter(path -> path.toString().endsWith(".java")
                    && !path.toString().contains("config" + java.io.File.separator + "Config")).toList();
        }
        for (Path source : sources) {
            Matcher matcher = LITERAL.matcher(Files.readString(source));
            while (matcher.find()) {
                String key = matcher.group(1);
                // A literal counts only if its first segment (a for a.b.c) is a top-level section
                // of the English file. Names ending in .yml are treated as file names, not keys.
                if (sections.contains(key.substring(0, key.indexOf('.'))) && !key.endsWith(".yml")) {
                    keys.add(key);
                }
            }
        }
        // Every config path needs a label key and a description key, and every section needs its
        // own pair. Each ConfigKey.Kind needs a type-name key made of TYPE_NAME_PREFIX plus the
        // constant name in lower case.
        for (ConfigKey key : ConfigKeys.all()) {
            keys.add(ConfigLabels.labelKey(key.path()));
            keys.add(ConfigLabels.descriptionKey(key.path()));
        }
        for (String section : ConfigKeys.sections()) {
            keys.add(ConfigLabels.sectionLabelKey(section));
            keys.add(ConfigLabels.sectionDescriptionKey(section));
        }
        for (ConfigKey.Kind kind : ConfigKey.Kind.values()) {
            keys.add(ConfigLabels.TYPE_NAME_PREFIX + kind.name().toLowerCase(java.util.Locale.ROOT));
        }
        return keys;
    }

    @Test
    void bothLanguagesHoldEveryKeyTheCodeNames() throws Exception {
        Map<String, Object> english = flat("en_US.yml");
        Map<String, Object> chinese = flat("zh_CN.yml");
        // Both files must match key for key after flattening, so a key added to one language must
        // also be added to the other.
        assertEquals(english.keySet(), chinese.keySet());
        Set<String> sections = new TreeSet<>();
        english.keySet().forEach(key -> sections.add(key.split("\\.")[0]));
        List<String> missing = new ArrayList<>(keysTheCodeNames(sections));
        // A named key passes if it is a leaf or a prefix of leaves, so x.y still counts as present
        // when only x.y.z is defined.
        missing.removeIf(key -> english.containsKey(key) || english.keySet().stream().anyMatch(k -> k.startsWith(key + ".")));
        assertEquals(List.of(), missing);
        for (Map.Entry<String, Object> entry : chinese.entrySet()) {
            Object value = entry.getValue();
            // Each Chinese value must be text or a list, and must be a list exactly where the
            // English value is one. An unquoted value that YAML reads as a number or a boolean
            // fails here.
            assertTrue(value instanceof String || value instanceof List, entry.getKey() + " reads as " + value);
            assertEquals(english.get(entry.getKey()) instanceof List, value instanceof List, entry.getKey());
        }
    }

    @Test
    void everyMessageRendersWithoutRawTags() throws Exception {
        for (String language : List.of("en_US", "zh_CN")) {
            Path file = Path.of("src/main/resources/lang/" + language + ".yml");
            // Loads from the source tree rather than the classpath, passes the same path as both
            // file arguments, and discards warnings.
            Messages messages = Messages.load(file, file, warning -> { });
            for (String key : flat(language + ".yml").keySet()) {
                String text = PlainTextComponentSerializer.plainText().serialize(messages.component(key));
                // Fails when the plain text still contains < or is nothing but the key itself,
                // which catches tags that were not rendered.
                assertFalse(text.contains("<") || text.equals(key), language + " " + key + ": " + text);
            }
        }
    }
}
