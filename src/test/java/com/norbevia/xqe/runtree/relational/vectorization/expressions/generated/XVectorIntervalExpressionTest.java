/*
 * Checks interval expressions whose inputs contain nulls. Three additions of a repeating null
 * interval to a date, interval or timestamp scalar must give a null result. Six comparisons
 * against a 2-day scalar must give a null only in the null input row. A null check mirrors how a
 * reader sees nulls, so results are judged by noNulls and isNull together. Every comparison writes
 * a long column, while the additions write to separate columns of one shared batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector.UnixTimestamp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import java.util.List;

import org.junit.jupiter.api.Test;

class XVectorIntervalExpressionTest {

    private static final IDataType DAY_TIME =
            DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);

    private static XVectorRowBatch batch(int size, ColumnVector... columns) {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length, 1);
        System.arraycopy(columns, 0, batch.columns, 0, columns.length);
        batch.size = size;
        return batch;
    }

    private static IntervalStruct days(int days) {
        // Builds a day-to-second interval whose first field is the given day count and whose other
        // four fields are 0.
        return new IntervalStruct(DAY_TIME, 1, new int[] {days, 0, 0, 0, 0});
    }

    /** Null as a reader sees it: through noNulls first, then the row's flag. */
    private static boolean readsNull(ColumnVector column, int row) {
        // A repeating column keeps its flag at entry 0 for every row, and with noNulls true the
        // flags are not consulted at all.
        return !column.noNulls && column.isNull[column.isRepeating ? 0 : row];
    }

    /**
     * Every call builds new instances, each reading column 0, comparing with 2 days and writing
     * column 1.
     */
    private static List<XVectorExpression> comparisons() {
        return List.of(
                new XVectorIntervalColumnEqualsIntervalScalar(0, days(2), 1),
                new XVectorIntervalColumnNotEqualsIntervalScalar(0, days(2), 1),
                new XVectorIntervalColumnGreaterThanIntervalScalar(0, days(2), 1),
                new XVectorIntervalColumnGreaterThanOrEqualsIntervalScalar(0, days(2), 1),
                new XVectorIntervalColumnLessThanIntervalScalar(0, days(2), 1),
                new XVectorIntervalColumnLessThanOrEqualsIntervalScalar(0, days(2), 1));
    }

    @Test
    void addingToRepeatingNullGivesNull() {
        IntervalColumnVector input = new IntervalColumnVector(DAY_TIME, false, 4);
        input.isRepeating = true;
        input.setNull(0);
        IDataType timestamp = DataTypeFactory.getTimestampType();
        // The three additions write to columns 1, 2 and 3, so they can run in turn on one batch
        // without overwriting each other's results.
        List<XVectorExpression> adds = List.of(
                new XVectorIntervalColumnAddDateScalar(0, 0L, 1),
                new XVectorIntervalColumnAddIntervalScalar(0, days(1), 2),
                new XVectorIntervalColumnAddTimestampScalar(0, new UnixTimestamp(timestamp.getCCLTypeCode()), 3));
        XVectorRowBatch rows = batch(3, input, new LongColumnVector(null, false, 4),
                new IntervalColumnVector(DAY_TIME, false, 4), new TimestampColumnVector(timestamp, false, 4));
        for (XVectorExpression add : adds) {
            add.evaluate(null, rows);
            // The output is found through getColumnNo, so each addition is checked in its own
            // output column; the class name in the message identifies which one failed.
            ColumnVector output = rows.columns[add.getColumnNo()];
            assertTrue(readsNull(output, 0), add.getClass().getSimpleName());
        }
    }

    @Test
    void comparingColumnWithNullsGivesNullRows() {
        // A new input and output per comparison, so one comparison's writes cannot carry over to
        // the next.
        for (XVectorExpression comparison : comparisons()) {
            IntervalColumnVector input = new IntervalColumnVector(DAY_TIME, false, 4);
            input.vector[0] = days(1);
            input.setNull(1);
            LongColumnVector output = new LongColumnVector(null, false, 4);
            comparison.evaluate(null, batch(2, input, output));
            String name = comparison.getClass().getSimpleName();
            // Row 0 compares 1 day with 2 days and must stay non-null whether the comparison is
            // true (less than) or false (equals).
            assertFalse(readsNull(output, 0), name);
            assertTrue(readsNull(output, 1), name);
        }
    }
}
