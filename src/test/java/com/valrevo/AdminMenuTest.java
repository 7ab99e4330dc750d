package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The staff hub and every menu it leads to, clicked through the console host. */
class AdminMenuTest {
    @TempDir
    Path server;

    /**
     * Starts on the bundled config with the given text edits, the command cooldown off and the
     * admin cooldown as shipped only when {@code cooldowns} is set; Alice reports Bob (#1), Bob
     * reports Alice (#2), and Admin (an operator) joins.
     */
    private Harness start(boolean cooldowns, String... edits) throws Exception {
        Harness.writeConfig(server, cooldowns
                ? new String[] {"command-cooldown-millis: 1000", "command-cooldown-millis: 0"}
                : new String[] {"command-cooldown-millis: 1000", "command-cooldown-millis: 0",
                        "admin-cooldown-millis: 300", "admin-cooldown-millis: 0"}, edits);
        Harness harness = new Harness(server);
        harness.run("join Alice", "join Bob", "Alice /report Bob cheating flying over walls", "wait 0.01",
                "Bob /report Alice chat spamming the chat", "join Admin op");
        return harness;
    }

    private static String run(Harness harness, String... lines) throws InterruptedException {
        return String.join("\n", harness.run(lines));
    }

    private String config() throws Exception {
        return Files.readString(server.resolve("plugins/ValreVo/config.yml"));
    }

    @Test
    void hubOpensEachMenuItLeadsTo() throws Exception {
        try (Harness h = start(false)) {
            String hub = run(h, "Admin /reports");
            assertTrue(hub.contains("menu: ValreVo · Staff") && hub.contains("Total: 2 | Open: 2, claimed: 0")
                    && hub.contains("28: Watchlist") && hub.contains("30: Settings"), hub);
            String[][] buttons = {{"19", "menu: Reports · All (1/1)"}, {"21", "menu: Report #1 · Bob"},
                    {"23", "menu: Players (1/1)"}, {"25", "menu: Statistics"}, {"28", "menu: Watchlist (1/1)"},
                    {"30", "menu: Settings"}, {"34", "menu: Maintenance"}, {"49", "menu: ValreVo · Staff"}};
            for (String[] button : buttons) {
                String out = run(h, "Admin /reports", "Admin click " + button[0]);
                assertTrue(out.endsWith(button[1]) || out.contains(button[1] + "\n"), button[0] + "\n" + out);
            }
            run(h, "Admin /reports", "Admin click 32");
            h.await("menu: Audit log (1/1)");
            assertTrue(run(h, "Admin /reports", "Admin click 50", "Admin click 19").contains("has no menu open"));
        }
    }

    @Test
    void queueFiltersSearchesPagesAndJumpsToNextOpen() throws Exception {
        try (Harness h = start(false, "gui-page-size: 28", "gui-page-size: 1")) {
            String first = run(h, "Admin /reports", "Admin click 19");
            assertTrue(first.contains("menu: Reports · All (1/2)") && first.contains("10: #2 Alice"), first);
            String second = run(h, "Admin click 53");
            assertTrue(second.contains("(2/2)") && second.contains("10: #1 Bob"), second);
            String filter = run(h, "Admin click 0", "Admin click 11", "Admin click 28", "Admin click 30",
                    "Admin click 32", "Admin click 34", "Admin click 36");
            assertTrue(filter.contains("menu: Filters · Open · Cheating · mine · By priority · Low · overdue"), filter);
            assertTrue(run(h, "Admin click 38").contains("menu: Filters · All\n"));
            String sorted = run(h, "Admin click 32", "Admin click 32", "Admin click 48");
            assertTrue(sorted.contains("menu: Reports · All · Oldest first (1/2)") && sorted.contains("10: #1 Bob"), sorted);
            assertTrue(run(h, "Admin click 2").contains("[Admin] Report statistics"));
            run(h, "Admin /reports", "Admin click 19", "Admin click 6", "Admin say Bob");
            h.await("Search: bob");
            assertTrue(run(h, "Admin click 8").contains("menu: Report #1 · Bob"));
        }
    }

    @Test
    void reportDetailClaimsClosesReopensTakesNotesRepliesAndDeletes() throws Exception {
        try (Harness h = start(false)) {
            String claimed = run(h, "Admin /reports view 1", "Admin click 28");
            assertTrue(claimed.contains("You claimed report #1.") && claimed.contains("Claimed by: Admin"), claimed);
            assertTrue(run(h, "Admin click 29").contains("Report #1 released."));
            assertTrue(run(h, "Admin click 30").contains("Teleported to Bob."));
            String verdicts = run(h, "Admin click 32");
            assertTrue(verdicts.contains("menu: Close report #1") && verdicts.contains("17: Insufficient evidence"), verdicts);
            String closed = run(h, "Admin click 13");
            assertTrue(closed.contains("Report #1 closed as Rejected.") && closed.contains("Verdict: Rejected"), closed);
            assertTrue(run(h, "Admin click 34").contains("Report #1 reopened."));
            run(h, "Admin click 14", "Admin click 40", "Admin say a private note");
            h.await("0: Admin");
            assertTrue(h.text().contains("Note added to report #1.") && h.text().contains("a private note"), h.text());
            run(h, "Admin click 48", "Admin click 42", "Admin click 40", "Admin say we are looking");
            h.await("Reply sent on report #1.");
            assertTrue(h.text().contains("[Alice] [ValreVo] Staff replied to your report #1: we are looking"), h.text());
            assertTrue(run(h, "Admin click 48", "Admin click 36").contains("menu: Report #2 · Alice"));
            String kept = run(h, "Admin click 40", "Admin click 15");
            assertTrue(kept.contains("menu: Delete report #2?") && kept.contains("menu: Report #2 · Alice"), kept);
            String deleted = run(h, "Admin click 40", "Admin click 11");
            assertTrue(deleted.contains("Report #2 deleted."), deleted);
            assertTrue(run(h, "Admin /reports view 2").contains("Report #2 was not found."));
        }
    }

    @Test
    void evidenceAndChatReviewShowWhatTheReporterPicked() throws Exception {
        try (Harness h = start(false, "chat-report:\n    enabled: false", "chat-report:\n    enabled: true",
                "evidence:\n  enabled: false", "evidence:\n  enabled: true")) {
            run(h, "join Carol", "Bob say first line from bob", "wait 0.01", "Bob say second bad line", "Carol /report Bob",
                    "Carol click 1");
            String picked = run(h, "Carol click 0");
            assertTrue(picked.contains("0: Bob") && picked.contains("first line from bob | Picked"), picked);
            run(h, "Carol click 42", "Carol click 29");
            h.await("Report #3 against Bob submitted.");
            String detail = run(h, "Admin /reports view 3");
            assertTrue(detail.contains("24: Reported chat (1)"), detail);
            run(h, "Admin click 12");
            assertTrue(h.await("24: Recent chat").contains("Bob: second bad line"), h.text());
            run(h, "Admin click 48", "Admin click 24");
            String review = h.await("menu: Chat · Bob (1/1)");
            assertTrue(review.contains("| first line from bob | Picked by the reporter\n")
                    && review.contains("| second bad line\n"), review);
        }
    }

    @Test
    void playersLeadToPlayerDetailReportsAndWatch() throws Exception {
        try (Harness h = start(false, "gui-page-size: 28", "gui-page-size: 2")) {
            String players = run(h, "Admin /reports", "Admin click 23");
            assertTrue(players.contains("menu: Players (1/2)") && players.contains("11: Bob"), players);
            assertTrue(run(h, "Admin click 53").contains("10: Admin"));
            run(h, "Admin click 6", "Admin say bo");
            h.await("Search: bo");
            String player = run(h, "Admin click 10");
            assertTrue(player.contains("menu: Player · Bob") && player.contains("All reports: 2"), player);
            String[][] scopes = {{"10", "menu: Bob · open, against (1/1)", "10: #1 Bob"},
                    {"12", "menu: Bob · all reports (1/1)", "11: #1 Bob"}, {"14", "menu: Bob · against (1/1)", "10: #1 Bob"},
                    {"16", "menu: Bob · filed by (1/1)", "10: #2 Alice"}};
            for (String[] scope : scopes) {
                String out = run(h, "Admin click " + scope[0]);
                assertTrue(out.contains(scope[1]) && out.contains(scope[2]), out);
                assertTrue(run(h, "Admin click 48").contains("menu: Player · Bob"));
            }
            assertTrue(run(h, "Admin click 14", "Admin click 10").contains("menu: Report #1 · Bob"));
            run(h, "Admin click 48", "Admin click 48", "Admin click 23", "Admin click 10");
            assertTrue(run(h, "Admin click 28").contains("Teleported to Bob."));
            String watched = run(h, "Admin click 30");
            assertTrue(watched.contains("You are now watching Bob.") && watched.contains("30: Stop watching"), watched);
            String unwatched = run(h, "Admin click 30");
            assertTrue(unwatched.contains("You stopped watching Bob.") && unwatched.contains("30: Watch"), unwatched);
        }
    }

    @Test
    void statsListOverdueAndWatchlistAddsAndRemoves() throws Exception {
        try (Harness h = start(false)) {
            String stats = run(h, "Admin /reports", "Admin click 25");
            assertTrue(stats.contains("12: Top reasons | Chat: 1 | Cheating: 1"), stats);
            assertTrue(run(h, "Admin click 30").contains("menu: Reports · All · overdue (1/1)"));
            run(h, "Admin /reports", "Admin click 28", "Admin click 6", "Admin say Alice");
            h.await("10: Alice");
            assertTrue(h.text().contains("You are now watching Alice."), h.text());
            String removed = run(h, "Admin click 10");
            assertTrue(removed.contains("You stopped watching Alice.") && removed.contains("You are not watching anyone."),
                    removed);
        }
    }

    @Test
    void maintenanceReadsAuditExportsRunsPurgesReloadsAndHelps() throws Exception {
        try (Harness h = start(false, "  page-size: 10", "  page-size: 1")) {
            run(h, "Admin /reports", "Admin click 34", "Admin click 10");
            h.await("menu: Audit log (1/2)");
            run(h, "Admin click 53");
            assertTrue(h.await("Bob | cheating").contains("REPORT_CREATE by Console"), h.text());
            run(h, "Admin click 48", "Admin click 12");
            String file = h.await("Reports exported to ").replaceAll(".*exported to (\\S+)\\.$", "$1");
            assertTrue(Files.readString(server.resolve("plugins/ValreVo").resolve(file)).contains("Bob"), file);
            String confirm = run(h, "Admin /reports", "Admin click 34", "Admin click 14");
            assertTrue(confirm.contains("menu: Confirm · Maintenance (keeps 90 days)"), confirm);
            assertTrue(run(h, "Admin click 15").contains("menu: Maintenance"));
            run(h, "Admin click 14", "Admin click 11");
            h.await("Maintenance done: 0 auto-closed");
            assertTrue(run(h, "Admin /reports", "Admin click 34", "Admin click 16")
                    .contains("menu: Confirm · Purge reports closed over 90 days ago"));
            run(h, "Admin click 11");
            h.await("Purged 0 reports");
            assertTrue(run(h, "Admin /reports", "Admin click 34", "Admin click 28").contains("ValreVo reloaded."));
            assertTrue(run(h, "Admin /reports", "Admin click 34", "Admin click 30").contains("/reports view ID"));
        }
    }

    @Test
    void configMenuEditsLandInConfigFile() throws Exception {
        try (Harness h = start(false)) {
            String keys = run(h, "Admin /reports", "Admin click 30", "Admin click 25");
            assertTrue(keys.contains("menu: Settings · Reports (1/1)") && keys.contains("12: Auto-close"), keys);
            run(h, "Admin click 12");
            h.await("reports.auto-close-enabled changed from true to false.");
            run(h, "Admin click 23");
            h.await("changed from high to urgent.");
            run(h, "Admin click 10", "Admin say 12");
            h.await("reports.text-page-size changed from 10 to 12.");
            assertTrue(config().contains("auto-close-enabled: false") && config().contains("repeat-offender-level: urgent")
                    && config().contains("text-page-size: 12"), config());
            run(h, "Admin click 12 right");
            h.await("reports.auto-close-enabled reset to its default true.");
            String detail = run(h, "Admin click 11 shift");
            assertTrue(detail.contains("menu: Setting · Menu page size") && detail.contains("12: -100"), detail);
            run(h, "Admin click 11");
            h.await("changed from 28 to 18.");
            run(h, "Admin click 14");
            h.await("changed from 18 to 19.");
            run(h, "Admin click 22", "Admin say 7");
            h.await("changed from 19 to 7.");
            assertTrue(config().contains("gui-page-size: 7") && config().contains("auto-close-enabled: true"), config());
            run(h, "Admin click 24");
            h.await("reports.gui-page-size reset to its default 28.");
            assertTrue(run(h, "Admin click 48").contains("menu: Settings · Reports (1/1)"));
            run(h, "Admin click 8", "Admin say sound");
            assertTrue(h.await("gui.sounds.click").contains("Click sound"), h.text());
            Files.writeString(server.resolve("plugins/ValreVo/config.yml"),
                    config().replace("server-name: \"ValreVo Server\"", "server-name: \"Edited\""));
            assertTrue(run(h, "Admin click 48", "Admin click 7").contains("ValreVo reloaded."));
            assertTrue(run(h, "Admin /reports").contains("Server: Edited"));
        }
    }

    @Test
    void staffWithoutWatchConfigCloseDeletePermissionsIsRefused() throws Exception {
        try (Harness h = start(false)) {
            String hub = run(h, "join Mod", "Mod perm valrevo.admin", "Mod /reports");
            assertFalse(hub.contains("28: Watchlist") || hub.contains("30: Settings"), hub);
            assertTrue(run(h, "Mod click 28").contains("You don't have permission"));
            assertTrue(run(h, "Mod click 30").contains("You don't have permission"));
            String misc = run(h, "Mod /reports", "Mod click 34");
            assertFalse(misc.contains("14: Run maintenance") || misc.contains("28: Reload"), misc);
            assertTrue(run(h, "Mod click 14").contains("You don't have permission"));
            run(h, "Mod /reports view 1");
            for (String slot : new String[] {"32", "40", "12"}) {
                assertTrue(run(h, "Mod click " + slot).contains("You don't have permission"), slot);
            }
            assertTrue(run(h, "Mod click 28").contains("You claimed report #1."));
            assertTrue(run(h, "Alice /reports").contains("You don't have permission"));
            String revoked = run(h, "Mod perm valrevo.admin false", "Mod click 29", "Mod click 29");
            assertTrue(revoked.contains("You don't have permission") && revoked.contains("has no menu open"), revoked);
        }
    }

    @Test
    void adminCooldownRefusesQuickActionsAndConfirmDestructiveCanBeSkipped() throws Exception {
        try (Harness h = start(true)) {
            String quick = run(h, "Admin /reports view 1", "Admin click 28", "Admin click 29");
            assertTrue(quick.contains("You claimed report #1.") && quick.contains("Slow down a little"), quick);
            assertTrue(run(h, "wait 0.4", "Admin click 29").contains("Report #1 released."));
            run(h, "/reports config set gui.admin.confirm-destructive false");
            h.await("gui.admin.confirm-destructive changed from true to false.");
            String direct = run(h, "Admin /reports", "Admin click 34", "Admin click 14");
            assertFalse(direct.contains("menu: Confirm"), direct);
            h.await("Maintenance done:");
        }
    }
}
