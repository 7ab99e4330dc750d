/*
 * Checks evidence capture: chat, block breaks and movement are recorded per player, and when a
 * report is filed against an online target a snapshot is saved as evidence-<id>.json and shown
 * both by /reports evidence and in the view menu. start() turns evidence, block-break capture and
 * movement capture on, with movement sampled at most every tick, then applies the caller's pairs.
 * The second test checks that the bypass permission stops recording, that a quit discards earlier
 * capture, and that capture parts switched off leave their lines out.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Evidence capture through its three listeners, the snapshot file, the command and the menu. */
class EvidenceJobTest {
    @TempDir
    Path server;

    /** Starts on the bundled config.yml in English with evidence, block breaks and movement on, plus the given pairs. */
    private Harness start(String... pairs) throws Exception {
        // Movement's minimum interval drops from 20 ticks to 1, so two moves only 0.1 seconds
        // apart are both kept as samples.
        Harness.writeConfig(server, new String[] {"evidence:\n  enabled: false", "evidence:\n  enabled: true",
                "block-break:\n    enabled: false", "block-break:\n    enabled: true",
                "movement:\n    enabled: false\n    min-interval-ticks: 20", "movement:\n    enabled: true\n    min-interval-ticks: 1"},
                pairs);
        return new Harness(server);
    }

    @Test
    void reportOnOnlineTargetSavesSnapshotShownByCommandAndMenu() throws Exception {
        try (Harness h = start()) {
            // Alice also chats, but only the target Bob's chat belongs in his snapshot.
            h.run("join Alice", "join Bob", "join Admin op", "Bob say hello I fly", "Alice say what",
                    "Bob break 1 64 2 DIAMOND_ORE", "Bob move 10 70 10", "wait 0.1", "Bob move 11 70 10",
                    "Alice /report Bob cheating flying over walls", "wait 0.3");
            assertTrue(Files.exists(server.resolve("plugins/ValreVo/data/evidence/evidence-1.json")));
            h.run("Admin /reports evidence 1");
            h.await("Evidence for report #1");
            String shown = h.await("Movement samples: 2");
            String text = h.text();
            // Location comes from Bob's latest move; the rest are the values a newly joined player
            // starts with.
            assertTrue(text.contains("Location: world 11.0, 70.0, 10.0") && text.contains("Game mode: SURVIVAL")
                    && text.contains("Health 20.0, food 20") && text.contains("Inventory (0)"), text);
            assertTrue(text.contains("Bob: hello I fly") && !text.contains("Alice: what"), text);
            assertTrue(text.contains("Blocks broken: 1") && text.contains("DIAMOND_ORE at world 1 64 2"), text);
            assertTrue(shown.contains("Movement"));

            // Clicking slot 12 in the report view opens the evidence menu, which prints lines as
            // slot: text.
            h.run("wait 0.4", "Admin /reports view 1", "Admin click 12");
            String menu = h.await("32: Movement samples: 2");
            assertTrue(h.text().contains("24: Recent chat | ") && h.text().contains("30: Blocks broken: 1 | "), h.text());
            // The movement entry in the menu shows the first sample, 10 70 10.
            assertTrue(menu.contains("world 10.0 70.0 10.0"), menu);
        }
    }

    @Test
    void bypassedAndReturningPlayersLeaveNothingAndSwitchedOffPartsStayEmpty() throws Exception {
        // Location and game-mode capture are switched off, so those lines must not appear.
        try (Harness h = start("capture:\n    location: true\n    game-mode: true",
                "capture:\n    location: false\n    game-mode: false")) {
            // Dave holds the evidence bypass, and Bob quits and rejoins between his first and
            // second actions.
            h.run("join Alice", "join Carol", "join Bob", "join Dave", "join Admin op", "Dave perm valrevo.bypass.evidence",
                    "Dave say secret", "Dave break 5 5 5 STONE", "Dave move 3 70 3",
                    "Bob say before", "Bob break 1 1 1 STONE", "Bob move 2 70 2", "quit Bob", "join Bob", "Bob say after",
                    "Alice /report Dave cheating xray", "Carol /report Bob cheating flying", "wait 0.3",
                    "Admin /reports evidence 1");
            h.await("Movement samples: 0");
            String dave = h.text();
            // Nothing Dave did was recorded.
            assertTrue(dave.contains("No chat was captured.") && dave.contains("Blocks broken: 0"), dave);
            assertFalse(dave.contains("Location:") || dave.contains("Game mode:"), dave);

            h.run("wait 0.4", "Admin /reports evidence 2");
            h.await("Movement samples: 0");
            String bob = h.text();
            // Only Bob's chat after rejoining remains; his break before the quit is gone too.
            assertTrue(bob.contains("Bob: after") && !bob.contains("Bob: before") && bob.contains("Blocks broken: 0"), bob);
        }
    }
}
