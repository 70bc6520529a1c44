/*
 * Compares two timestamp columns of a row batch row by row. It writes 1 into a long output column
 * where the left value is less than or equal to the right value, and 0 otherwise. The evaluate
 * method picks its path from three facts: which inputs may hold nulls, which inputs repeat (one
 * value at slot 0 stands for every row), and whether the batch's selected array lists the live
 * rows. A null on either side gives 0 rather than a null output. The three column indices come
 * from the constructor, or from capture, which reads back the attributes that dumpExtraInfo
 * writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Generated code for comparison vector operation.
 * Evaluates whether this timestamp value is less than or equal to another one.
 */
public class XVectorTimestampColumnLessThanOrEqualsTimestampColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index in batch.columns of the left operand, the value on the less-or-equal side; evaluate
     * reads it as a TimestampColumnVector.
     */
    private int colNum1;
    /**
     * Index of the right operand column; each left value is compared against the matching value
     * here.
     */
    private int colNum2;
    /**
     * Index of the LongColumnVector that receives the 1/0 results; getColumnNo also reports it.
     */
    private int outputColumnNo;

    /**
     * Stores the three indices unchanged; nothing checks their range here, so a bad index only
     * fails when evaluate reads batch.columns.
     */
    public XVectorTimestampColumnLessThanOrEqualsTimestampColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Fills the output for the live rows of the batch; when selectedInUse is set, rows not listed
     * in selected keep whatever output values they held before.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // The base-class evaluation runs first, before any column of this batch is read.
        super.evaluate(context, batch);

        // n counts live rows: with selectedInUse it is the number of used entries of selected,
        // otherwise rows 0 to n-1 are live.
        int n = batch.size;

        // An empty batch writes nothing, not even the repeating flag, so the output column keeps
        // its prior state.
        if (n == 0)
        {
            return;
        }

        int[] selected = batch.selected;
        // These casts throw ClassCastException if a configured index points at a column of another
        // vector type.
        TimestampColumnVector inputColumnVector1 = (TimestampColumnVector) batch.columns[colNum1];
        TimestampColumnVector inputColumnVector2 = (TimestampColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

        boolean[] nullPos1 = inputColumnVector1.isNull;
        boolean[] nullPos2 = inputColumnVector2.isNull;
        TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector1.vector;
        TimestampColumnVector.UnixTimestamp[] vector2 = inputColumnVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // Cleared up front so every path that fills rows one by one leaves it false; only branches
        // that write a single result to slot 0 set it back to true.
        outputColumnVector.isRepeating = false;

        // Null handling splits four ways, so the loops with no null checks run when neither input
        // can hold nulls.
        if (inputColumnVector1.noNulls && inputColumnVector2.noNulls)
        {
            // Both inputs repeat, so one comparison of slot 0 against slot 0 decides every row.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            {
                // All must be selected otherwise size would be zero.
                if (vector1[0].compareTo(vector2[0]) <= 0)
                {
                    outputVector[0] = 1;
                }
                else
                {
                    outputVector[0] = 0;
                }
                outputColumnVector.isRepeating = true;
            }
            else if (inputColumnVector1.isRepeating)
            {
                // Left repeats: its slot 0 is compared with each right row.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        // selected maps the j-th live row to its physical index i, and results
                        // land at i; for example, selected = [2, 5] with n = 2 writes only
                        // outputVector[2] and outputVector[5].
                        int i = selected[j];
                        if (vector1[0].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    // Without a selection the first n physical rows are all live.
                    for (int i = 0; i != n; i++)
                    {
                        if (vector1[0].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColumnVector2.isRepeating)
            {
                // Right repeats: each left row is compared with right slot 0.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (vector1[i].compareTo(vector2[0]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    // Example: right slot 0 at 10:00 and left rows 09:00, 10:00, 11:00 give 1, 1,
                    // 0.
                    for (int i = 0; i != n; i++)
                    {
                        if (vector1[i].compareTo(vector2[0]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (batch.selectedInUse)
            {
                // Neither side repeats, so left row i is compared with right row i at the same
                // physical index.
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (vector1[i].compareTo(vector2[i]) <= 0)
                    {
                        outputVector[i] = 1;
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
            else
            {
                // No nulls, no repeats and no selection: rows 0 to n-1 are compared pairwise.
                for (int i = 0; i != n; i++)
                {
                    if (vector1[i].compareTo(vector2[i]) <= 0)
                    {
                        outputVector[i] = 1;
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
        else if (inputColumnVector1.noNulls)
        {
            // Only the right input may hold nulls, and a null right row gives 0.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            {
                outputColumnVector.isRepeating = true;
                // The null check comes first, so the timestamp in a null slot is never compared; a
                // null right slot makes the repeated result 0.
                if (!nullPos2[0] && vector1[0].compareTo(vector2[0]) <= 0)
                {
                    outputVector[0] = 1;
                }
                else
                {
                    outputVector[0] = 0;
                }
            }
            else if (inputColumnVector1.isRepeating)
            {
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        // Null right rows skip the comparison and are written as 0, so a null
                        // never counts as less than or equal.
                        if (!nullPos2[i])
                        {
                            if (vector1[0].compareTo(vector2[i]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;

                        }
                    }
                }
                else
                {
                    // Same rule as the selected loop above, applied to rows 0 to n-1.
                    for (int i = 0; i != n; i++)
                    {
                        if (!nullPos2[i])
                        {
                            if (vector1[0].compareTo(vector2[i]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColumnVector2.isRepeating)
            {
                // A repeating null on the right makes every row 0, so one repeated 0 is written
                // and the per-row loops are skipped.
                if (nullPos2[0])
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // Right slot 0 is known non-null here and the left has no nulls, so rows need no
                // null checks.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (vector1[i].compareTo(vector2[0]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        if (vector1[i].compareTo(vector2[0]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // Each row's right null flag is read at the same physical index i as its
                    // value.
                    if (!nullPos2[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                                outputVector[i] = 1;
                        }
                       else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
            else
            {
                // Unselected form of the loop above: a null right row gives 0, any other row gets
                // the comparison result.
                for (int i = 0; i != n; i++)
                {
                    if (!nullPos2[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
        else if (inputColumnVector2.noNulls)
        {
            // Only the left input may hold nulls, and a null left row gives 0.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            {
                // Short-circuit order keeps compareTo from running on a null left slot; either a
                // null or a greater left value gives a repeated 0, anything else a repeated 1.
                if (nullPos1[0] || vector1[0].compareTo(vector2[0]) > 0)
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColumnVector1.isRepeating)
            {
                // A repeating null on the left decides every row as 0 before any right row is
                // read.
                if (nullPos1[0])
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // Left slot 0 is non-null here and the right has no nulls, so rows need no null
                // checks.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (vector1[0].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        if (vector1[0].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColumnVector2.isRepeating)
            {
                // Right repeats without nulls, so only each left row's null flag is checked.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (!nullPos1[i])
                        {
                            if (vector1[i].compareTo(vector2[0]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        if (!nullPos1[i])
                        {
                            if (vector1[i].compareTo(vector2[0]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    if (!nullPos1[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
            else
            {
                // Null left rows become 0; for example, left rows [null, 09:00] against right rows
                // [08:00, 09:00] give 0, 1.
                for (int i = 0; i != n; i++)
                {
                    if (!nullPos1[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
        else
        {
            // Both inputs may hold nulls; a row is 1 only when both sides are non-null and the
            // left is not greater.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
            {
                // Example: a null right slot gives a repeated 0; non-null 09:00 on the left and
                // 10:00 on the right gives a repeated 1.
                if (nullPos1[0] || nullPos2[0] || vector1[0].compareTo(vector2[0]) > 0)
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                }
                else
                {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColumnVector1.isRepeating)
            {
                // A null repeated left value settles the whole batch as 0 before any right row is
                // looked at.
                if (nullPos1[0])
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // Left slot 0 is non-null from here on, so only right nulls are checked per row.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (!nullPos2[i])
                        {
                            if (vector1[0].compareTo(vector2[i]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        if (!nullPos2[i])
                        {
                            if (vector1[0].compareTo(vector2[i]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColumnVector2.isRepeating)
            {
                // A null repeated right value settles the whole batch as 0.
                if (nullPos2[0])
                {
                    outputVector[0] = 0;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // Right slot 0 is non-null from here on, so only left nulls are checked per row.
                if (batch.selectedInUse)
                {
                    for (int j = 0; j != n; j++)
                    {
                        int i = selected[j];
                        if (!nullPos1[i])
                        {
                            if (vector1[i].compareTo(vector2[0]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != n; i++)
                    {
                        if (!nullPos1[i])
                        {
                            if (vector1[i].compareTo(vector2[0]) <= 0)
                            {
                                outputVector[i] = 1;
                            }
                            else
                            {
                                outputVector[i] = 0;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (batch.selectedInUse)
            {
                for (int j = 0; j != n; j++)
                {
                    int i = selected[j];
                    // Both null flags are read at the same physical index i, and a null on either
                    // side gives 0.
                    if (!nullPos1[i] && !nullPos2[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
            else
            {
                for (int i = 0; i != n; i++)
                {
                    // Unselected form of the loop above, covering rows 0 to n-1.
                    if (!nullPos1[i] && !nullPos2[i])
                    {
                        if (vector1[i].compareTo(vector2[i]) <= 0)
                        {
                            outputVector[i] = 1;
                        }
                        else
                        {
                            outputVector[i] = 0;
                        }
                    }
                    else
                    {
                        outputVector[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the output column in the array
     * of column vectors.
     */
    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Writes the three indices as trace attributes under the same names that capture reads back.
     */
    @Override
    public void dumpExtraInfo(XQETrace t, boolean runtime)
    {
        t.attribute("leftColumnNo", colNum1);
        t.attribute("rightColumnNo", colNum2);
        t.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Restores the indices from the leftColumnNo, rightColumnNo and outputColumnNo attributes;
     * Integer.valueOf throws NumberFormatException when one is missing or not an integer.
     */
    @Override
    public void capture(PlanningEnvironment env, Element e)
    {
        colNum1 = Integer.valueOf(e.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(e.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(e.attributeValue("outputColumnNo"));
        // The base capture runs after the three fields are restored, unlike the scalar variant,
        // which calls it first.
        super.capture(env, e);
    }

}
