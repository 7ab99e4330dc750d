// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {
    }

    /** Removes every handler of the listener from the server's plugin manager. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
