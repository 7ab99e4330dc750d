/*
 * Runs /reports and its subcommands as the console (lines with no sender), as the operator Admin
 * and as a player who only has permissions, checking replies, repository state, the audit log and
 * config.yml. start writes the bundled config with the admin cooldown off plus any extra pairs;
 * file seeds reports #1 and #2; set runs a console config edit and blocks until its answer, so
 * later steps see the new value. put and report reach the repository directly, so a test can store
 * changed copies, such as an earlier deadline or an old closing time, without going through
 * commands. Messages that arrive later are awaited rather than read from the run's return value.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrevo.core.Report;
import com.valrevo.core.Verdict;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The staff text commands, /reports and its subcommands, run as an operator and as the console. */
class StaffCommandTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    @TempDir
    Path server;

    /** Starts on the bundled config with the given text replaced (pairs), the admin cooldown off unless asked. */
    private Harness start(String... replace) throws Exception {
        // Setting admin-cooldown-millis to 0 lets consecutive staff actions run; the cooldown test
        // turns it back to 300 through set.
        Harness.writeConfig(server, new String[] {"admin-cooldown-millis: 300", "admin-cooldown-millis: 0"}, replace);
        return new Harness(server);
    }

    /**
     * config.yml sits under plugins/ValreVo in the temporary server root, where tests read and
     * edit it.
     */
    private Path configFile() {
        return server.resolve("plugins/ValreVo/config.yml");
    }

    private static String run(Harness harness, String... lines) throws InterruptedException {
        return String.join("\n", harness.run(lines));
    }

    /** Files #1 (Alice on Bob, cheating, high) and #2 (Carl on Alice, chat, normal); Admin is an operator. */
    private static void file(Harness harness) throws InterruptedException {
        // The short wait spaces the two filings apart in time, so newest-first and oldest-first
        // orders are fixed.
        String filed = run(harness, "join Alice", "join Bob", "join Carl", "join Admin op",
                "Alice /report Bob cheating flying over walls", "wait 0.01", "Carl /report Alice chat spamming the chat");
        assertTrue(filed.contains("Report #2 against Alice submitted"), filed);
    }

    /** Runs a console config edit and waits for its answer. */
    private static void set(Harness harness, String keyValue, String answer) throws InterruptedException {
        // Blocking on the answer keeps the next command from running before the change takes
        // effect.
        harness.run("/reports config set " + keyValue);
        harness.await(answer);
    }

    /**
     * Stores a changed copy of a report so later commands see it under the same id.
     */
    private static void put(Harness harness, Report report) {
        harness.plugin().repository().put(report);
    }

    private static Report report(Harness harness, long id) {
        return harness.plugin().repository().get(id).orElseThrow();
    }

    @Test
    void helpForConsoleAndMenusOffHubMenuForPlayer() throws Exception {
        try (Harness harness = start()) {
            // Both a bare /reports and /reports help print the help from the console, hence 2; the
            // menu from the console is refused.
            String console = run(harness, "/reports", "/reports help", "/reports menu");
            assertEquals(2, console.split("Staff commands", -1).length - 1, console);
            assertTrue(console.contains("/reports config list|get|set|reset") && console.contains("/reports menu - "), console);
            assertTrue(console.contains("[console] [ValreVo] Only players can do this."), console);
            assertTrue(run(harness, "join Admin op", "Admin /reports menu").contains("[Admin] menu: ValreVo · Staff"));
            assertTrue(run(harness, "Admin /reports").contains("[Admin] menu: ValreVo · Staff"));

            set(harness, "gui.enabled false", "gui.enabled changed from true to false");
            // With menus off, the menu subcommand is refused and a bare /reports falls back to the
            // help text.
            String off = run(harness, "Admin /reports menu", "Admin /reports");
            assertTrue(off.contains("[Admin] [ValreVo] Menus are disabled on this server."), off);
            assertTrue(off.contains("[Admin] [ValreVo] Staff commands") && !off.contains("menu:"), off);
            set(harness, "gui.enabled true", "gui.enabled changed from false to true");
            set(harness, "gui.admin.enabled false", "gui.admin.enabled changed from true to false");
            assertTrue(run(harness, "Admin /reports menu").contains("The staff menu is disabled."));
        }
    }

    @Test
    void listNarrowsSortsAndPagesByTokens() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            // Claiming #2 gives the claimed and mine filters something to match.
            run(harness, "Admin /reports claim 2");
            String all = run(harness, "/reports list");
            assertTrue(all.contains("Reports (All · 2)") && all.indexOf("#2 Alice") < all.indexOf("#1 Bob"), all);
            String oldest = run(harness, "/reports list oldest");
            assertTrue(oldest.indexOf("#1 Bob") < oldest.indexOf("#2 Alice"), oldest);
            assertTrue(run(harness, "/reports list priority").contains("By priority"));
            // Each token with the only id it should list; null means both reports stay listed. Two
            // output lines means the header plus one entry.
            String[][] only = {
                {"priority:high", "#1 "}, {"prio:Normal", "#2 "}, {"cat:chat", "#2 "}, {"category:cheating", "#1 "},
                {"open", "#1 "}, {"claimed", "#2 "}, {"claimed all", null}};
            for (String[] token : only) {
                String listed = run(harness, "/reports list " + token[0]);
                if (token[1] == null) {
                    assertTrue(listed.contains("#1 ") && listed.contains("#2 "), listed);
                } else {
                    assertTrue(listed.contains(token[1]) && listed.split("\n").length == 2, token[0] + ": " + listed);
                }
            }
            assertTrue(run(harness, "/reports list resolved").contains("Nothing here."));
            // mine lists reports claimed by the sender, and Admin claimed #2.
            String mine = run(harness, "Admin /reports list mine");
            assertTrue(mine.contains("mine · 1") && mine.contains("#2 Alice"), mine);
            assertTrue(run(harness, "/reports list mine").contains("Only players can do this."));
            // An unknown token refuses the whole list, even after the valid token open.
            for (String bad : new String[] {"fluff", "priority:bogus", "cat:nope"}) {
                String refused = run(harness, "/reports list open " + bad);
                assertTrue(refused.contains("Unknown filter: " + bad + ".") && !refused.contains("#1"), refused);
            }

            set(harness, "reports.text-page-size 1", "text-page-size changed");
            // With one report per page, page 2 holds the older #1.
            String second = run(harness, "/reports list 2");
            assertTrue(second.contains("#1 Bob") && !second.contains("#2 ") && second.contains("Page 2/2"), second);
        }
    }

    @Test
    void searchViewOverdueAndStats() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            // The words are found in #1's detail.
            String found = run(harness, "/reports search flying over");
            assertTrue(found.contains("search: flying over · 1") && found.contains("#1 Bob"), found);
            assertTrue(run(harness, "/reports search").contains("Usage: /reports search <keyword...>"));

            String text = run(harness, "/reports view 1", "/reports info 2");
            assertTrue(text.contains("Report #1") && text.contains("Details: flying over walls"), text);
            assertTrue(text.contains("Report #2") && text.contains("Reporter: Carl"), text);
            assertTrue(run(harness, "Admin /reports view 1").contains("[Admin] menu: Report #1 · Bob"));

            assertTrue(run(harness, "/reports overdue").contains("Nothing here."));
            Report first = report(harness, 1);
            // The copy's second argument is set to one second ago, which makes #1 overdue while #2
            // stays on time.
            put(harness, first.withPriority(first.priority(), System.currentTimeMillis() - 1000L, first.createdAt()));
            String overdue = run(harness, "/reports overdue");
            assertTrue(overdue.contains("overdue · 1") && overdue.contains("#1 Bob") && !overdue.contains("#2"), overdue);
            assertTrue(run(harness, "/reports list overdue").contains("#1 Bob"));

            // Both reports are still open here, with one each per reason and target.
            String stats = run(harness, "/reports stats");
            assertTrue(stats.contains("Total: 2") && stats.contains("Open 2, claimed 0, closed 0"), stats);
            assertTrue(stats.contains("Reason Cheating: 1") && stats.contains("Reported player Bob: 1"), stats);
        }
    }

    @Test
    void staffActionsChangeTheReportTellTheReporterAndAreAudited() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            // The second claim on the same report is refused.
            String claimed = run(harness, "Admin /reports claim 1", "Admin /reports claim 1");
            assertTrue(claimed.contains("[Admin] [ValreVo] You claimed report #1."), claimed);
            assertTrue(claimed.contains("[Alice] [ValreVo] Staff member Admin is now handling your report #1"), claimed);
            assertTrue(claimed.contains("Report #1 is already claimed by Admin."), claimed);
            assertTrue(run(harness, "Admin /reports release 1").contains("Report #1 released."));
            assertTrue(run(harness, "Admin /reports note 1 checked the logs").contains("Note added to report #1."));
            String replied = run(harness, "Admin /reports reply 1 looking into it");
            assertTrue(replied.contains("[Alice] [ValreVo] Staff replied to your report #1: looking into it"), replied);

            // Carl is offline, so the reply is kept and delivered when he joins again.
            String queued = run(harness, "quit Carl", "Admin /reports reply 2 we saw it");
            assertTrue(queued.contains("Reply sent on report #2.") && !queued.contains("[Carl]"), queued);
            assertTrue(run(harness, "join Carl").contains("[Carl] [ValreVo] Staff replied to your report #2: we saw it"));
            assertTrue(run(harness, "Admin /reports thread 2").contains("Admin: we saw it"));
            assertTrue(run(harness, "/reports replies 1").contains("Conversation on #1 (1)"));

            // auto_closed is refused as a verdict here; resolved is accepted and shown as
            // Confirmed.
            assertTrue(run(harness, "Admin /reports close 1 auto_closed").contains("Unknown verdict."));
            String closed = run(harness, "Admin /reports close 1 resolved warned him");
            assertTrue(closed.contains("Report #1 closed as Confirmed."), closed);
            assertTrue(closed.contains("[Alice] [ValreVo] Your report #1 against Bob was closed: Confirmed."), closed);
            assertTrue(run(harness, "/reports view 1").contains("Closing note: warned him"));
            // Closing a closed report is refused; after reopening, tp needs Bob online and fails
            // once he quits.
            assertTrue(run(harness, "Admin /reports close 1 rejected").contains("Report #1 is already closed."));
            assertTrue(run(harness, "Admin /reports reopen 1").contains("Report #1 reopened."));
            assertTrue(run(harness, "Admin /reports tp 1").contains("Teleported to Bob."));
            assertTrue(run(harness, "quit Bob", "Admin /reports tp 1").contains("That player is not online."));
            assertTrue(run(harness, "Admin /reports delete 2").contains("Report #2 deleted."));
            assertTrue(run(harness, "/reports view 2").contains("Report #2 was not found."));
            assertTrue(run(harness, "/reports claim 1").contains("Only players can do this."));

            // The audit listing arrives later, so each expected entry is awaited.
            harness.run("/reports audit");
            String audit = harness.await("Admin DELETE #2");
            for (String action : new String[] {"CLAIM #1", "RELEASE #1", "NOTE #1 checked the logs", "REPLY #1",
                    "REPLY #2 we saw it", "CLOSE #1 RESOLVED | warned him", "REOPEN #1", "TELEPORT #1 Bob"}) {
                harness.await("Admin " + action);
            }
            // The audit listing was printed to the console.
            assertTrue(audit.startsWith("[console]"), audit);
        }
    }

    @Test
    void evidenceIsShownAsTextBehindItsPermissionAndSwitch() throws Exception {
        // Evidence capture is on from the start, so Bob's chat is stored with #1.
        try (Harness harness = start("evidence:\n  enabled: false", "evidence:\n  enabled: true")) {
            run(harness, "join Bob", "join Alice", "join Admin op", "join Mod", "Mod perm valrevo.admin", "Bob say hello everyone");
            // Bob quits before Dave reports, so #2 ends up with no stored evidence.
            run(harness, "Alice /report Bob cheating kill aura", "quit Bob", "join Dave", "Dave /report Bob chat rude words");
            harness.run("Admin /reports evidence 1");
            harness.await("hello everyone");
            String shown = harness.text();
            assertTrue(shown.contains("[Admin] Evidence for report #1") && shown.contains("[Admin] Game mode: SURVIVAL"), shown);
            assertTrue(run(harness, "/reports evidence 2").contains("No evidence is stored for report #2."));
            // valrevo.admin alone is not enough to view evidence.
            assertTrue(run(harness, "Mod /reports evidence 1").contains("You don't have permission to do that."));
            set(harness, "evidence.enabled false", "evidence.enabled changed from true to false");
            assertTrue(run(harness, "/reports evidence 1").contains("Evidence capture is disabled."));
        }
    }

    @Test
    void permissionsCooldownAndBadInputAreRefused() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            // Mod has no permission: list is refused and tab completion offers nothing.
            String none = run(harness, "join Mod", "Mod /reports list", "Mod tab /reports ");
            assertTrue(none.contains("[Mod] [ValreVo] You don't have permission to do that.") && none.contains("tab: []"), none);
            String[] guarded = {"close 1 resolved", "reopen 1", "delete 1", "purge", "evidence 1", "reload",
                "watch Bob", "unwatch Bob", "watching", "config list"};
            // With valrevo.admin, Mod may claim but each guarded subcommand is still refused.
            harness.run("Mod perm valrevo.admin");
            for (String sub : guarded) {
                String refused = run(harness, "Mod /reports " + sub);
                assertTrue(refused.contains("You don't have permission to do that."), sub + ": " + refused);
            }
            assertTrue(run(harness, "Mod /reports claim 1").contains("You claimed report #1."));

            // abc, 0 and -4 are the three invalid numbers; 99 is valid but missing, and absent
            // arguments get usage lines.
            String ids = run(harness, "/reports view abc", "/reports view 0", "/reports claim -4", "/reports view 99",
                    "/reports claim", "/reports close 1", "/reports note 1", "/reports bogus");
            assertEquals(3, ids.split("That is not a valid report number.", -1).length - 1, ids);
            assertTrue(ids.contains("Report #99 was not found.") && ids.contains("Usage: /reports claim <id>"), ids);
            assertTrue(ids.contains("Usage: /reports close <id> <verdict> [note...]"), ids);
            assertTrue(ids.contains("Usage: /reports note <id> <text...>") && ids.contains("Unknown subcommand."), ids);
            // x, 0 and -1 as page arguments give the five invalid_page replies, and purge 0 is
            // refused as invalid days.
            String pages = run(harness, "/reports replies 1 x", "/reports overdue 0", "/reports audit -1",
                    "Admin /reports watching 0", "/reports config list gui 0", "/reports purge 0");
            assertEquals(5, pages.split("Invalid input \\(invalid_page\\)", -1).length - 1, pages);
            assertTrue(pages.contains("Invalid input (invalid_days)"), pages);

            set(harness, "security.admin-cooldown-millis 300", "admin-cooldown-millis changed");
            // With the cooldown at 300 ms the second note is refused, while the list that follows
            // still answers.
            String quick = run(harness, "Admin /reports note 2 one", "Admin /reports note 2 two", "Admin /reports list");
            assertTrue(quick.contains("Note added") && quick.contains("Slow down a little before the next action."), quick);
            assertTrue(quick.contains("Reports (All · 2)"), quick);
            // After 0.35 s, more than 300 ms, the next note goes through.
            assertTrue(run(harness, "wait 0.35", "Admin /reports note 2 two").contains("Note added"));
            // With valrevo.bypass.limits, two quick notes in a row are both added.
            String bypass = run(harness, "Admin perm valrevo.bypass.limits", "Admin /reports note 2 three",
                    "Admin /reports note 2 four");
            assertEquals(2, bypass.split("Note added", -1).length - 1, bypass);
        }
    }

    @Test
    void exportPurgeAuditAndReload() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            harness.run("/reports export");
            String told = harness.await("Reports exported to ");
            // Takes the path after "exported to " (12 characters) and drops the message's last
            // character.
            String file = told.substring(told.indexOf("exported to ") + 12, told.length() - 1);
            Path csv = server.resolve("plugins/ValreVo").resolve(file);
            assertTrue(file.startsWith("data/export/") && file.endsWith(".csv") && Files.isRegularFile(csv), told);
            assertTrue(Files.readString(csv).contains("flying over walls"));

            long now = System.currentTimeMillis();
            // Report #1 is stored as closed five days ago; the closer id is an arbitrary fixed
            // UUID.
            put(harness, report(harness, 1).withClosed(Verdict.RESOLVED, new UUID(0L, 1L), "Admin", "", now - 5 * DAY));
            // Five days is less than 10, so purge 10 finds nothing, while purge 1 removes #1.
            harness.run("/reports purge 10");
            harness.await("Nothing to purge.");
            harness.run("/reports purge 1");
            harness.await("Purged 1 reports");
            assertTrue(run(harness, "/reports view 1").contains("Report #1 was not found."));

            // Audit page 99 is asked for, and the purge entry is still awaited.
            harness.run("/reports audit 99");
            harness.await("MANUAL_PURGE #- days=1 reports=1");
            String audit = harness.text();
            assertTrue(audit.contains("Audit log (page 1)") && audit.contains("Console EXPORT #- data/export/"), audit);

            // The file is edited directly, so reload has to read the new daily limit.
            Files.writeString(configFile(), Files.readString(configFile()).replace("daily-limit: 10", "daily-limit: 7"));
            assertTrue(run(harness, "/reports reload").contains("ValreVo reloaded."));
            assertTrue(run(harness, "/reports config get limits.daily-limit").contains("limits.daily-limit = 7 (integer)"));
        }
    }

    @Test
    void watchUnwatchAndWatchingWithLimitAndSwitch() throws Exception {
        try (Harness harness = start()) {
            run(harness, "join Admin op");
            assertTrue(run(harness, "Admin /reports watch Bob").contains("You are now watching Bob."));
            String listed = run(harness, "Admin /reports watching");
            assertTrue(listed.contains("Watched players (1)") && listed.contains("- Bob since"), listed);
            assertTrue(run(harness, "Admin /reports watch Bob").contains("You stopped watching Bob."));
            assertTrue(run(harness, "Admin /reports unwatch Bob").contains("You are not watching Bob."));
            assertTrue(run(harness, "Admin /reports watch x!").contains("Invalid input (invalid_player_name)."));
            assertTrue(run(harness, "/reports watch Bob").contains("Only players can do this."));

            set(harness, "notifications.watchlist.max-targets 1", "max-targets changed");
            String limit = run(harness, "Admin /reports watch Bob", "Admin /reports watch Carl");
            assertTrue(limit.contains("You are now watching Bob.") && limit.contains("You can watch at most 1 players."), limit);
            assertTrue(run(harness, "Admin /reports unwatch Bob").contains("You stopped watching Bob."));
            set(harness, "notifications.watchlist.enabled false", "watchlist.enabled changed");
            assertTrue(run(harness, "Admin /reports watch Carl").contains("The watchlist is disabled."));
        }
    }

    @Test
    void configListGetSetAndResetWriteTheFileInPlace() throws Exception {
        try (Harness harness = start()) {
            // The gui prefix matches 10 settings on one page; zzz matches none.
            String list = run(harness, "/reports config list gui", "/reports config list zzz");
            assertTrue(list.contains("Settings (10 · page 1/1)") && list.contains("gui.enabled = true"), list);
            assertTrue(list.contains("No settings match."), list);
            String get = run(harness, "/reports config get limits.daily-limit", "/reports config get nope");
            assertTrue(get.contains("limits.daily-limit = 10 (integer)") && get.contains("Default: 10"), get);
            assertTrue(get.contains("Unknown setting: nope.") && !get.contains("restart"), get);
            // storage.directory is flagged as needing a restart.
            assertTrue(run(harness, "/reports config get storage.directory").contains("This change needs a server restart."));

            set(harness, "limits.daily-limit 5", "limits.daily-limit changed from 10 to 5.");
            assertEquals(5, harness.plugin().config().limits().dailyLimit());
            String written = Files.readString(configFile());
            assertTrue(written.contains("# Report limits\nlimits:\n") && written.contains("\n  daily-limit: 5\n"), written);
            // Each rejected value with its reason; after all of them the limit is still 5.
            String[][] refused = {
                {"limits.daily-limit abc", "expected a whole number"},
                {"limits.daily-limit 999999", "daily-limit=999999 is outside [0, 10000]"},
                {"gui.enabled maybe", "expected true/false"},
                {"reports.priority.repeat-offender-level extreme", "expected one of: low, normal, high, urgent"}};
            for (String[] bad : refused) {
                set(harness, bad[0], "Value not accepted: " + bad[1]);
            }
            assertEquals(5, harness.plugin().config().limits().dailyLimit());
            // The change is accepted, 5 to 7, but also flagged as needing a restart.
            harness.run("/reports config set storage.max-backups 7");
            harness.await("storage.max-backups changed from 5 to 7.");
            harness.await("This change needs a server restart.");
            assertTrue(run(harness, "/reports config set limits.daily-limit").contains("Usage: /reports config set limits.daily-limit <value>"));

            // reset writes the default 10 back to the file and to the live config.
            harness.run("/reports config reset limits.daily-limit");
            harness.await("limits.daily-limit reset to its default 10.");
            assertTrue(Files.readString(configFile()).contains("\n  daily-limit: 10\n"));
            assertEquals(10, harness.plugin().config().limits().dailyLimit());
        }
    }

    @Test
    void tabCompletionOffersSubcommandsIdsTokensAndKeys() throws Exception {
        try (Harness harness = start()) {
            file(harness);
            // The replies are expected in order: subcommands starting with c, ids newest first,
            // verdicts starting with r, priority tokens, config keys by prefix, boolean values,
            // and nothing for search.
            String tab = run(harness, "Admin tab /reports c", "Admin tab /reports close ", "Admin tab /reports close 1 r",
                    "Admin tab /reports view ", "Admin tab /reports list open prio",
                    "Admin tab /reports config get gui.s", "Admin tab /reports config set gui.enabled ",
                    "Admin tab /reports search ");
            String[] expected = {"[claim, close, config]", "[2, 1]", "[resolved, rejected]", "[2, 1]",
                "[priority, priority:low, priority:normal, priority:high, priority:urgent]",
                "[gui.sounds.enabled, gui.sounds.click, gui.sounds.success, gui.sounds.error]", "[true, false]", "[]"};
            String[] lines = tab.split("\n");
            // The count of tab lines must match, so each reply lines up with its expected text.
            assertEquals(expected.length, Stream.of(lines).filter(line -> line.contains("tab: ")).count(), tab);
            int i = 0;
            for (String line : lines) {
                if (line.contains("tab: ")) {
                    assertEquals("[Admin] tab: " + expected[i++], line);
                }
            }
            // watch completes online names starting with A.
            String names = run(harness, "Admin tab /reports watch A");
            assertTrue(names.contains("Alice") && names.contains("Admin") && !names.contains("Bob"), names);
            // Without permission, Mod gets no subcommand completions.
            assertFalse(run(harness, "join Mod", "Mod tab /reports c").contains("claim"));
        }
    }
}
