/*
 * Rounds each value of a double column in a row batch to the nearest whole number and writes the
 * result into a separate double column. evaluate gives the output the input's format when it has
 * none, copies the noNulls and isRepeating flags, then rounds entry 0, the selected rows or rows
 * 0..n-1. capture reads the data type and both column numbers from a plan XML element, and
 * dumpExtraInfo traces the same three values.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionRoundDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the input double column, which is only read.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionRoundDouble(int inColumnNo, int inOutputColumnNo) 
    {
      this.columnNo = inColumnNo;
      this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        super.evaluate(context, batch);

        int n = batch.size;

        if (n == 0) 
        {
            return;
        }

        int[] sel = batch.selected;
        DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
        DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];

        // The input's format is applied only while the output has none, so an earlier output
        // format survives.
        if (outputColVector.getFormatId()  == FormatId.INVALID_FORMAT_FID)
        {
            outputColVector.setFormatID("Undefined", inputColVector.getFormatId()); //$NON-NLS-1$
        }

        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        outputColVector.noNulls = inputColVector.noNulls;
        double[] vector = inputColVector.vector;
        double[] outputVector = outputColVector.vector;

        outputColVector.isRepeating = inputColVector.isRepeating;          
        // With a repeating input only entry 0 is rounded, and that value stands for every row in
        // the batch.
        if (inputColVector.isRepeating) 
        {
            // StrictMath.round returns a long, which is widened back to double. Ties go toward
            // positive infinity, so 2.5 becomes 3.0 and -2.5 becomes -2.0. NaN becomes 0.0, and
            // values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
            outputVector[0] = StrictMath.round(vector[0]);
            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];
        } 
        else if (inputColVector.noNulls) 
        {
            if (batch.selectedInUse) 
            {
                for (int j = 0; j != n; j++) 
                {
                    // Only the rows listed in the first n entries of sel are rounded; other output
                    // slots are left untouched.
                    int i = sel[j];
                    outputVector[i] = StrictMath.round(vector[i]);
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    outputVector[i] = StrictMath.round(vector[i]);
                }
            }
        } 
        else 
        {
            // Null rows are rounded as well; the copied null flag, not the value, is what marks
            // them as null.
            if (batch.selectedInUse) 
            {
                for (int j = 0; j != n; j++) 
                {
                    int i = sel[j];
                    outputVector[i] = StrictMath.round(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    outputVector[i] = StrictMath.round(vector[i]);
                }
                // The flag copy covers only rows 0..n-1, which are exactly the active rows when no
                // selection is in use.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo()
    {
        return (this.outputColumnNo);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo",  columnNo); //$NON-NLS-1$
        trace.attribute("outputColumnNo", outputColumnNo); //$NON-NLS-1$
        trace.attribute("dataType",         dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The dataType attribute must be present, since attribute(...) returning null makes
        // getValue throw NullPointerException.
        dataType  = DataTypeFactory.getType(inputNode.attribute("dataType").getValue()); //$NON-NLS-1$
        
        columnNo  = Integer.valueOf(inputNode.attributeValue("columnNo")); //$NON-NLS-1$
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")); //$NON-NLS-1$
        
        super.capture(env, inputNode);
    }

}
