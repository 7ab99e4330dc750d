/*
 * Drives a started plugin through scripted lines (joins, player commands, clicks, waits and tab
 * requests) and checks the chat output and the report repository. Each test starts a fresh Harness
 * through start, which turns the command cooldown off and applies the test's own old/new config
 * pairs, so only the limits a test switches on can refuse it. said joins all output into one
 * newline-separated string, so asserts can use contains or a (?s) regex across several messages.
 * Tests that start two servers give each its own subfolder, a and b, so the two never share files.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrevo.core.Report;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /report typed by players: direct reports and their refusals, own reports, replies and tab completion. */
class PlayerCommandTest {
    /**
     * JUnit hands each test a new empty directory as the server root, so config and stored reports
     * never carry over between tests.
     */
    @TempDir
    Path server;

    /** Starts the plugin on a config.yml made from the bundled one, each edit a pair of old and new text. */
    static Harness start(Path folder, String... edits) throws Exception {
        // The fixed pair sets the bundled command-cooldown-millis from 1000 to 0, so back-to-back
        // commands in a script are not throttled; the caller's edits are further old/new pairs of
        // literal config text.
        Harness.writeConfig(folder, new String[] {"command-cooldown-millis: 1000", "command-cooldown-millis: 0"}, edits);
        return new Harness(folder);
    }

    /**
     * Each output line carries its recipient prefix, such as [Alice] or [console], which is what
     * the asserts match on.
     */
    static String said(Harness harness, String... lines) throws InterruptedException {
        return String.join("\n", harness.run(lines));
    }

    @Test
    void directReportIsFiledInNamedOrDefaultCategory() throws Exception {
        // Cooldown, same-target interval and duplicate window are all set to 0, so Alice can
        // report Bob twice in a row.
        try (Harness harness = start(server, "  cooldown-seconds: 60\n", "  cooldown-seconds: 0\n",
                "same-target-interval-seconds: 300", "same-target-interval-seconds: 0",
                "duplicate-window-seconds: 600", "duplicate-window-seconds: 0")) {
            // In the first report "grief" is taken as the category word and left out of the
            // detail; "broke" is not a category, so the whole text of the second report becomes
            // its detail under "other". A line with no sender runs as the console, which is
            // refused.
            String out = said(harness, "join Alice", "join Bob",
                    "Alice /report Bob grief broke my house", "Alice /report Bob broke it again",
                    "/report Bob cheating flying");
            assertTrue(out.contains("[Alice] [ValreVo] Report #1 against Bob submitted."), out);
            assertTrue(out.contains("[Alice] [ValreVo] Report #2 against Bob submitted."), out);
            assertTrue(out.contains("[console] [ValreVo] Only players can do this."), out);
            // get returns an Optional, and orElseThrow fails the test if that id was never stored;
            // ids count up from 1 in filing order.
            Report first = harness.plugin().repository().get(1).orElseThrow();
            Report second = harness.plugin().repository().get(2).orElseThrow();
            assertEquals("griefing", first.category());
            assertEquals("broke my house", first.detail());
            assertEquals("other", second.category());
            assertEquals("broke it again", second.detail());
            // The console's refused report stored nothing, so exactly two exist.
            assertEquals(2, harness.plugin().repository().size());
        }
    }

    @Test
    void badTargetOrDetailIsRefusedWithItsOwnMessage() throws Exception {
        // Each pair switches on one check: detail required, a blocked-word list holding noob, and
        // target must be online.
        try (Harness harness = start(server, "detail-required: false", "detail-required: true",
                "blocked-words: []", "blocked-words: [noob]",
                "require-target-online: false", "require-target-online: true")) {
            // Each report breaks one rule in turn: reporting yourself, a name with "!", no detail,
            // a one-character detail, a 201-character detail, NOOB (matched against noob without
            // regard to case), a section-sign colour code, and Carol, who never joined.
            String out = said(harness, "join Alice", "join Bob",
                    "Alice /report Alice cheating flying",
                    "Alice /report Bo! cheating flying",
                    "Alice /report Bob cheating",
                    "Alice /report Bob cheating x",
                    "Alice /report Bob cheating " + "y".repeat(201),
                    "Alice /report Bob cheating you NOOB",
                    "Alice /report Bob cheating bad \u00a7c colour",
                    "Alice /report Carol cheating flying");
            assertTrue(out.contains("You cannot report yourself."), out);
            assertTrue(out.contains("Invalid input (invalid_player_name)."), out);
            assertTrue(out.contains("Please describe what happened."), out);
            assertTrue(out.contains("too short (at least 2 characters)"), out);
            assertTrue(out.contains("too long (at most 200 characters)"), out);
            assertTrue(out.contains("contains a blocked word: noob"), out);
            assertTrue(out.contains("Invalid input (illegal_characters)."), out);
            assertTrue(out.contains("Carol must be online to be reported."), out);
            // Every line was refused, so nothing was stored.
            assertEquals(0, harness.plugin().repository().size());
        }
    }

    @Test
    void limitsRefuseUntilBypassed() throws Exception {
        // Same-target interval 1 s, daily limit 2 and at most 2 open reports per target; the
        // cooldown is off.
        try (Harness harness = start(server.resolve("a"), "  cooldown-seconds: 60\n", "  cooldown-seconds: 0\n",
                "same-target-interval-seconds: 300", "same-target-interval-seconds: 1",
                "daily-limit: 10", "daily-limit: 2", "max-open-per-target: 3", "max-open-per-target: 2")) {
            // Trace: Alice's "one" is #1, and "two" follows within 1 s. After the wait, Alice's
            // "three" must be the duplicate of #1, because Carol's report is #2 and Alice's later
            // report on Carol is #3. Bob then has #1 and #2 open, so Dave is refused, and Alice's
            // #1 and #3 use up her daily limit of 2, so her report on Dave is refused.
            String out = said(harness, "join Alice", "join Bob", "join Carol", "join Dave",
                    "Alice /report Bob flying one", "Alice /report Bob flying two", "wait 1.1",
                    "Alice /report Bob flying three", "Carol /report Bob flying", "Dave /report Bob flying",
                    "Alice /report Carol flying", "Alice /report Dave flying");
            assertTrue(out.contains("You reported Bob recently. Try again in 1s."), out);
            assertTrue(out.contains("A matching open report already exists: #1."), out);
            assertTrue(out.contains("[Dave] [ValreVo] Bob already has 2 open reports."), out);
            assertTrue(out.contains("[Alice] [ValreVo] Report #3 against Carol submitted."), out);
            assertTrue(out.contains("You have reached today's limit of 2 reports."), out);
            assertEquals(3, harness.plugin().repository().size());
        }
        // Only the cooldown is changed here, to 30 s, so the default same-target and duplicate
        // windows still apply. After the bypass permission, Alice's retry on Carol files at once,
        // and so does a repeat of "flying one" against Bob, which those windows would otherwise
        // catch.
        try (Harness harness = start(server.resolve("b"), "  cooldown-seconds: 60\n", "  cooldown-seconds: 30\n")) {
            String out = said(harness, "join Alice", "join Bob", "join Carol",
                    "Alice /report Bob flying one", "Alice /report Carol flying two",
                    "Alice perm valrevo.bypass.limits",
                    "Alice /report Carol flying two", "Alice /report Bob flying one");
            assertTrue(out.contains("Please wait 30s before reporting again."), out);
            assertTrue(out.contains("Report #2 against Carol submitted."), out);
            assertTrue(out.contains("Report #3 against Bob submitted."), out);
        }
    }

    @Test
    void targetAloneOpensReasonMenuOrFilesAtOnceWithMenusOff() throws Exception {
        // On the default config, naming only a target opens the reason menu, and clicking slot 0
        // picks a reason and moves to the confirmation.
        try (Harness harness = start(server.resolve("a"))) {
            String out = said(harness, "join Alice", "join Bob", "Alice /report Bob", "Alice click 0");
            assertTrue(out.contains("menu: Report » Choose a reason"), out);
            assertTrue(out.contains("menu: Report » Confirm") && out.contains("Player: Bob"), out);
        }
        // With menus off, a target alone files at once under "other" with an empty detail, and a
        // bare /report is refused.
        try (Harness harness = start(server.resolve("b"), "gui:\n  enabled: true", "gui:\n  enabled: false")) {
            String out = said(harness, "join Alice", "join Bob", "Alice /report Bob", "Alice /report");
            assertTrue(out.contains("Report #1 against Bob submitted."), out);
            assertTrue(out.contains("Menus are disabled on this server."), out);
            Report report = harness.plugin().repository().get(1).orElseThrow();
            assertEquals("other", report.category());
            assertEquals("", report.detail());
        }
    }

    @Test
    void ownReportsAreListedViewedAndRepliedTo() throws Exception {
        // A page size of 2 splits Alice's three reports over two pages.
        try (Harness harness = start(server, "  cooldown-seconds: 60\n", "  cooldown-seconds: 0\n",
                "same-target-interval-seconds: 300", "same-target-interval-seconds: 0",
                "text-page-size: 10", "text-page-size: 2")) {
            // The short waits space the filings apart in time, so the newest-first order (#3, #2,
            // #1) is fixed. Bob's report against Alice becomes #4 and does not belong to Alice.
            said(harness, "join Alice", "join Bob", "join Carol", "join Dave", "join Admin op",
                    "Alice /report Bob flying", "wait 0.01", "Alice /report Carol flying", "wait 0.01",
                    "Alice /report Dave flying", "Bob /report Alice flying");
            // status prints the first page of Alice's reports, newest first, and list 2 prints the
            // second page, which holds #1.
            String out = said(harness, "Alice /report help", "Alice /report status", "Alice /report list 2");
            assertTrue(out.contains("Report help") && out.contains("/report cancel - cancel a pending chat input"), out);
            assertTrue(out.matches("(?s).*Your reports \\(3\\)\n.*#3 Dave.*\n.*#2 Carol.*\n.*Page 1/2.*"
                    + "Your reports \\(3\\)\n.*#1 Bob.*\n.*Page 2/2.*"), out);
            out = said(harness, "Alice /report view 4", "Alice /report info abc", "Alice /report reply 4 hello",
                    "Alice /report replies 4");
            // Splitting with limit -1 yields one more piece than there are matches. #4 was filed
            // by Bob, so view, reply and replies each answer Alice with not found, giving 3.
            assertEquals(3, out.split("Report #4 was not found.", -1).length - 1, out);
            assertTrue(out.contains("That is not a valid report number."), out);
            // The first view shows the staff reply as unread and the second as read, so viewing
            // one's own report marks its replies read.
            out = said(harness, "Admin /reports reply 1 we are looking", "Alice /report view 1", "Alice /report view 1");
            assertTrue(out.contains("[Alice] [ValreVo] Staff replied to your report #1: we are looking"), out);
            assertTrue(out.matches("(?s).*Replies: 1 \\(1 unread\\).*Replies: 1 \\(0 unread\\).*"), out);
            // The 301-character reply is refused as too long, while the short reply reaches the
            // operator Admin and appears in the thread after the staff message.
            out = said(harness, "Alice /report reply 1 thanks a lot", "Alice /report reply 1 " + "z".repeat(301),
                    "Alice /report thread 1");
            assertTrue(out.contains("[Admin] [ValreVo] New reply on #1 from Alice: thanks a lot"), out);
            assertTrue(out.contains("[Alice] [ValreVo] Your reply was added to report #1."), out);
            assertTrue(out.contains("Invalid input (too_long)."), out);
            assertTrue(out.matches("(?s).*Conversation on #1 \\(2\\)\n.*Admin: we are looking\n.*Alice: thanks a lot.*"), out);
        }
    }

    @Test
    void tabCompletionOffersSubcommandsOthersOwnIdsAndReasons() throws Exception {
        // With the cooldown off, both setup reports file.
        try (Harness harness = start(server, "  cooldown-seconds: 60\n", "  cooldown-seconds: 0\n")) {
            said(harness, "join Alice", "join Bob", "join Bobby", "Alice /report Bob flying", "Bob /report Alice flying");
            // An empty word offers subcommands, then online players other than Alice. The prefix
            // "b" matches Bob and Bobby without regard to case. view offers only Alice's own id 1,
            // not Bob's #2. After a target, reason names and aliases starting with "ch" are
            // offered.
            String out = said(harness, "Alice tab /report ", "Alice tab /report b", "Alice tab /report view ",
                    "Alice tab /report Bob ch");
            assertTrue(out.contains("[Alice] tab: [help, status, cancel, view, reply, replies, Bob, Bobby]"), out);
            assertTrue(out.contains("[Alice] tab: [Bob, Bobby]"), out);
            assertTrue(out.contains("[Alice] tab: [1]"), out);
            assertTrue(out.contains("[Alice] tab: [cheating, cheat, chat]"), out);
            // Words that take no argument, and their aliases, get nothing rather than the categories.
            String none = said(harness, "Alice tab /report help ", "Alice tab /report ? ", "Alice tab /report list ");
            // The count of empty tab replies must be 3, one for each word.
            assertEquals(3, none.split("\\[Alice] tab: \\[]", -1).length - 1, none);
        }
    }
}
