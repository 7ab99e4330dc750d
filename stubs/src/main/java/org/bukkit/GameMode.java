// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
