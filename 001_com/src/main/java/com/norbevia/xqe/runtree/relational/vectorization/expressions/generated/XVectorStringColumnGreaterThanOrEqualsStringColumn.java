/*
 * Evaluates a row-wise greater-than-or-equal test between two string columns of a vector row batch
 * and writes 1 or 0 into a long output column. The two input indexes and the output index come
 * from the constructor or from capture. evaluate reads the batch and picks a loop variant by
 * whether each input may hold nulls, whether each repeats, and whether a selection vector is in
 * use. Every comparison goes through StringUtil.compare with the collator taken from the data
 * context, and a null operand, as marked in isNull when noNulls is false, yields 0. dumpExtraInfo
 * writes the three indexes under the same attribute names that capture reads.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

/**
 * To evaluate a GreaterThanOrEquals(<string column expression>, <string column expression>) expression
 */
public class XVectorStringColumnGreaterThanOrEqualsStringColumn extends
        XVectorExpression
{

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the left operand; the cast in evaluate requires that slot to
     * hold a StringColumnVector.
     */
    private int colNum1;
    /**
     * Index into batch.columns of the right operand; it must also hold a StringColumnVector.
     */
    private int colNum2;
    /**
     * Index of the LongColumnVector that receives 1 for true and 0 for false; getColumnNo returns
     * it.
     */
    private int outputColumnNo;

    /**
     * Sets the three column indexes directly; capture can later overwrite them from a plan
     * element.
     */
    public XVectorStringColumnGreaterThanOrEqualsStringColumn(int inColNum1,
            int inColNum2, int inOutputColumnNo)
    {
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    /**
     * Fills outputVector at each active row: rows 0..size-1, or the indexes listed in
     * selected[0..size-1] when selectedInUse. Rows outside that set are not written, so their
     * output slots keep whatever the vector held before. A ClassCastException follows if a
     * configured index points at a column of another vector type.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException
    {
        // Runs the base-class step before any column of the batch is read.
        super.evaluate(context, batch);

        int size = batch.size; // the size of ColumnVector
        // An empty batch returns before the output vector, including its isRepeating flag, is
        // touched.
        if (size == 0)
            return;
        // The collator is fetched on every call, so each evaluation uses the context's current
        // ordering for all comparisons.
        Collator collator = context.getLocalCollator();
        // When selectedInUse, selected[0..size-1] lists the physical rows to process; e.g. size 2
        // with selected = {3, 7} writes only outputVector[3] and outputVector[7].
        int[] selected = batch.selected;
        boolean selectedInUse = batch.selectedInUse;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[this.colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[this.colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[this.outputColumnNo];

        boolean[] nullPos1 = inputColVector1.isNull;
        boolean[] nullPos2 = inputColVector2.isNull;
        String[] vector1 = inputColVector1.vector;
        String[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // Output defaults to non-repeating. Only branches where both inputs repeat, or where a
        // repeating input is null, set it back to true after writing slot 0.
        outputColumnVector.isRepeating = false;

        // When both noNulls flags are true, isNull is never read and the comparison alone decides
        // every row.
        if ((inputColVector1.noNulls) && (inputColVector2.noNulls)) // no nulls
        {
            // Both inputs repeat, so one comparison of slot 0 against slot 0 stands for the whole
            // batch. Only outputVector[0] is written, and the output is marked repeating. E.g. "b"
            // against "a", with a collator that orders a before b, gives a repeating 1.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                if (StringUtil.compare(collator, vector1[0], vector2[0]) >= 0)
                {
                    outputVector[0] = 1L;
                }
                else
                {
                    outputVector[0] = 0L;
                }
                outputColumnVector.isRepeating = true;
            }
            else if (inputColVector1.isRepeating)
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        // j walks the selection list; i is the physical row whose input and output
                        // slots are used.
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
            else
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                        {
                            outputVector[i] = 1L;
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
        else if (inputColVector1.noNulls) // left string column has no nulls
        {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                // Both operands repeat, so slot 0 answers for every row; a null right value gives
                // 0.
                outputColumnVector.isRepeating = true;
                if ((!nullPos2[0]) && (StringUtil.compare(collator, vector1[0], vector2[0]) >= 0))
                {
                    outputVector[0] = 1L;
                }
                else
                {
                    outputVector[0] = 0L;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        // Compare is reached only when the right row is non-null; the left column
                        // has no nulls.
                        if (!nullPos2[i])
                        {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (!nullPos2[i])
                        {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                // A repeating null on the right makes every row compare with null. The whole
                // output collapses to a repeating 0, and the method returns before any loop.
                if (nullPos2[0])
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    // The left has no nulls and vector2[0] is non-null here, so no per-row null
                    // test is needed.
                    if (selectedInUse)
                    {
                        for (int j = 0; j != size; j++)
                        {
                            int i = selected[j];
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != size; i++)
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                }
            }
            else
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        // Only the right row's flag is checked, because the left column has no
                        // nulls.
                        if (!nullPos2[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (!nullPos2[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
        else if (inputColVector2.noNulls) // right string column has no nulls
        {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                // Both repeat: a null left value, or a left value that collates below the right,
                // gives a repeating 0; otherwise the result is a repeating 1.
                if ((nullPos1[0])
                        || (StringUtil.compare(collator, vector1[0], vector2[0]) < 0))
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    outputVector[0] = 1L;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                // A repeating null on the left makes every row 0. This is written as a repeating
                // slot 0, and the method returns.
                if (nullPos1[0])
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    // The left is a non-null repeating value and the right column has no nulls, so
                    // each row needs only the comparison.
                    if (selectedInUse)
                    {
                        for (int j = 0; j != size; j++)
                        {
                            int i = selected[j];
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != size; i++)
                        {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        // The right repeats and has no nulls, so only the left row's null flag
                        // matters.
                        if (!nullPos1[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (!nullPos1[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
            else
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        // The right column has no nulls, so only the left row is tested before
                        // comparing.
                        if (!nullPos1[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if (!nullPos1[i])
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
        else
        // both columns may have nulls
        {
            // Both repeat: if either is null, or the left collates below the right, the result is
            // a repeating 0; otherwise a repeating 1. There is no early return here, but nothing
            // follows the branch chain, so the outcome is the same.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                if ((nullPos1[0])
                        || (nullPos2[0])
                        || (StringUtil.compare(collator, vector1[0], vector2[0]) < 0))
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                }
                else
                {
                    outputVector[0] = 1L;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                // A repeating null on the left makes every row 0 whatever the right column holds.
                // Only slot 0 is written, and it is marked repeating.
                if (nullPos1[0])
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    if (selectedInUse)
                    {
                        int newSize = 0;
                        for (int j = 0; j != size; j++)
                        {
                            int i = selected[j];
                            // The left value is known to be non-null here, so only the right row's
                            // flag is tested.
                            if (!nullPos2[i])
                            {
                                if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                                {
                                    outputVector[i] = 1L;
                                }
                                else
                                {
                                    outputVector[i] = 0L;
                                }
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != size; i++)
                        {
                            if (!nullPos2[i])
                            {
                                if (StringUtil.compare(collator, vector1[0], vector2[i]) >= 0)
                                {
                                    outputVector[i] = 1L;
                                }
                                else
                                {
                                    outputVector[i] = 0L;
                                }
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                // Mirror of the left case: a repeating null on the right forces a repeating 0 and
                // ends the method.
                if (nullPos2[0])
                {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    if (selectedInUse)
                    {
                        for (int j = 0; j != size; j++)
                        {
                            int i = selected[j];
                            // vector2[0] is non-null here, so only the left row's flag decides
                            // whether to compare.
                            if (!nullPos1[i])
                            {
                                if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                                {
                                    outputVector[i] = 1L;
                                }
                                else
                                {
                                    outputVector[i] = 0L;
                                }
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i != size; i++)
                        {
                            if (!nullPos1[i])
                            {
                                if (StringUtil.compare(collator, vector1[i], vector2[0]) >= 0)
                                {
                                    outputVector[i] = 1L;
                                }
                                else
                                {
                                    outputVector[i] = 0L;
                                }
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                    }
                }
            }
            else
            {
                if (selectedInUse)
                {
                    for (int j = 0; j != size; j++)
                    {
                        int i = selected[j];
                        // Neither input repeats, so both row flags must be false before comparing.
                        // E.g. left null and right "x" gives 0, and so does left "x" and right
                        // null.
                        if ((!nullPos1[i]) && (!nullPos2[i]))
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i != size; i++)
                    {
                        if ((!nullPos1[i]) && (!nullPos2[i]))
                        {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) >= 0)
                            {
                                outputVector[i] = 1L;
                            }
                            else
                            {
                                outputVector[i] = 0L;
                            }
                        }
                        else
                        {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the output column index, the slot that evaluate fills.
     */
    @Override
    public int getColumnNo()
    {
        return outputColumnNo;
    }

    /**
     * Writes the three indexes under leftColumnNo, rightColumnNo and outputColumnNo, the names
     * capture reads; includeRuntimeSpecifics does not change what is written.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("leftColumnNo", this.colNum1);
        trace.attribute("rightColumnNo", this.colNum2);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }
    
    /**
     * Replaces the constructor's indexes with the element's attributes, then defers to the base
     * class. Integer.valueOf throws NumberFormatException when an attribute is missing or is not a
     * decimal integer.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) // read the parameter values
    {
        this.colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        this.colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
