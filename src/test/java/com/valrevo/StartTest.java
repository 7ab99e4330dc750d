/*
 * Runs Harness twice in turn on the same temporary directory: Alice files a report in the first,
 * and an operator lists it in the second. The test passes only if report #1 against Bob is still
 * there after the restart.
 */
package com.valrevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path server;

    @Test
    void reportFiledByPlayerIsListedByOperatorAcrossRestart() throws Exception {
        try (Harness harness = new Harness(server)) {
            // The first start must print no line containing WARNING, and the whole output serves
            // as the failure message.
            assertFalse(harness.text().contains("WARNING"), harness.text());
            String filed = String.join("\n", harness.run("join Alice", "join Bob",
                    "Alice /report Bob cheating flying over walls"));
            // The (?s) flag lets .* cross the joined line breaks, so #1 may appear on any line
            // after Alice's tag.
            assertTrue(filed.matches("(?s).*\\[Alice\\].*#1.*"), filed);
        }
        try (Harness harness = new Harness(server)) {
            String listed = String.join("\n", harness.run("join Admin op", "Admin /reports list"));
            assertTrue(listed.matches("(?s).*\\[Admin\\].*#1.*Bob.*"), listed);
        }
    }
}
