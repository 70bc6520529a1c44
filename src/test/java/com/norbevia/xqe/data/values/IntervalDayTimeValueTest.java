/*
 * Builds day-to-second intervals through a helper, applies add, subtract, addDays, addNanoseconds
 * and multiply, and compares a sign-aware text form with the expected one. Separate tests check
 * that setting from a duration string replaces the whole value. They also check the SQL literal of
 * a SECOND interval created with a second argument of 5.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;

import org.junit.jupiter.api.Test;

/**
 * Day-time interval arithmetic and literals, as the date functions and the SQL generator use them.
 */
class IntervalDayTimeValueTest
{
    /**
     * Sets the sign, days, seconds and nanoseconds, with the two middle fields left at zero.
     */
    private static IntervalDayTimeValue interval(boolean negative, int days, int seconds, int nanos)
    {
        IntervalDayTimeValue v = DataValueFactory.createIntervalDayTimeValue(
            DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND));
        v.set(negative, days, 0, 0, seconds, nanos);
        return v;
    }

    private static String text(IntervalDayTimeValue v)
    {
        // The minus sign is written apart from the fields, so a negative interval with zero days
        // still reads as -0d.
        return (v.getSign() < 0 ? "-" : "") + v.getDay() + "d " + v.getSecond() + "s " + v.getNanoseconds() + "ns";
    }

    @Test
    void arithmeticKeepsTheSign()
    {
        IntervalDayTimeValue sum = interval(false, 0, 0, 200000000);
        // 0.2 s plus -0.7 s gives -0.5 s, so the result turns negative with 500000000 ns.
        sum.add(interval(true, 0, 0, 700000000));
        assertEquals("-0d 0s 500000000ns", text(sum));

        IntervalDayTimeValue difference = interval(false, 0, 0, 200000000);
        // 0.2 s minus 0.7 s gives the same -0.5 s.
        difference.subtract(interval(false, 0, 0, 700000000));
        assertEquals("-0d 0s 500000000ns", text(difference));

        IntervalDayTimeValue days = interval(true, 3, 0, 0);
        // -3 days plus 1 day gives -2 days; the day count is not simply increased to 4.
        days.addDays(1);
        assertEquals("-2d 0s 0ns", text(days));

        IntervalDayTimeValue nanos = interval(true, 0, 5, 0);
        // -5 s plus 0.5 s gives -4.5 s, borrowing one second into 500000000 ns.
        nanos.addNanoseconds(500000000L);
        assertEquals("-0d 4s 500000000ns", text(nanos));

        IntervalDayTimeValue product = interval(false, 0, 0, 900000000);
        IntegerValue three = DataValueFactory.createIntegerValue();
        three.set(3);
        // 0.9 s times 3 gives 2.7 s, carrying 2 whole seconds out of the nanoseconds.
        product.multiply(three);
        assertEquals("0d 2s 700000000ns", text(product));
    }

    @Test
    void xsdDurationReplacesTheWholeValue()
    {
        IntervalDayTimeValue v = DataValueFactory.createIntervalDayTimeValue(
            DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR_TO_SECOND));
        v.set("3:04:05");
        // The earlier 3:04:05 is gone: PT7M alone remains and reads as 0:07:00.
        v.set("PT7M");
        assertEquals("0:07:00", v.getString());
        v.set("P1DT2H");
        // In an hour-to-second interval one day becomes 24 hours, so P1DT2H reads as 26:00:00.
        assertEquals("26:00:00", v.getString());
    }

    @Test
    void secondLiteralWithLeadingPrecisionOnly()
    {
        IntervalDayTimeValue v = DataValueFactory.createIntervalDayTimeValue(
            DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_SECOND, 5));
        v.set(false, 0, 0, 0, 7, 0);
        // The value 7 is written with two digits, and the 5 passed when the type was created
        // follows SECOND in the literal.
        assertEquals("INTERVAL '07' SECOND(5)", v.getSQLLiteral());
    }
}
