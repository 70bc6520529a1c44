/*
 * Checks that StripUtils.main prints the stripped map and the rejoined string, by swapping
 * System.out for a buffer. It also checks that strip followed by concat gives back the input,
 * including for null and for a string longer than one piece.
 */
package com.ibm.datatools.common.proprepos.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class StripUtilsTest {

    @Test
    void mainSplitsAndJoinsAgain() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream auto-flushes, and the finally block restores the real System.out even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            StripUtils.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Platform line separators are replaced by newlines so the expected text holds on any
        // system.
        assertEquals("Stripped vals are:{0=1234567890}\nReturned string is:1234567890\n",
                out.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void nullAndLongStringsRoundTrip() {
        // null strips to pieces that concat joins to an empty string.
        assertEquals("", StripUtils.concat(StripUtils.strip(null, 10)));
        // 25 characters at 10 per piece make 10, 10 and 5, so three pieces, which concat rejoins
        // in order.
        assertEquals(3, StripUtils.strip("abcdefghijklmnopqrstuvwxy", 10).size());
        assertEquals("abcdefghijklmnopqrstuvwxy",
                StripUtils.concat(StripUtils.strip("abcdefghijklmnopqrstuvwxy", 10)));
    }
}
