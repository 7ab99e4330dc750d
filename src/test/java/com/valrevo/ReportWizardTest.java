/*
 * Walks the /report menus by script: "click N" presses slot N of the open menu and "say" sends a
 * chat line, which an open prompt takes privately instead of broadcasting it as [chat]. Reuses
 * start and said from PlayerCommandTest, so the command cooldown is off and output comes back as
 * one joined string. CHAT_ON and with build the config edit pairs for the test that uses the
 * chat-line picker. Each test checks what a sequence of clicks leads to: the next menu, a refusal
 * message, or a report stored in the repository.
 */
package com.valrevo;

import static com.valrevo.PlayerCommandTest.said;
import static com.valrevo.PlayerCommandTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrevo.core.Report;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /report menus (player, reason, chat lines, confirmation) and the chat prompts they ask through. */
class ReportWizardTest {
    /**
     * Two old/new pairs; the leading spaces and nested keys make each old text match only that
     * block of the bundled config.
     */
    private static final String[] CHAT_ON = {
            "  chat-report:\n    enabled: false", "  chat-report:\n    enabled: true",
            "evidence:\n  enabled: false", "evidence:\n  enabled: true"};

    @TempDir
    Path server;

    /**
     * Returns a new array with the base pairs first, then the extra ones; base itself is not
     * changed.
     */
    private static String[] with(String[] base, String... more) {
        List<String> all = new ArrayList<>(List.of(base));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    @Test
    void wizardFilesReportFromPickedPlayerReasonAndTypedDetail() throws Exception {
        try (Harness harness = start(server)) {
            // The player menu lists online players other than the one who opened it.
            String out = said(harness, "join Alice", "join Bob", "join Carol", "Alice /report");
            assertTrue(out.contains("  0: Bob |") && out.contains("  1: Carol |"), out);
            assertFalse(out.contains(": Alice |"), out);
            // Slot 42 opens a name search prompt; "car" is taken privately and narrows the list to
            // Carol.
            out = said(harness, "Alice click 42", "Alice say car");
            assertTrue(out.contains("Type part of a player name in chat"), out);
            assertTrue(out.contains("  0: Carol |") && !out.contains(": Bob |") && !out.contains("[chat]"), out);
            // Carol is picked, slot 48 steps back from the reason menu to the player menu, Carol
            // is picked again and slot 0 chooses Cheating, which reaches the confirmation with no
            // detail yet.
            out = said(harness, "Alice click 0", "Alice click 48", "Alice click 0", "Alice click 0");
            assertTrue(out.matches("(?s).*Choose a reason.*Choose a player.*Choose a reason.*Confirm.*Player: Carol.*"
                    + "Reason: Cheating.*No details yet.*"), out);
            // Slot 31 prompts for the detail, the typed line becomes it, and slot 29 submits;
            // after submitting no menu is open, so a further click finds nothing.
            out = said(harness, "Alice click 31", "Alice say flying over walls", "Alice click 29");
            assertTrue(out.contains("Details: flying over walls") && !out.contains("[chat]"), out);
            assertTrue(out.contains("[Alice] [ValreVo] Report #1 against Carol submitted."), out);
            Report report = harness.plugin().repository().get(1).orElseThrow();
            assertEquals("cheating", report.category());
            assertEquals("flying over walls", report.detail());
            assertTrue(said(harness, "Alice click 29").contains("Alice has no menu open"));
        }
    }

    @Test
    void menusPageOrderAndGoBackOrClose() throws Exception {
        // Self-reports are allowed, so P10 appears in its own list, and griefing is disabled, so
        // the reason menu keeps only Cheating, Chat and Other.
        try (Harness harness = start(server, "block-self-report: true", "block-self-report: false",
                "    griefing:\n      display: \"<gold>Griefing</gold>\"\n      icon: LAVA_BUCKET\n      aliases:\n"
                        + "        - grief\n      enabled: true",
                "    griefing:\n      display: \"<gold>Griefing</gold>\"\n      icon: LAVA_BUCKET\n      aliases:\n"
                        + "        - grief\n      enabled: false")) {
            List<String> joins = new ArrayList<>();
            // Thirty players, P10 to P39, which is more than one page of the player menu holds.
            for (int i = 10; i < 40; i++) {
                joins.add("join P" + i);
            }
            said(harness, joins.toArray(String[]::new));
            String out = said(harness, "P10 /report");
            // The first page holds slots 0 to 27, which is 28 players, so 30 players need 2 pages,
            // with P38 and P39 on the second page.
            assertTrue(out.contains("  0: P10 |") && out.contains("  27: P37 |") && out.contains("Page 1/2"), out);
            out = said(harness, "P10 click 53");
            assertTrue(out.contains("  0: P38 |") && out.contains("  1: P39 |") && out.contains("  45: Previous page"), out);
            // Slot 45 returns to page 1, and slot 1 picks P11 to reach the reason menu.
            out = said(harness, "P10 click 45", "P10 click 1");
            assertTrue(out.contains("  0: P10 |"), out);
            assertTrue(out.matches("(?s).*Choose a reason\n  0: Cheating.*\n  1: Chat.*\n  2: Other.*"), out);
            // Slot 50 closes the menu outright. On the first menu, slot 48, which steps back from
            // the reason menu, has nowhere to go, so it cancels the wizard.
            out = said(harness, "P10 click 50", "P10 click 0");
            assertTrue(out.contains("P10 has no menu open"), out);
            out = said(harness, "P10 /report", "P10 click 48", "P10 click 0");
            assertTrue(out.contains("[P10] [ValreVo] Cancelled.") && out.contains("P10 has no menu open"), out);
        }
    }

    @Test
    void chatPickerSelectsWithinLimitAndFilesTheLines() throws Exception {
        // The picker allows at most 2 selected lines.
        try (Harness harness = start(server, with(CHAT_ON, "max-selected: 5", "max-selected: 2"))) {
            // The waits keep Bob's three lines in time order; slot 1 of the reason menu opens the
            // picker for Bob's chat.
            String out = said(harness, "join Alice", "join Bob", "Bob say first line", "wait 0.01",
                    "Bob say second line", "wait 0.01", "Bob say third line", "Alice /report Bob", "Alice click 1");
            assertTrue(out.matches("(?s).*Chat of Bob · page 1\n  0: .*first line.*\n  1: .*second line.*"
                    + "\n  2: .*third line.*"), out);
            out = said(harness, "Alice click 42", "Alice click 0", "Alice click 1", "Alice click 2");
            assertTrue(out.contains("Pick at least one chat line first."), out);
            assertTrue(out.contains("You can pick at most 2 lines.") && out.contains("Continue (2/2)"), out);
            out = said(harness, "Alice click 0", "Alice click 2");
            assertTrue(out.matches("(?s).*0: .*first line \\| Not picked.*2: .*third line \\| Picked.*"), out);
            out = said(harness, "Alice click 40", "Alice click 1", "Alice click 42");
            assertTrue(out.contains("Continue (0/2)"), out);
            assertTrue(out.matches("(?s).*Confirm.*Chat lines: 1 .*Bob: second line.*"), out);
            out = said(harness, "Alice click 27", "Alice click 42", "Alice click 29");
            assertTrue(out.contains("1: Bob") && out.contains("second line | Picked"), out);
            assertTrue(out.contains("Report #1 against Bob submitted."), out);
            Report report = harness.plugin().repository().get(1).orElseThrow();
            assertEquals("chat", report.category());
            assertEquals(List.of("second line"), report.chatSelections().stream().map(s -> s.message()).toList());
        }
    }

    @Test
    void confirmationKeepsRefusedReportOpenAndCancelEndsWizard() throws Exception {
        // The blocked word only trips when the confirmation is submitted.
        try (Harness harness = start(server, "blocked-words: []", "blocked-words: [noob]")) {
            // The typed detail holds "noob", so pressing submit on the confirmation is refused.
            String out = said(harness, "join Alice", "join Bob", "Alice /report Bob", "Alice click 0",
                    "Alice click 31", "Alice say what a noob", "Alice click 29");
            assertTrue(out.contains("contains a blocked word: noob"), out);
            // The refused confirmation stayed open, so slot 33 still works and cancels; afterwards
            // the submit slot finds no menu.
            out = said(harness, "Alice click 33", "Alice click 29");
            assertTrue(out.contains("[Alice] [ValreVo] Cancelled.") && out.contains("Alice has no menu open"), out);
            assertEquals(0, harness.plugin().repository().size());
        }
    }

    @Test
    void chatPromptTakesAnswerPrivatelyAndEndsOnCancelEmptyOrTimeout() throws Exception {
        // A 10 s timeout lets the last step wait it out quickly.
        try (Harness harness = start(server, "pending-timeout-seconds: 120", "pending-timeout-seconds: 10")) {
            // The answer "cancel" ends the prompt and is not broadcast; the next chat line goes to
            // public chat again.
            String out = said(harness, "join Alice", "join Bob", "Alice /report", "Alice click 42", "Alice say cancel",
                    "Alice say hello all");
            assertTrue(out.contains("[Alice] [ValreVo] Cancelled.") && !out.contains("<Alice> cancel"), out);
            assertTrue(out.contains("[chat] <Alice> hello all"), out);
            // A whitespace-only answer is refused. /report cancel ends a second open prompt, so
            // "bo" is broadcast.
            out = said(harness, "Alice /report", "Alice click 42", "Alice say    ", "Alice /report", "Alice click 42",
                    "Alice /report cancel", "Alice say bo");
            assertTrue(out.contains("Invalid input (None)."), out);
            assertTrue(out.contains("[Alice] [ValreVo] Cancelled.") && out.contains("[chat] <Alice> bo"), out);
            // 9.5 s of the 10 s pass in the script, and await blocks until the timeout message
            // arrives; only then does chat go public again.
            said(harness, "Alice /report", "Alice click 42", "wait 9.5");
            harness.await("Your chat input timed out.");
            assertTrue(said(harness, "Alice say bo").contains("[chat] <Alice> bo"));
        }
    }
}
