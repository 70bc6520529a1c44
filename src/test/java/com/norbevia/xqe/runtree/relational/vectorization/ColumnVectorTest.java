/*
 * Checks a comparison across a text and a long column, and the hash and copy of a row added by
 * expand.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.DataTypeFactory;

import org.junit.jupiter.api.Test;

/**
 * Comparing column values across vectors, as joins and sorts do.
 */
class ColumnVectorTest
{
    @Test
    void aTextValueComparedWithALargerLongIsTheSmaller()
    {
        // Text "5" against long 7: compareWithImplicitCast must give -1, the text side being the
        // smaller.
        StringColumnVector text = new StringColumnVector(DataTypeFactory.getStringType(), false, 1, null);
        text.fill("5");
        LongColumnVector number = new LongColumnVector(DataTypeFactory.getLongType(), false, 1);
        number.fill(7);

        assertEquals(-1, ColumnVector.compareWithImplicitCast(text, 0, number, 0));
    }

    @Test
    void anExpandedTextColumnHashesAndCopiesItsNewRows()
    {
        StringColumnVector text = new StringColumnVector(DataTypeFactory.getStringType(), false, 1, null);
        // expand(1) adds one row so index 1 can be set; that row's hash must equal String.hashCode
        // and copy(2) must carry it over.
        text.expand(1);
        text.set(1, "b");

        assertEquals("b".hashCode(), text.hashCode(1));
        assertEquals("b", ((StringColumnVector) text.copy(2)).vector[1]);
    }
}
