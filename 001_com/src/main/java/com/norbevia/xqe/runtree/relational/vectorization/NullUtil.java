package com.norbevia.xqe.runtree.relational.vectorization;

/**
 * Null handling shared by the vectorized expressions of two operands.
 */
public final class NullUtil
{
    private NullUtil()
    {
    }

    private static boolean isNull(ColumnVector vector, int index)
    {
        // A repeating input answers every row from slot 0.
        return !vector.noNulls && vector.isNull[vector.isRepeating ? 0 : index];
    }

    /**
     * Marks as null each output row where either input is null. Row 0 is always written, so the
     * flags also hold for an output that the caller flags repeating, before or after this call.
     */
    public static void propagateNulls(ColumnVector inputColVector1, ColumnVector inputColVector2,
        ColumnVector outputColVector, int[] sel, int n, boolean selectedInUse)
    {
        // When this is true isNull is left untouched, so readers must check noNulls first.
        outputColVector.noNulls = inputColVector1.noNulls && inputColVector2.noNulls;
        if (outputColVector.noNulls)
            return;

        outputColVector.isNull[0] = isNull(inputColVector1, 0) || isNull(inputColVector2, 0);
        if (selectedInUse)
        {
            // Only the selected rows are written; the others keep their old flags.
            for (int j = 0; j != n; j++)
            {
                int i = sel[j];
                outputColVector.isNull[i] = isNull(inputColVector1, i) || isNull(inputColVector2, i);
            }
        }
        else
        {
            for (int i = 0; i != n; i++)
            {
                outputColVector.isNull[i] = isNull(inputColVector1, i) || isNull(inputColVector2, i);
            }
        }
    }
}
