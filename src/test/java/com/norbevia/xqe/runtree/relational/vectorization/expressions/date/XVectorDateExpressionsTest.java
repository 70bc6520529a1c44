/*
 * Checks three date expressions of the vectorized engine on rows built by hand: shifting a
 * timestamp by nanoseconds, the age interval between two days, and quarters against months between
 * two timestamps.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.date;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;

/**
 * Date arithmetic of the vectorized engine on single rows.
 */
class XVectorDateExpressionsTest
{
    @Test
    void addingThreeSecondsOfNanosecondsCarriesThemIntoTheSeconds()
    {
        TimestampColumnVector in = new TimestampColumnVector(DataTypeFactory.getTimestampType(), false, 1);
        TimestampColumnVector out = new TimestampColumnVector(DataTypeFactory.getTimestampType(), false, 1);

        // The input row is left as constructed, and row 0 is evaluated. 3,000,000,000 ns divided
        // by 1,000,000 gives 3000 ms with 0 ns left over, so both fields are checked to see the
        // whole carry.
        new XVectorAddFractionalSecondsScalar(0, 3_000_000_000L, 1).getResult(out, in, 0);

        assertEquals(3000L, out.vector[0].milliseconds);
        assertEquals(0, out.vector[0].nanoseconds);
    }

    @Test
    void ageBorrowsTheLengthOfThePreviousMonth()
    {
        XVectorAge age = new XVectorAge(0, 1);
        // today and calendar are set directly on the instance, and calculateInterval takes no
        // arguments. 2021 has a 28-day February, so 13 days from February 20 give 20 + 13 - 28 =
        // 5, that is March 5.
        age.today.set(2021, Calendar.MARCH, 5);
        age.calendar.set(2021, Calendar.JANUARY, 20);

        // January 20 plus 1 month is February 20, and 13 days of February lead to March 5.
        assertEquals(113, age.calculateInterval());
    }

    @Test
    void quartersBetweenIsTheFirstDateLessTheSecondLikeTheOtherBetweens()
    {
        TimestampColumnVector dates = new TimestampColumnVector(DataTypeFactory.getTimestampType(), false, 2);
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.FEBRUARY, 15);
        // The same Calendar keeps its time of day across both set calls, so the two timestamps
        // differ by whole days. November 2023 to February 2024 is 3 months, or 1 whole quarter,
        // and both counts are positive because the first date is the later one.
        dates.vector[0].milliseconds = day.getTimeInMillis();
        day.set(2023, Calendar.NOVEMBER, 15);
        dates.vector[1].milliseconds = day.getTimeInMillis();

        assertEquals(1, new XVectorQuartersBetween(0, 1, 2).getResult(dates, 0, dates, 1));
        assertEquals(3, new XVectorMonthsBetween(0, 1, 2).getResult(dates, 0, dates, 1));
    }
}
