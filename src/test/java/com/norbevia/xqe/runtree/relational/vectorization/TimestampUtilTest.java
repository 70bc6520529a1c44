/*
 * One TimestampUtil instance serves both tests. The first parses a UTC timestamp without a
 * fraction and compares its milliseconds with the epoch milliseconds of the same Instant. The
 * second adds a positive and a negative day-to-second interval whose sum is small and negative.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector.UnixTimestamp;

import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Interval arithmetic and timestamp parsing of the vectorized engine.
 */
class TimestampUtilTest
{
    private final TimestampUtil util = new TimestampUtil();

    @Test
    void parsesUtcTimestampWithoutFraction()
    {
        UnixTimestamp ts = new UnixTimestamp(DataTypeFactory.getTimestampWithTZType().getCCLTypeCode());
        util.parseTimestampWithTZ("2020-01-02 03:04:05Z", ts);
        // The trailing Z marks UTC, so the parsed milliseconds must equal those of the same
        // instant in ISO form.
        assertEquals(Instant.parse("2020-01-02T03:04:05Z").toEpochMilli(), ts.milliseconds);
    }

    @Test
    void addsDayTimeIntervalsToASmallNegativeSum()
    {
        IDataType type = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
        IntervalColumnVector out = new IntervalColumnVector(type, false, 1);
        // 500000000 with sign +1 plus 800000000 with sign -1 gives -300000000 in the last field.
        util.add(0, new IntervalStruct(type, 1, new int[] {0, 0, 0, 0, 500000000}),
                new IntervalStruct(type, -1, new int[] {0, 0, 0, 0, 800000000}), out);
        // The result is stored as sign -1 with the positive magnitude 300000000, not as a negative
        // field.
        assertEquals(-1, out.vector[0].sign);
        assertArrayEquals(new int[] {0, 0, 0, 0, 300000000}, out.vector[0].fields);
    }
}
