/*
 * Checks long arithmetic in the vectorized engine. Long divisions must return doubles that keep
 * the fraction, and a null or zero divisor in one row must not stop the batch or spoil other rows.
 * A NULLIF expression written out by dump must behave the same after capture reads it back. The
 * helpers build 4-slot long vectors and double outputs with a number format set.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class XVectorLongArithmeticTest {

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    private static LongColumnVector longs(long... values) {
        // Copies the values into a 4-slot vector, so at most four fit; an empty call gives an
        // unfilled vector used as an output.
        LongColumnVector vector = new LongColumnVector(null, false, 4);
        System.arraycopy(values, 0, vector.vector, 0, values.length);
        return vector;
    }

    private static DoubleColumnVector quotients() {
        DoubleColumnVector vector = new DoubleColumnVector(null, false, 4);
        vector.setFormatID(FormatId.NUMBER_FORMAT_FID);
        return vector;
    }

    @Test
    void longDivisionsKeepTheFraction() {
        DoubleColumnVector columnByScalar = quotients();
        // 7 / 2 must give 3.5 in each of the four forms; integer division would give 3.
        new XVectorLongColumnSafeDivideLongScalar(0, 2L, 1).evaluate(null, batch(1, longs(7L), columnByScalar));
        DoubleColumnVector scalarByColumn = quotients();
        new XVectorLongScalarDivideLongColumn(7L, 0, 1).evaluate(null, batch(1, longs(2L), scalarByColumn));
        DoubleColumnVector safeScalarByColumn = quotients();
        new XVectorLongScalarSafeDivideLongColumn(7L, 0, 1).evaluate(null, batch(1, longs(2L), safeScalarByColumn));
        DoubleColumnVector columnByColumn = quotients();
        new XVectorLongColumnSafeDivideLongColumn(0, 1, 2).evaluate(null, batch(1, longs(7L), longs(2L), columnByColumn));
        assertArrayEquals(new double[] {3.5, 3.5, 3.5, 3.5}, new double[] {columnByScalar.vector[0],
                scalarByColumn.vector[0], safeScalarByColumn.vector[0], columnByColumn.vector[0]});
    }

    @Test
    void aZeroDivisorRowDoesNotStopTheBatch() {
        // Divisors are 3, a null whose slot holds 0, and a non-null 0.
        LongColumnVector divisors = longs(3L, 0L, 0L);
        divisors.setNull(1);
        LongColumnVector remainders = longs();
        remainders.setFormatID(FormatId.NUMBER_FORMAT_FID);
        // Row 0 gives 7 mod 3 = 1. Row 2 has a real zero divisor yet is expected to hold 7, so the
        // expression must not throw as Java's long % by zero would.
        new XVectorLongScalarModLongColumn(7L, 0, 1).evaluate(null, batch(3, divisors, remainders));
        assertTrue(remainders.isNull[1]);
        assertArrayEquals(new long[] {1L, 7L}, new long[] {remainders.vector[0], remainders.vector[2]});

        DoubleColumnVector quotients = quotients();
        // With a batch size of 2, only rows 0 and 1 are processed: row 0 gives 7 / 3 and row 1
        // must be null.
        new XVectorLongScalarDivideLongColumn(7L, 0, 1).evaluate(null, batch(2, divisors, quotients));
        assertTrue(quotients.isNull[1]);
        assertEquals(7.0 / 3, quotients.vector[0]);
    }

    @Test
    void nullIfIsCapturedFromItsOwnDump() throws Exception {
        XVectorLongColumnNullIfLongScalar dumped = new XVectorLongColumnNullIfLongScalar(0, 5L, 1);
        dumped.setDataType(DataTypeFactory.getLongType());
        XQETrace trace = new XQETrace();
        StringWriter out = new StringWriter();
        trace.addStream(out);
        // The data type is set before dump, and the trace is closed before its text is read and
        // parsed.
        dumped.dump(trace, false);
        trace.close();

        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        // The no-argument instance gets its column numbers and scalar only from the captured
        // element.
        XVectorLongColumnNullIfLongScalar captured = new XVectorLongColumnNullIfLongScalar();
        captured.capture(QueryPlanner.setupEnvironment(reqEnv, false),
                DocumentHelper.parseText(out.toString()).getRootElement());

        LongColumnVector output = longs();
        // Row 0 equals the scalar 5 and must become null, while row 1 keeps 6, showing that column
        // 0, scalar 5 and output 1 were restored.
        captured.evaluate(null, batch(2, longs(5L, 6L), output));
        assertTrue(output.isNull[0]);
        assertEquals(6L, output.vector[1]);
    }
}
