/*
 * Multiplies a decimal scalar by a repeating decimal column in a batch whose selection vector
 * names a row other than 0, and checks that the product is taken from entry 0 of the input.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

/**
 * Decimal arithmetic of the vectorized engine on one batch.
 */
class XVectorDecimalArithmeticTest
{
    /**
     * Only entry 0 of the input holds a value. A selected row of 2 would read an unset slot if the
     * repeating flag were ignored, while honouring it gives 2 × 3 = 6, shown at the output type's
     * scale 2 as 6.00.
     */
    @Test
    void aScalarTimesARepeatingColumnIsReadFromEntryZeroAfterAFilter()
    {
        XVectorRowBatch batch = new XVectorRowBatch(2);
        DecimalColumnVector input = new DecimalColumnVector(DataTypeFactory.getDecimalType(5, 2), false, 4);
        input.vector[0] = new BigDecimal("3");
        input.isRepeating = true;
        DecimalColumnVector output = new DecimalColumnVector(DataTypeFactory.getDecimalType(5, 2), false, 4);
        output.setFormatID(FormatId.EMPTY_FORMAT_FID);
        batch.columns[0] = input;
        batch.columns[1] = output;
        // A filter kept row 2 only.
        batch.selectedInUse = true;
        batch.selected[0] = 2;
        // Size counts the selected rows, so one row is processed, namely row 2.
        batch.size = 1;

        new XVectorDecimalScalarMultiplyDecimalColumn(new BigDecimal("2"), 0, 1).evaluate(null, batch);

        assertEquals(new BigDecimal("6.00"), output.vector[0]);
    }
}
