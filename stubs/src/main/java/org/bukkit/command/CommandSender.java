// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }
}
