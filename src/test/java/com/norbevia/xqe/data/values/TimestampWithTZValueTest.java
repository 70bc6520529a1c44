package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Converting a timestamp with time zone to GMT and to the local zone, as the toUTC and toLocal
 * macro functions do.
 */
class TimestampWithTZValueTest
{
    @Test
    void gmtAndLocalValuesKeepTheInstantAndLeaveTheSourceUnchanged()
    {
        TimestampWithTZValue source = DataValueFactory.createTimestampWithTZValue();
        // 10:00 at +05:00 is 05:00 GMT.
        source.set("2020-01-01 10:00:00+05:00");
        long instant = source.getMilliseconds();

        assertEquals("2020-01-01 05:00:00.000000000+00:00", source.getGMTValue().getStringWithNanoseconds());
        // The local zone depends on the JVM, so only the instant is compared.
        assertEquals(instant, source.getLocalTimezoneValue().getMilliseconds());
        // Both conversions return new values: the source keeps its own zone and text.
        assertEquals("2020-01-01 10:00:00.000000000+05:00", source.getStringWithNanoseconds());
        assertEquals(instant, source.getMilliseconds());
    }
}
