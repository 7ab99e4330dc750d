/*
 * Checks the config layer against the bundled config.yml, read straight from the source tree.
 * YamlDocument.set must edit the text in place: it changes only the line of an existing scalar and
 * inserts keys that are missing. parse and setValue do the same edits on a map. ConfigLoader reads
 * such a map through a MapConfigSource into a PluginConfig, reports problems through the consumer
 * it is given, and falls back to defaults when values are absent.
 */
package com.valrevo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrevo.core.ReportCategory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    private static String bundled() throws Exception {
        return Files.readString(Path.of("src/main/resources/config.yml"));
    }

    @Test
    void yamlDocumentSetChangesOneScalarAndKeepsTheRest() throws Exception {
        String text = bundled();
        String changed = YamlDocument.set(text, "limits.command-cooldown-millis", 2500L);
        List<String> before = text.lines().toList();
        List<String> after = changed.lines().toList();
        // The line count must stay the same and exactly one line may differ, so the new value has
        // to replace the old one on its own line instead of being appended.
        assertEquals(before.size(), after.size());
        int differing = 0;
        for (int i = 0; i < before.size(); i++) {
            differing += before.get(i).equals(after.get(i)) ? 0 : 1;
        }
        assertEquals(1, differing);
        Map<String, Object> expected = YamlDocument.parse(text);
        YamlDocument.setValue(expected, "limits.command-cooldown-millis", 2500L);
        // Comparing the printed trees checks that editing the text with set and editing the parsed
        // map with setValue give the same result.
        assertEquals(expected.toString(), YamlDocument.parse(changed).toString());

        // A missing key lands under its parent, and text YAML would read as a boolean stays text.
        String added = YamlDocument.set(changed, "storage.directory", "yes");
        // reports.extra does not exist yet, so set has to create that section as well as the flag
        // under it.
        added = YamlDocument.set(added, "reports.extra.flag", true);
        Map<String, Object> parsed = YamlDocument.parse(added);
        assertEquals("yes", ((Map<?, ?>) parsed.get("storage")).get("directory"));
        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) parsed.get("reports")).get("extra")).get("flag"));
        assertTrue(added.contains("# Evidence capture"));
    }

    @Test
    void loaderReadsLongValuesDottedPathsAndCategoryOrderFromMaps() throws Exception {
        Map<String, Object> values = YamlDocument.parse(bundled());
        YamlDocument.setValue(values, "limits.command-cooldown-millis", 2500L);
        YamlDocument.setValue(values, "notifications.webhook.events.created", false);
        YamlDocument.setValue(values, "notifications.broadcast.enabled", true);
        List<String> warnings = new ArrayList<>();
        // warnings::add is the loader's only outlet for problems here, so the empty list checked
        // below means nothing in the edited map was rejected.
        PluginConfig config = new ConfigLoader(warnings::add).load(new MapConfigSource(values));

        assertEquals(List.of(), warnings);
        assertEquals(2500L, config.limits().commandCooldownMillis());
        assertFalse(config.notifications().webhook().eventCreated());
        assertTrue(config.notifications().webhook().eventClaimed());
        assertTrue(config.notifications().broadcastEnabled());
        List<String> ids = config.categories().stream().map(ReportCategory::id).toList();
        // Category ids must come out in the same order as the keys of reports.categories in the
        // parsed map, so any reordering in the loader fails here.
        assertEquals(new ArrayList<>(((Map<?, ?>) ((Map<?, ?>) values.get("reports")).get("categories")).keySet()), ids);

        // An empty source reads as every default, with a warning for each absent number.
        List<String> emptyWarnings = new ArrayList<>();
        // Map.of() has no sections at all, so the 1000 cooldown comes from the loader's own
        // default, not from the bundled file.
        PluginConfig defaults = new ConfigLoader(emptyWarnings::add).load(new MapConfigSource(Map.of()));
        assertEquals(1000L, defaults.limits().commandCooldownMillis());
        assertFalse(emptyWarnings.isEmpty());
    }
}
