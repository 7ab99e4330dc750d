// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();
}
