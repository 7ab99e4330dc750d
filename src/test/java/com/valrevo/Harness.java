package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.host.ConsoleHost;

/**
 * Runs the plugin as the console host in stubs/ does, on the compiled classes, and keeps what it prints.
 */
final class Harness implements AutoCloseable {
    private final List<String> out = new CopyOnWriteArrayList<>();
    private final ConsoleHost host;

    Harness(Path serverFolder) throws Exception {
        host = new ConsoleHost(Path.of("target/classes"), serverFolder, out::add);
        await("Loaded ");
        for (int i = 0; i < 100 && !plugin().configEditor().ready(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Writes the bundled config.yml, in English, into the server folder before a start, each "old", "new" pair
     * of the lists replaced in turn.
     */
    static Path writeConfig(Path serverFolder, String[] defaults, String... pairs) throws IOException {
        String text = Files.readString(Path.of("src/main/resources/config.yml")).replace("language: zh_CN", "language: en_US");
        List<String> all = new ArrayList<>(Arrays.asList(defaults));
        all.addAll(Arrays.asList(pairs));
        for (int i = 0; i + 1 < all.size(); i += 2) {
            assertTrue(text.contains(all.get(i)), all.get(i));
            text = text.replace(all.get(i), all.get(i + 1));
        }
        Path file = serverFolder.resolve("plugins/ValreVo/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    /** Runs the input lines and gives what they printed. */
    List<String> run(String... lines) throws InterruptedException {
        out.clear();
        for (String line : lines) {
            host.handle(line);
        }
        return new ArrayList<>(out);
    }

    /** Everything printed so far, in one text. */
    String text() {
        return String.join("\n", out);
    }

    /** Waits until a printed line contains the text, then until the main thread has sent the lines beside it. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : out) {
                if (line.contains(text)) {
                    host.server().getScheduler().callOnMain(() -> null);
                    return line;
                }
            }
            Thread.sleep(50);
        }
        fail("Never printed: " + text + "\n" + text());
        return null;
    }

    ValreVoPlugin plugin() {
        return (ValreVoPlugin) host.plugin();
    }

    @Override
    public void close() {
        host.stop();
    }
}
