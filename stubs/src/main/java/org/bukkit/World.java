// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit;

public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
