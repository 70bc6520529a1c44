package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToLong;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastLongToString;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorStringScalarPositionStringColumn;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorSubstring;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorIsNull;

import org.junit.jupiter.api.Test;

/** Vectorized expressions evaluated on a row batch as a filter or projection evaluates them. */
class XVectorExpressionTest
{
    private static XVectorRowBatch batch(int size, ColumnVector... columns)
    {
        XVectorRowBatch batch = new XVectorRowBatch(columns.length);
        batch.columns = columns;
        batch.size = size;
        return batch;
    }

    private static StringColumnVector strings(String... values)
    {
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
        new XVectorSubstring(0, 2, Integer.MAX_VALUE, 1).evaluate(null, batch(1, strings("abcdef"), out));
        assertEquals("bcdef", out.vector[0]);
    }

    /** A batch without nulls after one with nulls gives 0 on every row. */
    @Test
    void isNullOfAColumnWithoutNullsIsFalseOnEveryRow()
    {
        LongColumnVector in = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        XVectorRowBatch batch = batch(2, in, out);
        XVectorIsNull isNull = new XVectorIsNull(0, 1);
        in.noNulls = false;
        in.isNull[0] = in.isNull[1] = true;
        isNull.evaluate(null, batch);
        batch.reset();
        batch.size = 2;
        isNull.evaluate(null, batch);
        assertEquals(0, out.vector[out.isRepeating ? 0 : 1]);
    }

    /** A scaled long keeps all its digits and its scale. */
    @Test
    void castOfAScaledLongToStringKeepsEveryDigit()
    {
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
        in.fill("x");
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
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
        in.assign(1, (Object) null);
        LongColumnVector out = new LongColumnVector(DataTypeFactory.getLongType(), false, 2);
        new XVectorStringScalarPositionStringColumn("c", 0, 1).evaluate(null, batch(2, in, out));
        assertEquals(3, out.vector[0]);
        assertTrue(out.isNull[1]);
    }
}
