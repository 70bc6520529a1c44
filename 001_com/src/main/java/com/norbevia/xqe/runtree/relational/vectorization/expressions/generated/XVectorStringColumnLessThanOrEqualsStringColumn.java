/*
 * Computes a row-by-row "left string <= right string" test between two string columns of a row
 * batch and writes 1 or 0 into a long output column. The result of StringUtil.compare under the
 * context's local collator counts as true when it is zero or negative. evaluate first branches on
 * which inputs may hold nulls, then on which inputs are repeating, then on whether a selection
 * vector is in use. Each branch is a specialised loop over the same comparison. Any row where a
 * compared value is flagged null gets 0. The three column numbers come from the constructor or
 * from capture when a plan copy is restored, and they are also written out by dumpExtraInfo.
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

public class XVectorStringColumnLessThanOrEqualsStringColumn
    extends XVectorExpression
{
    /**
     * Column indexes into batch.columns: the left and right string inputs and the long column that
     * receives the 1/0 results.
     */
    private static final long serialVersionUID = 1L;
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;
    
    /**
     * Create the expression comparing two string columns.
     *    
     * @param inColNum1   The columnNo for the left (1st) input column.
     * @param inColNum2   The columnNo for the right (2nd) input column.
     * @param inOutputColumnNo  The columnNo to place the result into.
     */
    public XVectorStringColumnLessThanOrEqualsStringColumn(int inColNum1, int inColNum2, int inOutputColumnNo)
    {
        // The constructor only stores the indexes; nothing is checked against a batch until
        // evaluate casts the columns.
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Evalute the expression for the current batch.
     * 
     * @param context   The data context.
     * @param batch     The record set batch.
     * @throws XQERuntimeException 
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch)
        throws XQERuntimeException
    {
        // The base-class evaluation runs before this batch's inputs are read or its output is
        // written.
        super.evaluate(context, batch);

        // n is the number of live rows; when selectedInUse is set it is the count of entries in
        // selected to read, not the highest row index.
        int n = batch.size;
        // An empty batch leaves the output column, including its isRepeating flag, exactly as it
        // was.
        if (n == 0)
        {
            return;
        }
 
        // The collator is fetched per batch, so every comparison in this call uses the context's
        // current locale rules.
        Collator collator = context.getLocalCollator();
        int[] selected = batch.selected;
        StringColumnVector inputColVector1 = (StringColumnVector) batch.columns[colNum1];
        StringColumnVector inputColVector2 = (StringColumnVector) batch.columns[colNum2];
        // The output must be a LongColumnVector; a wrongly typed column at outputColumnNo fails
        // here with a ClassCastException.
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] nullPos1 = inputColVector1.isNull;
        boolean[] nullPos2 = inputColVector2.isNull;
        String[] vector1 = inputColVector1.vector;
        String[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // The flag is cleared up front so the mixed and non-repeating paths leave it false; only
        // the paths that compute a single slot 0 set it back to true.
        outputColumnVector.isRepeating = false;
        // Four null cases follow: neither side has nulls, only the right may, only the left may,
        // or both may; each skips the isNull checks it cannot need.
        if (inputColVector1.noNulls && inputColVector2.noNulls)
        {
            // With both inputs repeating, every row holds the same pair, so only slot 0 is
            // computed. For example "apple" vs "banana" gives compare < 0, so outputVector[0] = 1
            // stands for the whole batch.
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                if (StringUtil.compare(collator, vector1[0], vector2[0]) <= 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
                
                outputColumnVector.isRepeating = true;
            }
            else if (inputColVector1.isRepeating)
            {
                // With a selection vector, j walks the first n entries of selected and i is the
                // physical row. For selected = [0, 2, 5] and n = 3, only rows 0, 2 and 5 are
                // written, and the other output slots keep their old contents.
                if (batch.selectedInUse)
                {
                    for(int j = 0;  j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                    
                }
                else
                {
                    // Without a selection vector, rows 0 to n-1 are processed in order.
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                if (batch.selectedInUse)
                {
                    for(int j = 0;  j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else
            {
                // Neither side repeats, so row i of the left is compared with row i of the right.
                if (batch.selectedInUse)
                {
                    for (int j = 0;  j != n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
        else if (inputColVector1.noNulls)
        {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                outputColumnVector.isRepeating = true;
                // The && short-circuits, so a null right value gives 0 without reaching
                // StringUtil.compare.
                if (!nullPos2[0] && StringUtil.compare(collator, vector1[0], vector2[0]) <= 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // A null right value yields 0 regardless of the left value; only non-null
                        // rows go to the collator.
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                // A repeated null on the right makes every row false. Slot 0 is set, the output is
                // marked repeating, and the method returns without touching the other rows.
                if (nullPos2[0])
                {
                    outputVector[0] = 0; /* no value is ever less than null */
                    outputColumnVector.isRepeating = true;
                    return;
                }
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // The right value is known non-null here, and the left has no nulls, so no
                        // null checks are needed in these loops.
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else
            {
                // Both sides vary per row, and only nullPos2 is checked because the left has no
                // nulls.
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
        else if (inputColVector2.noNulls)
        {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                // A null left value or a left value that sorts after the right both give a
                // repeated 0; otherwise the repeated result is 1.
                if (nullPos1[0] || StringUtil.compare(collator, vector1[0], vector2[0]) > 0)
                {
                    outputVector[0] = 0; /* false because the left value is null or greater */
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else
                {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                // A repeated null on the left makes every row 0, so one slot is written and
                // flagged repeating.
                if (nullPos1[0])
                {
                    outputVector[0] = 0; /* always false because one or other or both are null values */
                    outputColumnVector.isRepeating = true;
                    return;
                }
                else if (batch.selectedInUse)
                {
                    for(int j = 0; j!= n; j++) {
                        int i = selected[j];
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // Each left row is checked for null before being compared to the repeated
                        // right value vector2[0].
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else
            {
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // Per-row null check on the left only, since the right has no nulls in
                        // this branch.
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
        }
        else
        {
            if (inputColVector1.isRepeating && inputColVector2.isRepeating)
            {
                // Nulls are tested before the comparison, and || short-circuits, so compare only
                // ever sees two non-null slot-0 values.
                if (nullPos1[0] || nullPos2[0] || StringUtil.compare(collator, vector1[0], vector2[0]) > 0)
                {
                    outputVector[0] = 0; /* false because a value is null or the left value is greater */
                    outputColumnVector.isRepeating = true;
                }
                else
                {
                    outputVector[0] = 1;
                    outputColumnVector.isRepeating = true;
                }
            }
            else if (inputColVector1.isRepeating)
            {
                // Once the repeated left value is known non-null, only the right's per-row null
                // flags matter in the loops below.
                if (nullPos1[0])
                {
                    outputVector[0] = 0; /* always false because one or other or both are null values */
                    outputColumnVector.isRepeating = true;
                    return;
                }
                if (batch.selectedInUse)
                {
                    int newSize = 0;
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // Rows whose right value is null get 0; the others take the collator
                        // comparison against vector1[0].
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (StringUtil.compare(collator, vector1[0], vector2[i]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else if (inputColVector2.isRepeating)
            {
                // A repeated null on the right makes the whole batch 0, mirroring the
                // left-repeating case above.
                if (nullPos2[0])
                {
                    outputVector[0] = 0; /* always false because one or other or both are null values */
                    outputColumnVector.isRepeating = true;
                    return;
                }
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // The repeated right value is non-null here, so only each left row's null
                        // flag is checked.
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
                else
                {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (StringUtil.compare(collator, vector1[i], vector2[0]) <= 0) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            }
            else
            {
                if (batch.selectedInUse)
                {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        // With neither side repeating, a null on either side of row i gives 0. For
                        // example, if isNull1[i] = false and isNull2[i] = true, the result is 0
                        // without any comparison.
                        if (nullPos1[i] || nullPos2[i])
                        {
                            outputVector[i] = 0; /* always false because one or other or both are null values */
                        }
                        else if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0)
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
                    // The same per-row logic as the selected loop, applied to rows 0 to n-1.
                    for(int i = 0; i != n; i++) {
                        if (nullPos1[i] || nullPos2[i])
                        {
                            outputVector[i] = 0; /* always false because one or other or both are null values */
                        }
                        else if (StringUtil.compare(collator, vector1[i], vector2[i]) <= 0)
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
        }
    }
    
    /**
     * @return  The columnNo assigned to the output for this vector.
     */
    public int getColumnNo()
    {
        // Returns the output column index, not either input index, so callers can locate this
        // expression's result in the batch.
        return outputColumnNo;
    }

    /**
     * Dump extra attributes of the expression.
     * 
     * @param  trace  The trace.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The attribute names written here are the ones capture reads back, so a dumped plan can
        // be restored; includeRuntimeSpecifics does not affect what is written.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);   
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Restore this expression from a plan copy.
     * 
     * @param  env  The environment.
     * @param  inputNode The node.
     */
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // A missing or non-numeric attribute makes Integer.valueOf throw NumberFormatException
        // before any later field is set.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo")).intValue();
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo")).intValue();   
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();
        
        // The base class is restored only after all three column indexes have been assigned.
        super.capture(env, inputNode);
    }

}
