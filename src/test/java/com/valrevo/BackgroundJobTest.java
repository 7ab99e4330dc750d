/*
 * Drives the plugin through the console Harness in a fresh temporary server folder for each test,
 * checking work that happens beside or after commands: live and queued notifications, webhook
 * posts to a local HTTP receiver, punishment commands written to the audit log, maintenance purges
 * and overdue alerts, data kept across restarts, and config reload. Each test first writes
 * config.yml with text replacements, then opens one or more Harness instances in
 * try-with-resources, so the host has stopped before files are read or edited or the next start.
 * The "wait" input lines give asynchronous work time to finish before a later step or assertion
 * depends on it.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notifications, webhook, punishments, maintenance, persistence and reload, run through the console host. */
class BackgroundJobTest {
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000, used to age timestamps; for
     * example now - 6 * DAY is six days ago.
     */
    private static final long DAY = 86_400_000L;

    /**
     * JUnit gives each test a new folder, so stored reports, notices and logs never carry over
     * between tests.
     */
    @TempDir
    Path server;

    /** Writes the bundled config.yml in English with each "old", "new" pair replaced, before a start. */
    private Path config(String... pairs) throws Exception {
        // Passes no default pairs, so only the caller's replacements apply. writeConfig asserts
        // that each "old" text is present, so a changed bundled config fails the test rather than
        // silently leaving a setting alone. The returned path lets the reload test edit the file
        // again.
        return Harness.writeConfig(server, new String[0], pairs);
    }

    private Path data() {
        // Plugin folder holding the data/, audit/ and lang/ subfolders that the tests read and
        // seed.
        return server.resolve("plugins/ValreVo");
    }

    private static String joined(List<String> lines) {
        // Joins with newlines so that contains and the multi-line regex can search one string.
        return String.join("\n", lines);
    }

    private static UUID id(String name) {
        // Builds a name-based UUID from "OfflinePlayer:" plus the name. The retention test relies
        // on the host giving a joining player this same id, so a notice written to disk by hand is
        // delivered to that player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void staffWatchersAndEveryoneHearOfReportsAndOfflineReporterGetsQueuedNotices() throws Exception {
        // Turns broadcasts on and caps each player's offline queue at 2, so the queue-trimming
        // check below has something to drop.
        config("broadcast:\n    enabled: false", "broadcast:\n    enabled: true", "max-queued: 20", "max-queued: 2");
        try (Harness h = new Harness(server)) {
            // Staff holds valrevo.notify, Admin is an op watching Bob, and Carol has neither, so
            // one report reaches three kinds of audience.
            String created = joined(h.run("join Alice", "join Bob", "join Carol", "join Staff", "Staff perm valrevo.notify",
                    "join Admin op", "Admin /reports watch Bob", "wait 0.4", "Alice /report Bob cheating flying over walls"));
            // Only the holder of valrevo.notify gets the full staff line and the pling sound.
            assertTrue(created.contains("[Staff] [ValreVo] New report #1: Alice reported Bob"), created);
            assertTrue(created.contains("[Staff] (sound block.note_block.pling)"), created);
            assertFalse(created.contains("[Carol] [ValreVo] New report"), created);
            // Carol, without the permission, gets only the broadcast form of the notice.
            assertTrue(created.contains("[Carol] [ValreVo] A report was filed (#1)"), created);
            assertTrue(created.contains("[Admin] [ValreVo] Watched player Bob was reported: #1"), created);

            String claimed = joined(h.run("Admin /reports claim 1"));
            assertTrue(claimed.contains("[Alice] [ValreVo] Staff member Admin is now handling your report #1"), claimed);

            // Alice is offline during the reply, close and reopen, and none of them prints to her,
            // which shows they were queued rather than sent.
            String offline = joined(h.run("quit Alice", "wait 0.4", "Admin /reports reply 1 send a video", "wait 0.4",
                    "Admin /reports close 1 resolved thanks", "wait 0.4", "Admin /reports reopen 1", "wait 0.4"));
            assertFalse(offline.contains("[Alice]"), offline);

            // max-queued 2 keeps the newest two of reply, close and reopen.
            String rejoined = joined(h.run("join Alice"));
            assertFalse(rejoined.contains("Staff replied"), rejoined);
            // (?s) lets .* cross newlines, and the pattern requires the close notice before the
            // reopen notice, so delivery order is checked as well as content.
            assertTrue(rejoined.matches("(?s).*\\[Alice\\].*was closed: Confirmed.*\\[Alice\\].*was reopened.*"), rejoined);
            // A second rejoin prints no reopen notice, so delivering the queue also empties it.
            assertFalse(joined(h.run("quit Alice", "join Alice")).contains("reopened"), "delivered once");

            // A reply the reporter sends on her own report is relayed to staff with the reply
            // text.
            String reply = joined(h.run("wait 1.1", "Alice /report reply 1 here it is"));
            assertTrue(reply.contains("[Staff] [ValreVo] New reply on #1 from Alice: here it is"), reply);
        }
    }

    @Test
    void queuedNoticesOlderThanRetentionAreDroppedAndNothingQueuesWhenSwitchedOff() throws Exception {
        // With a 5-day retention, the notice for #7 (6 days old) has expired and the one for #8 (1
        // day old) has not.
        config("queue-retention-days: 30", "queue-retention-days: 5");
        long now = System.currentTimeMillis();
        Files.createDirectories(data().resolve("data"));
        // Seeds the queue file before the start, in the stored layout: a schema number and a
        // notices array.
        Files.writeString(data().resolve("data/pending-notices.json"), "{\"schema\":2,\"notices\":["
                + notice(id("Alice"), "notify.reporter-reopened", 7, now - 6 * DAY) + ","
                + notice(id("Alice"), "notify.reporter-reopened", 8, now - DAY) + "]}");
        try (Harness h = new Harness(server)) {
            // The short wait gives startup loading time to finish before Alice joins and her queue
            // is drained.
            String joined = joined(h.run("wait 0.3", "join Alice"));
            assertTrue(joined.contains("report #8"), joined);
            assertFalse(joined.contains("report #7"), joined);

            // Turns offline queueing off through the live config command, then closes Alice's
            // report while she is away; her rejoin must print nothing for her.
            h.run("/reports config set notifications.reporter.queue-offline false", "wait 0.4", "join Bob", "join Admin op",
                    "Alice /report Bob cheating flying", "quit Alice", "Admin /reports close 1 resolved ok", "wait 0.4");
            assertFalse(joined(h.run("join Alice")).contains("[Alice]"));
        }
    }

    /**
     * Hand-built stored notice: player id, message key, placeholder strings (the report id is
     * quoted as text) and createdAt in epoch milliseconds.
     */
    private static String notice(UUID player, String key, int reportId, long createdAt) {
        return "{\"playerId\":\"" + player + "\",\"messageKey\":\"" + key + "\",\"placeholders\":{\"id\":\"" + reportId
                + "\",\"target\":\"Bob\"},\"createdAt\":" + createdAt + "}";
    }

    @Test
    void webhookPostsOneEmbedPerEventHonoursSwitchesAndOnlyWarnsWhenDown() throws Exception {
        // The receiver's handler threads add to this list while the test thread reads it.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the real port is read back into the URL below.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
        config("webhook:\n    enabled: false\n    url: \"\"", "webhook:\n    enabled: true\n    url: \"" + url + "\"");
        try (Harness h = new Harness(server)) {
            h.run("join Alice", "join Bob", "join Carol", "join Admin op", "Alice /report Bob cheating flying over walls",
                    "wait 0.4", "Admin /reports claim 1", "wait 0.4", "Admin /reports close 1 resolved thanks");
            // One post each for the created, claimed and closed events.
            awaitCount(bodies, 3);
            String all = String.join("\n", bodies);
            assertTrue(all.contains("\"title\":\"New report #1\"") && all.contains("\"title\":\"Report #1 claimed\"")
                    && all.contains("\"title\":\"Report #1 closed\""), all);
            // The first body holds the new-report embed, including a Target field naming Bob.
            assertTrue(bodies.get(0).contains("\"embeds\":[{") && bodies.get(0).contains("{\"name\":\"Target\",\"value\":\"Bob\""),
                    bodies.get(0));

            // With the claimed event switched off, filing report #2 posts but claiming it must
            // not.
            h.run("/reports config set notifications.webhook.events.claimed false", "wait 0.4",
                    "Carol /report Bob griefing broke my house", "wait 0.4", "Admin /reports claim 2");
            awaitCount(bodies, 4);
            // The sleep after reaching four bodies confirms that no fifth post for the claim
            // arrives late.
            Thread.sleep(300);
            assertEquals(4, bodies.size(), String.join("\n", bodies));
            assertTrue(bodies.get(3).contains("New report #2"), bodies.get(3));

            // With the receiver stopped, the next close cannot be delivered; the test only waits
            // for the logged warning and then carries on.
            receiver.stop(0);
            h.run("wait 0.4", "Admin /reports close 2 rejected no proof");
            h.await("WARNING: [webhook] send failed");
        } finally {
            receiver.stop(0);
        }
    }

    private static void awaitCount(List<String> bodies, int count) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 seconds, then asserts the exact count, so both too few and
        // too many posts fail.
        for (int i = 0; i < 100 && bodies.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, bodies.size(), String.join("\n", bodies));
    }

    @Test
    void closingRunsTheVerdictsPunishmentCommandsWithPlaceholdersAndAuditsThem() throws Exception {
        // Enables punishments, with a resolved command that starts with a slash and uses every
        // placeholder, and a rejected command with two placeholders.
        config("punishments:\n  enabled: false\n  resolved-commands: []\n  rejected-commands: []",
                "punishments:\n  enabled: true\n  resolved-commands:\n    - \"/mark %player% %reason% %id% %staff% %verdict% %category%\""
                        + "\n  rejected-commands:\n    - \"unmark %player% %verdict%\"");
        try (Harness h = new Harness(server)) {
            // Three reports closed with three verdicts: resolved, insufficient and duplicate.
            h.run("join Alice", "join Carol", "join Dave", "join Bob", "join Admin op",
                    "Alice /report Bob cheating flying over walls", "Carol /report Bob griefing broke it",
                    "Dave /report Bob chat spam spam", "wait 0.4", "Admin /reports close 1 resolved thanks", "wait 0.4",
                    "Admin /reports close 2 insufficient meh", "wait 0.4", "Admin /reports close 3 duplicate same");
            // The audit log file is named after today's date.
            Path audit = data().resolve("audit/audit-" + LocalDate.now() + ".log");
            h.run("wait 0.3");
            String log = Files.readString(audit);
            // The reason fills one argument, so its words cannot add or shift arguments.
            assertTrue(log.contains("PUNISH\t1\tmark Bob flying_over_walls 1 Admin resolved cheating"), log);
            // The insufficient verdict runs the rejected-commands list.
            assertTrue(log.contains("PUNISH\t2\tunmark Bob insufficient"), log);
            // A duplicate close runs no punishment at all.
            assertFalse(log.contains("PUNISH\t3"), log);

            h.run("/reports config set punishments.enabled false", "wait 0.4", "Admin /reports reopen 1", "wait 0.4",
                    "Admin /reports close 1 resolved again", "wait 0.3");
            // Counts occurrences by splitting with limit -1 and subtracting one; reclosing #1 with
            // punishments off must leave exactly the first PUNISH line.
            assertEquals(1, Files.readString(audit).split("PUNISH\t1\t", -1).length - 1);
        }
    }

    @Test
    void maintenanceAutoClosesPurgesAndAlertsOverdueOnce() throws Exception {
        config();
        try (Harness h = new Harness(server)) {
            // Creates three reports, then stops the host so that reports.json is written before it
            // is edited.
            h.run("join Alice", "join Carol", "join Dave", "join Bob", "Alice /report Bob cheating old one",
                    "Carol /report Bob griefing closed long ago", "Dave /report Bob chat past its due");
        }
        long now = System.currentTimeMillis();
        Path reports = data().resolve("data/reports.json");
        JsonObject root = JsonParser.parseString(Files.readString(reports)).getAsJsonObject();
        JsonArray stored = root.getAsJsonArray("reports");
        // Array positions 0, 1 and 2 are taken to be reports #1, #2 and #3: #1 is made 20 days
        // old, #2 resolved 100 days ago, and #3 an hour past its due time.
        stored.get(0).getAsJsonObject().addProperty("createdAt", now - 20 * DAY);
        JsonObject closed = stored.get(1).getAsJsonObject();
        closed.addProperty("status", "RESOLVED");
        closed.addProperty("closedAt", now - 100 * DAY);
        stored.get(2).getAsJsonObject().addProperty("slaDueAt", now - 3_600_000L);
        Files.writeString(reports, root.toString());
        Path evidence = data().resolve("data/evidence/evidence-2.json");
        Files.createDirectories(evidence.getParent());
        // Evidence file belonging to report #2, which should be purged.
        Files.writeString(evidence, "{}");
        Path oldEvidence = data().resolve("data/evidence/evidence-99.json");
        Path oldAudit = data().resolve("audit/audit-2020-01-01.log");
        Files.writeString(oldEvidence, "{}");
        Files.writeString(oldAudit, "");
        // Aged by modification time to 200 days, so age-based purging removes them.
        Files.setLastModifiedTime(oldEvidence, FileTime.fromMillis(now - 200 * DAY));
        Files.setLastModifiedTime(oldAudit, FileTime.fromMillis(now - 200 * DAY));

        try (Harness h = new Harness(server)) {
            h.run("join Admin op", "wait 0.3");
            // What the maintenance and overdue timers run.
            var result = h.plugin().maintenance().runOnce().get(5, TimeUnit.SECONDS);
            assertEquals(1, result.autoClosed());
            assertEquals(1, result.purgedReports());
            assertEquals(1, result.purgedEvidence());
            assertEquals(1, result.purgedAudit());
            // All three files are gone after one maintenance run.
            assertFalse(Files.exists(evidence) || Files.exists(oldEvidence) || Files.exists(oldAudit));
            assertEquals(1, h.plugin().maintenance().alertOverdue().get(5, TimeUnit.SECONDS));
            h.await("[Admin] [ValreVo] Report #3 (Bob) is overdue by");
            // A second overdue pass alerts nothing, so each overdue report is announced only once.
            assertEquals(0, h.plugin().maintenance().alertOverdue().get(5, TimeUnit.SECONDS));
            String list = joined(h.run("Admin /reports list"));
            // #1 shows as auto-closed, #3 is still open and the purged #2 is no longer listed.
            assertTrue(list.contains("#1 Bob · Cheating · Auto-closed") && list.contains("#3 Bob · Chat · Open"), list);
            assertFalse(list.contains("#2 "), list);
        }
    }

    @Test
    void reportsRepliesNotesNoticesAndWatchlistSurviveARestartAndSeedTheLimits() throws Exception {
        config();
        try (Harness h = new Harness(server)) {
            // Leaves a report, a note, a watch and a reply queued for the offline Alice, all of
            // which must be restored after a restart.
            h.run("join Alice", "join Bob", "join Admin op", "Alice /report Bob cheating flying over walls", "wait 0.4",
                    "Admin /reports note 1 checked the replay", "wait 0.4", "Admin /reports watch Bob", "wait 0.4",
                    "quit Alice", "Admin /reports reply 1 please send a video", "wait 0.3");
            // reports.log exists while the host is running; reports.json is checked after it has
            // stopped.
            assertTrue(Files.exists(data().resolve("data/reports.log")));
        }
        assertTrue(Files.exists(data().resolve("data/reports.json")));
        assertTrue(Files.readString(data().resolve("audit/audit-" + LocalDate.now() + ".log")).contains("REPORT_CREATE\t1"));
        try (Harness h = new Harness(server)) {
            // Alice's second report right after joining gets "Please wait", so rate limits are
            // rebuilt from the stored reports; the 1.1-second wait comes before her next command.
            String back = joined(h.run("wait 0.3", "join Alice", "join Admin op", "Alice /report Bob griefing again",
                    "Admin /reports watching", "wait 1.1", "Alice /report replies 1"));
            assertTrue(back.contains("[Alice] [ValreVo] Staff replied to your report #1: please send a video"), back);
            assertTrue(back.contains("[Alice] [ValreVo] Please wait"), back);
            // The watchlist entry for Bob is restored.
            assertTrue(back.contains("[Admin] - Bob since"), back);
            assertTrue(back.contains("Admin: please send a video"), back);
            String view = joined(h.run("Admin /reports view 1"));
            assertTrue(view.contains("Notes: 1"), view);
        }
    }

    @Test
    void storedFilesThatCannotBeReadAreKeptNotWrittenOver() throws Exception {
        config();
        try (Harness h = new Harness(server)) {
            // Creates a watchlist entry, a queued notice for the offline Alice and a closed
            // report, so that all three files exist.
            h.run("join Alice", "join Bob", "join Admin op", "Alice /report Bob cheating flying over walls", "quit Alice",
                    "wait 0.4", "Admin /reports close 1 resolved thanks", "wait 0.4", "Admin /reports watch Bob", "wait 0.3");
        }
        List<Path> files = List.of(data().resolve("data/watchlist.json"), data().resolve("data/pending-notices.json"),
                data().resolve("data/reports.json"));
        List<String> cut = new ArrayList<>();
        // The watchlist and notice files are cut before the next start, so they fail to load.
        for (Path file : files.subList(0, 2)) {
            cut.add(cutEnd(file));
        }
        try (Harness h = new Harness(server)) {
            // reports.json is cut while the plugin is running, so only its later writes could
            // change the file.
            cut.add(cutEnd(files.get(2)));
            String run = joined(h.run("join Carol", "join Dan", "join Admin op", "Carol /report Dan cheating speed hacking",
                    "wait 0.4", "Admin /reports watch Dan", "quit Carol", "wait 0.4", "Admin /reports close 2 rejected no",
                    "wait 0.3"));
            // The watch command still succeeds for the user even though the stored watchlist
            // cannot be read.
            assertTrue(run.contains("[Admin] [ValreVo] You are now watching Dan."), run);
        }
        for (int i = 0; i < files.size(); i++) {
            // Each damaged file must be byte-for-byte what the cut left, despite new reports,
            // watches, closes and queued notices.
            assertEquals(cut.get(i), Files.readString(files.get(i)), files.get(i).toString());
        }
    }

    /** Cuts the end off a stored file, so it no longer parses, and gives what is left. */
    private static String cutEnd(Path file) throws Exception {
        String text = Files.readString(file);
        // Drops the last 40 characters; a file shorter than that makes substring throw.
        Files.writeString(file, text.substring(0, text.length() - 40));
        return Files.readString(file);
    }

    @Test
    void reloadAppliesConfigYmlToEvidenceListenersAndLanguageSwitchesMessages() throws Exception {
        Path file = config();
        Files.createDirectories(data().resolve("lang"));
        // Language file with a single message key, used after switching the language at the end.
        Files.writeString(data().resolve("lang/zh_CN.yml"), "report:\n  success: \"已提交举报 #%id%\"\n");
        try (Harness h = new Harness(server)) {
            // This break happens while evidence is off, so it must not appear in later evidence.
            h.run("join Alice", "join Bob", "join Carol", "join Admin op", "Bob break 1 1 1 STONE");
            // Edits the running server's config: evidence and block-break capture on, storage
            // directory changed, auto-detect on with a 1-second interval, and the block-break
            // threshold lowered to 2.
            Files.writeString(file, Files.readString(file)
                    .replace("evidence:\n  enabled: false", "evidence:\n  enabled: true")
                    .replace("block-break:\n    enabled: false", "block-break:\n    enabled: true")
                    .replace("directory: data", "directory: moved")
                    .replace("auto-detect:\n    enabled: false\n    check-interval-seconds: 5",
                            "auto-detect:\n    enabled: true\n    check-interval-seconds: 1")
                    .replace("block-break-threshold: 40", "block-break-threshold: 2"));
            String reload = joined(h.run("Admin /reports reload", "wait 0.4", "Bob break 2 2 2 STONE",
                    "Alice /report Bob cheating flying", "wait 0.4", "Admin /reports evidence 1"));
            // Changing the storage directory is only warned about on reload.
            assertTrue(reload.contains("WARNING: storage.directory changed; a server restart is required"), reload);
            // Only the break at 2 2 2, made after the reload, was captured.
            h.await("Blocks broken: 1");
            assertTrue(h.await("STONE at world").contains("2 2 2"));
            // The auto-detection timer starts with the reloaded config.
            h.run("Bob break 3 3 3 STONE");
            // With the threshold at 2, Bob's second break after the reload triggers detection.
            h.await("Auto-detection: Bob broke 2 blocks");

            String zh = joined(h.run("/reports config set language zh_CN", "wait 0.4", "Carol /report Bob chat spam"));
            // The success message now comes from the zh_CN file written above.
            assertTrue(zh.contains("[Carol] [ValreVo] 已提交举报 #3"), zh);
        }
    }
}
