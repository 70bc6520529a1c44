/*
 * Checks that ceiling over a long column returns each value unchanged, even where a double cannot
 * hold the value exactly.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import org.junit.jupiter.api.Test;

/** The ceiling of a long column, on values past the exact range of a double. */
class XVectorFunctionCeilingLongMendsTest
{
    @Test
    void aLongIsItsOwnCeilingAtAnyMagnitude()
    {
        LongColumnVector input = new LongColumnVector(null, false, 4);
        // 9007199254740993 is 2^53 + 1, the smallest positive integer a double cannot hold. A
        // round trip through double would give 9007199254740992, so only an exact result matches.
        input.vector[0] = 9007199254740993L;
        input.vector[1] = -9007199254740993L;
        LongColumnVector output = new LongColumnVector(null, false, 4);
        output.setFormatID(FormatId.NUMBER_FORMAT_FID);
        XVectorRowBatch batch = new XVectorRowBatch(2, 1);
        batch.columns[0] = input;
        batch.columns[1] = output;
        // batch.size makes rows 0 and 1 the rows of the batch, although four were allocated, and
        // only those two are compared.
        batch.size = 2;

        new XVectorFunctionCeilingLong(0, 1).evaluate(null, batch);

        assertArrayEquals(new long[] {9007199254740993L, -9007199254740993L}, new long[] {output.vector[0], output.vector[1]});
    }
}
