/*
 * Pins down how ReportStatus and ReportPriority parse text and how they are ordered, and checks
 * that an AuditEntry survives a round trip through its one-line text form.
 */
package com.valrevo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CoreRulesTest {
    @Test
    void statusAndPriorityParse() {
        // parse must trim, ignore case and accept a hyphen where the constant has an underscore. A
        // null or an unknown word gives back the fallback passed in.
        assertEquals(ReportStatus.AUTO_CLOSED, ReportStatus.parse(" Auto-Closed ", ReportStatus.OPEN));
        assertEquals(ReportStatus.CLAIMED, ReportStatus.parse("claimed", ReportStatus.OPEN));
        assertEquals(ReportStatus.OPEN, ReportStatus.parse(null, ReportStatus.OPEN));
        assertEquals(ReportStatus.REJECTED, ReportStatus.parse("nonsense", ReportStatus.REJECTED));
        assertTrue(ReportStatus.CLAIMED.isOpen());
        assertFalse(ReportStatus.CLAIMED.isTerminal());
        // Relies on declaration order: only the first two statuses may be open, and every status
        // after them must be terminal.
        assertTrue(Arrays.stream(ReportStatus.values()).skip(2).allMatch(status -> status.isTerminal() && !status.isOpen()));

        assertEquals(ReportPriority.URGENT, ReportPriority.parse("  URGENT ", ReportPriority.LOW));
        assertEquals(ReportPriority.NORMAL, ReportPriority.parse("soon", ReportPriority.NORMAL));
        assertEquals("high", ReportPriority.HIGH.id());
        // Weights must rise strictly in declaration order, so a new priority has to be placed by
        // its rank.
        for (int i = 1; i < ReportPriority.values().length; i++) {
            assertTrue(ReportPriority.values()[i].weight() > ReportPriority.values()[i - 1].weight());
        }
    }

    @Test
    void auditLineReadsBackExactly() {
        AuditEntry entry = new AuditEntry(1_700_000_000_000L, UUID.randomUUID(), "Admin\tX",
                "CLOSE", 42L, "line one\nline two \\ back\tslash");
        String line = entry.toLine();
        assertFalse(line.contains("\n"));
        assertEquals(entry, AuditEntry.fromLine(line));
        assertNull(AuditEntry.fromLine("not an audit line"));
        // Null name, action and detail must come back as empty strings; any that came back null
        // would make the joined text start with "null".
        AuditEntry blank = AuditEntry.fromLine(new AuditEntry(1L, new UUID(0L, 0L), null, null, 0L, null).toLine());
        assertEquals("", blank.actorName() + blank.action() + blank.detail());
    }
}
