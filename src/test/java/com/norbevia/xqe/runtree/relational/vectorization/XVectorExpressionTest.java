/*
 * Evaluates single vectorized expressions directly on hand-built row batches, with the input at
 * column 0 and the output at column 1 as each constructor's indexes give them. The tests cover a
 * substring length at the int maximum, null flags across two batches, a scaled long cast to
 * string, null results from a function, position with a null row, and decimal arithmetic whose
 * result overflows the output precision. Each expression is evaluated with a null first argument.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorStringScalarPositionStringColumn;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorSubstring;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorIsNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDecimalColumnMultiplyDecimalScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDecimalColumnSafeDivideDecimalScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDecimalColumnSafeModDecimalScalar;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Vectorized expressions evaluated on a row batch as a filter or projection evaluates them. */
class XVectorExpressionTest
{
    /**
     * Replaces the batch's columns with the given ones and sets size, the number of rows the
     * expressions evaluate.
     */
    private static XVectorRowBatch batch(int size, ColumnVector... columns)
    {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length);
        batch.columns = columns;
        batch.size = size;
        return batch;
    }

    private static StringColumnVector strings(String... values)
    {
        // Capacity of two rows; the given values fill rows from 0, so at most two may be passed.
        StringColumnVector vector = new StringColumnVector(DataTypeFactory.getStringType(), false, 2, null);
        for (int i = 0; i < values.length; i++) {
            vector.set(i, values[i]);
        }
        return vector;
    }

    /** The largest length reads "the rest of the string". */
    @Test
    void substringWithTheLargestLengthRunsToTheEnd()
    {
        StringColumnVector out = strings();
        // Start 2 is one-based, so "abcdef" yields "bcdef"; the expected result shows a length of
        // Integer.MAX_VALUE reaching the end of the string.
        new XVectorSubstring(0, 2, Integer.MAX_VALUE, 1).evaluate(null, batch(1, strings("abcdef"), out));
        assertEquals("bcdef", out.vector[0]);
    }

    /** A batch without nulls after one with nulls gives 0 on every row. */
    @Test
    void isNullOfAColumnWithoutNullsIsFalseOnEveryRow()
    {
        LongColumnVector in = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        // One batch and one expression are reused over two evaluations, as between consecutive
        // batches.
        XVectorRowBatch batch = batch(2, in, out);
        XVectorIsNull isNull = new XVectorIsNull(0, 1);
        // First batch: both input rows null.
        in.noNulls = false;
        in.isNull[0] = in.isNull[1] = true;
        isNull.evaluate(null, batch);
        // reset begins the next batch; size is set to 2 again so both rows are evaluated once
        // more.
        batch.reset();
        batch.size = 2;
        isNull.evaluate(null, batch);
        // A repeating output keeps its value at index 0, so that index is read then; otherwise row
        // 1 is checked.
        assertEquals(0, out.vector[out.isRepeating ? 0 : 1]);
    }

    /** A scaled long keeps all its digits and its scale. */
    @Test
    void castOfAScaledLongToStringKeepsEveryDigit()
    {
        // Long type with scale 2: the stored 12345678901234567 reads as 123456789012345.67,
        // seventeen digits that must all appear in the string.
        LongColumnVector in = new LongColumnVector(DataTypeFactory.getLongType(2), false, 1);
        in.vector[0] = 12345678901234567L;
        StringColumnVector out = strings();
        new XVectorCastLongToString(0, 1).evaluate(null, batch(1, in, out));
        assertEquals("123456789012345.67", out.vector[0]);
    }

    /** A repeating string that the function cannot convert and marks null stays null. */
    @Test
    void aStringMarkedNullByTheFunctionStaysNull()
    {
        StringColumnVector in = strings();
        // Every row holds "x", the repeating input the test names.
        in.fill("x");
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        // The anonymous function marks every value null and returns 0, so the output must set the
        // null flag and clear noNulls.
        new XVectorFunctionStringToLong(0, 1) {
            protected long getResult(String value, boolean[] outputIsNull, int idx) {
                outputIsNull[idx] = true;
                return 0;
            }
        }.evaluate(null, batch(2, in, out));
        assertTrue(out.isNull[0] && !out.noNulls);
    }

    /** POSITION over a column with a null row gives null there and the position elsewhere. */
    @Test
    void positionOfAColumnWithANullRowIsNullThere()
    {
        StringColumnVector in = strings("abc");
        // Row 1 becomes null while row 0 holds abc.
        in.assign(1, (Object) null);
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        // Position of c in abc is 3, counted from 1; the null row must give a null output.
        new XVectorStringScalarPositionStringColumn("c", 0, 1).evaluate(null, batch(2, in, out));
        assertEquals(3, out.vector[0]);
        assertTrue(out.isNull[1]);
    }

    private static DecimalColumnVector decimals(int precision, int scale, String... values)
    {
        // Room for four rows at the given precision and scale; a null entry makes that row null.
        DecimalColumnVector vector = new DecimalColumnVector(DataTypeFactory.getDecimalType(precision, scale), false, 4);
        for (int i = 0; i < values.length; i++) {
            vector.set(i, values[i] == null ? null : new BigDecimal(values[i]));
        }
        return vector;
    }

    /** A repeating product too wide for the output's precision is null. */
    @Test
    void aRepeatingProductThatOverflowsIsNull()
    {
        // 999.00 times 10 is 9990.00, six digits, beyond precision 5 with scale 2, so the repeated
        // result must be null.
        DecimalColumnVector in = decimals(5, 2, "999.00");
        in.isRepeating = true;
        DecimalColumnVector out = decimals(5, 2);
        out.setFormatID(FormatId.EMPTY_FORMAT_FID);
        new XVectorDecimalColumnMultiplyDecimalScalar(0, new BigDecimal("10"), 1).evaluate(null, batch(2, in, out));
        assertTrue(out.isNull[0] && !out.noNulls);
    }

    /** A repeating quotient too wide for the output's precision is null. */
    @Test
    void aRepeatingQuotientThatOverflowsIsNull()
    {
        DecimalColumnVector in = decimals(5, 2, "999.00");
        in.isRepeating = true;
        DecimalColumnVector out = decimals(5, 2);
        // 999.00 divided by 0.1 is also 9990.00, too wide for precision 5.
        new XVectorDecimalColumnSafeDivideDecimalScalar(0, new BigDecimal("0.1"), 1).evaluate(null, batch(2, in, out));
        assertTrue(out.isNull[0] && !out.noNulls);
    }

    private static DecimalColumnVector remainderOf(DecimalColumnVector in, boolean selectedInUse)
    {
        // Output precision 3 with scale 2 holds at most 9.99.
        DecimalColumnVector out = decimals(3, 2);
        XVectorRowBatch batch = batch(3, in, out);
        batch.selectedInUse = selectedInUse;
        // The selection lists all three rows, so both selection modes must give the same result.
        batch.selected = new int[] {0, 1, 2};
        // Each remainder by 100 leaves the value unchanged: 12.50 needs four digits and becomes
        // null, while 1.50 fits.
        new XVectorDecimalColumnSafeModDecimalScalar(0, new BigDecimal("100"), 1).evaluate(null, batch);
        return out;
    }

    /** A remainder too wide for the output's precision is null, beside nulls or repeating. */
    @Test
    void aRemainderThatOverflowsIsNull()
    {
        for (boolean selectedInUse : new boolean[] {true, false}) {
            DecimalColumnVector out = remainderOf(decimals(5, 2, "12.50", null, "1.50"), selectedInUse);
            // Row 0 overflows and row 1 is null in the input.
            assertTrue(out.isNull[0] && out.isNull[1]);
            assertFalse(out.isNull[2]);
            assertEquals(new BigDecimal("1.50"), out.vector[2]);
        }
        DecimalColumnVector in = decimals(5, 2, "12.50");
        // Repeating input: row 0 stands for every row and its 12.50 overflows the same way.
        in.isRepeating = true;
        assertTrue(remainderOf(in, false).isNull[0]);
    }
}
