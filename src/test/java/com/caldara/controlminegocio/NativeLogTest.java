/*
 * Checks NativeLog's write and read paths: error returns a code that ends up in its own one-line
 * entry, and readTail returns only the end of the log, cut to a character limit.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own log: error codes, their lines, and the diagnostics tail. */
@RunWith(RobolectricTestRunner.class)
public class NativeLogTest {
    @Test
    public void errorCodesAreDistinctAndStandInTheirOwnLine() {
        Context context = context();
        // The log is empty before the first write, so the split below yields exactly the lines
        // written by the two error calls.
        assertEquals("", NativeLog.readTail(context, 100));
        // The pattern below requires the newline in the message to come out as a space and the
        // exception to appear as its class name in parentheses, which keeps the entry on one line.
        String first = NativeLog.error(context, "catalog_pdf_share_failed", "PDF\nroto", new IllegalStateException("x"));
        String second = NativeLog.error(context, "catalog_pdf_share_failed", null, null);
        assertNotEquals(first, second);
        String[] lines = NativeLog.readTail(context, 10_000).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\S+ ERROR catalog_pdf_share_failed \\[" + first
                + "\\] PDF roto \\(java.lang.IllegalStateException\\)"));
        assertTrue(lines[1].contains("[" + second + "]"));
    }

    @Test
    public void tailKeepsToItsLimitAndGivesTheEnd() {
        Context context = context();
        for (int i = 0; i < 50; i++) NativeLog.info(context, "evento", "línea " + i);
        String tail = NativeLog.readTail(context, 40);
        // Fifty lines are far longer than 40 characters, so the tail starts partway through an
        // earlier line.
        assertEquals(40, tail.length());
        assertTrue(tail.endsWith("INFO evento línea 49\n"));
    }
}
