package com.norbevia.xqe.data.providers.olap.tm1.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The TM1 provider's conversion of a cell's serial date (days since Dec 30, 1899) to the YYYYMMDD
 * value of a date-formatted cell.
 */
class TM1CellFormatParserTest
{
    @Test
    void convertsAMidnightDateToItsOwnDayWestOfUtc()
    {
        TimeZone zone = TimeZone.getDefault();
        // Midnight of a day read in a zone west of UTC can land on the previous day, so the
        // default zone is moved west.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try
        {
            // 36526 is Jan 1, 2000 in TM1's (and Excel's) day count.
            assertEquals(20000101, TM1CellFormatParser.convertTM1DateTimeToNumericDate(Locale.US, 36526));
        }
        finally
        {
            // Restores the JVM default so that other tests keep their zone.
            TimeZone.setDefault(zone);
        }
    }
}
