// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package io.papermc.paper.plugin.configuration;

import java.util.Map;

/** What plugin.yml says of a plugin. */
public final class PluginMeta {
    private final Map<String, Object> yaml;

    public PluginMeta(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMainClass() {
        return String.valueOf(yaml.get("main"));
    }

    /** The commands section: name to its settings; empty when none are declared. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }
}
