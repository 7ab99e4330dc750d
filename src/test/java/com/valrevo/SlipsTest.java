/*
 * Covers four menu and auto-detection behaviours: detail and chat-review rendering, where staff
 * menu buttons lead, and one report and one webhook call per auto-detection cooldown. Settings
 * change live through console "/reports config set" lines, each followed by a 0.35 s wait, just
 * over the bundled 300 ms admin cooldown. The menu helper pulls the latest rendered menu from a
 * run's output, whose first line is the title and whose later lines are slots in the form "  N: ".
 * Auto-detection is checked against a local HTTP receiver that counts webhook posts.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The four slips of the menus and auto-detection, each as a player or the console meets it. */
class SlipsTest {
    /**
     * A fresh server root for each test.
     */
    @TempDir
    Path server;

    /** The menu that a line opened: its title line and slot lines. */
    private static String menu(List<String> lines) {
        // The loop does not stop at the first match, so the last menu opened in the run wins; one
        // output element can hold the title and slot lines together.
        int start = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("] menu: ")) {
                start = i;
            }
        }
        // Returns an empty string when the run opened no menu.
        return start < 0 ? "" : lines.get(start);
    }

    @Test
    void detailMenuAndChatReviewRenderWhole() throws Exception {
        try (Harness harness = new Harness(server)) {
            // Bob's six chat lines give the picker something to fill; clicks 0 to 4 pick five of
            // them before Continue (42) and Submit (29).
            harness.run("/reports config set evidence.enabled true", "wait 0.35",
                    "/reports config set reports.chat-report.enabled true", "wait 0.35",
                    "join Alice", "join Bob", "join Admin op",
                    "Bob say one", "Bob say two", "Bob say three", "Bob say four", "Bob say five", "Bob say six",
                    "Alice /report Bob", "Alice click 1", "Alice click 0", "Alice click 1", "Alice click 2",
                    "Alice click 3", "Alice click 4", "Alice click 42", "Alice click 29");
            // Filing is awaited until "#1" appears, so the staff view that follows finds the
            // report.
            harness.await("#1");
            String detail = menu(harness.run("Admin /reports view 1"));
            assertTrue(detail.contains("Bob"), detail);
            // A "%" or "<" left in the menu text would mean an unfilled placeholder or unparsed
            // markup.
            assertFalse(detail.contains("%") || detail.contains("<"), detail);

            // Slot 24 of the detail menu opens the chat review; awaiting slot 15 makes sure the
            // whole menu has been printed before it is checked.
            harness.run("wait 0.35", "Admin click 24");
            String review = harness.await("\n  15: ");
            assertTrue(review.contains("\n  4: ") && !review.contains("\n  4: Bob"), review);
            assertFalse(review.contains("\n  0: ") || review.contains("\n  3: "), review);
        }
    }

    @Test
    void adminButtonsGoWhereTheirLabelsSay() throws Exception {
        try (Harness harness = new Harness(server)) {
            harness.run("join Bob", "join Admin op");
            // The first line of the hub is its title; each click chain below ends on a back button
            // and must land on that same title.
            String hub = menu(harness.run("Admin /reports"));
            assertEquals(hub.lines().findFirst(), menu(harness.run("Admin click 23", "Admin click 48")).lines().findFirst());
            assertEquals(hub.lines().findFirst(), menu(harness.run("Admin click 23", "Admin click 10", "Admin click 52"))
                    .lines().findFirst());
            assertEquals(hub.lines().findFirst(), menu(harness.run("Admin click 23", "Admin click 10", "Admin click 12",
                    "Admin click 52")).lines().findFirst());
            assertEquals(hub.lines().findFirst(), menu(harness.run("Admin click 32", "wait 0.5", "Admin click 52"))
                    .lines().findFirst());
        }
    }

    @Test
    void autoDetectionReportsOncePerCooldownWithOneWebhook() throws Exception {
        // Counts the webhook posts the plugin makes to /hook.
        AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            posts.incrementAndGet();
            // The body is read fully before the 204 reply; -1 tells the server there is no
            // response body.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try (Harness harness = new Harness(server)) {
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            StringBuilder log = new StringBuilder();
            // Webhook, evidence, block-break capture and auto-detection with a threshold of 3
            // breaks, checked every second; the answers are kept in log for the failure message.
            for (String line : new String[] {"notifications.webhook.url " + url, "notifications.webhook.enabled true",
                    "evidence.enabled true", "evidence.block-break.enabled true", "evidence.auto-detect.enabled true",
                    "evidence.auto-detect.block-break-threshold 3", "evidence.auto-detect.check-interval-seconds 1"}) {
                log.append(harness.run("/reports config set " + line, "wait 0.35"));
            }
            // Four breaks by Bob pass the threshold of 3.
            harness.run("join Admin op", "join Bob", "Bob break 1 1 1", "Bob break 1 2 1", "Bob break 1 3 1",
                    "Bob break 1 4 1");
            harness.await("[Admin] [ValreVo] 自动检测：Bob");
            // Within the cooldown, more breaks bring no second report.
            harness.run("Bob break 1 5 1", "Bob break 1 6 1", "Bob break 1 7 1", "wait 1.5");
            // Despite the extra breaks and a wait past the check interval, exactly one post and
            // one report exist.
            assertEquals(1, posts.get(), log + harness.text());
            assertEquals(1, harness.plugin().repository().all().size(), harness.text());

            // With create-report off, staff are only told.
            harness.run("/reports config set evidence.auto-detect.create-report false", "wait 0.35", "join Carl",
                    "Carl break 2 1 1", "Carl break 2 2 1", "Carl break 2 3 1");
            // The alert for Carl still reaches the operator, but the report count stays at 1.
            harness.await("[Admin] [ValreVo] 自动检测：Carl");
            assertEquals(1, harness.plugin().repository().all().size(), harness.text());
        } finally {
            // Runs even when an assertion fails, so the receiver's port is released.
            receiver.stop(0);
        }
    }
}
