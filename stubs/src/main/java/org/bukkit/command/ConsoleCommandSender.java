// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The server console: holds every permission and prints what it is sent. */
public final class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        out.accept("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
