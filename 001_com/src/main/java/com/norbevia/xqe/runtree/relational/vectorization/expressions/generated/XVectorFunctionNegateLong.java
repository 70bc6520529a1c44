/*
 * Computes the arithmetic negation of a long column in a row batch and writes it into a separate
 * long column. evaluate gives the output the input's format when it has none, copies the noNulls
 * and isRepeating flags, then negates entry 0, the selected rows or rows 0..n-1. The null flags
 * are copied only when the input may contain nulls. capture reads the data type and both column
 * numbers from a plan XML element, and dumpExtraInfo traces them under the same attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionNegateLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the input long column; it is read by capture and traced under
     * the name columnNo.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionNegateLong(int inColumnNo, int inOutputColumnNo) 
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
        LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];

        // Only an output that still has no format takes the input's format, so a format assigned
        // earlier is kept.
        if (outputColVector.getFormatId()  == FormatId.INVALID_FORMAT_FID)
        {
            outputColVector.setFormatID("Undefined", inputColVector.getFormatId());
        }

        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        outputColVector.noNulls = inputColVector.noNulls;
        long[] vector = inputColVector.vector;
        long[] outputVector = outputColVector.vector;

        // The repeating flag is set before the values, so a repeating input is handled by
        // computing entry 0 alone.
        outputColVector.isRepeating = inputColVector.isRepeating;          

        if (inputColVector.isRepeating) 
        {
            // Negation wraps around on overflow: Long.MIN_VALUE negates back to itself, while any
            // other value maps to its exact opposite, for example 7 to -7.
            outputVector[0] = -vector[0];
            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];

        } 
        else if (inputColVector.noNulls) 
        {
            if (batch.selectedInUse) 
            {
                // CONSIDER: For large n, fill n or all of isNull array and use the tighter ELSE loop.
                for (int j = 0; j != n; j++) 
                {
                    // Only the indexes held in the first n entries of sel are written; other slots
                    // keep their previous values.
                    int i = sel[j];
                    outputVector[i] = -vector[i];
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    outputVector[i] = -vector[i];
                }
            }
        } 
        else 
        {
            // Here the input may hold nulls, so each row's null flag is copied alongside its
            // negated value; the value slot of a null row is still filled.
            if (batch.selectedInUse) 
            {
                for (int j = 0; j != n; j++) 
                {
                    int i = sel[j];
                    outputVector[i] = -vector[i];
                    outputIsNull[i] = inputIsNull[i];
                }
            } 
            else 
            {
                for (int i = 0; i != n; i++) 
                {
                    outputVector[i] = -vector[i];
                }

                // When no selection is in use the rows are 0..n-1, so one array copy after the
                // loop sets all their null flags.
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
        trace.attribute("columnNo",  columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType",         dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The data type is read before the column numbers, and a missing dataType attribute fails
        // with a NullPointerException on getValue.
        dataType  = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        columnNo  = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        
        super.capture(env, inputNode);
    }

}
