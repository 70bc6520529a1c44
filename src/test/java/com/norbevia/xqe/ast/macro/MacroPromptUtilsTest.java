package com.norbevia.xqe.ast.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Prompt values in xsd form turned into the values that macros put into the query text.
 */
class MacroPromptUtilsTest
{
    @Test
    void timestampKeepsItsFractionOfASecond()
    {
        // The 'T' between date and time becomes a space, and the three fractional digits are kept.
        assertEquals("2001-02-03 04:05:06.123", MacroPromptUtils.parseTimestamp("2001-02-03T04:05:06.123"));
    }

    @Test
    void durationWithHoursAndMinutesBecomesADayToSecondInterval()
    {
        // One day, two hours and thirty minutes: days come first, and seconds get three decimals
        // even when zero.
        assertEquals("1 02:30:00.000 DAY TO SECOND", MacroPromptUtils.parseTimeInterval("P1DT2H30M"));
    }
}
