/*
 * Computes the arithmetic negation of a double column in a row batch and writes it into a separate
 * double column. evaluate first gives the output the input's format when it has none, then copies
 * the noNulls and isRepeating flags. It negates either entry 0, the selected rows or rows 0..n-1.
 * capture rebuilds the data type and both column numbers from a plan XML element before the
 * superclass reads the rest, and dumpExtraInfo traces the same three values.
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

public class XVectorFunctionNegateDouble extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Index into batch.columns of the input double column, kept separate from the output so that
     * the input values are only read.
     */
    private int columnNo;

    private int outputColumnNo;

    public XVectorFunctionNegateDouble(int inColumnNo, int inOutputColumnNo) 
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

        // The format is copied only when the output has none, so an existing output format is
        // never overwritten.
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
        // With a repeating input only entry 0 is negated; for example, input 4.5 repeated over the
        // batch gives -4.5 for every row.
        if (inputColVector.isRepeating) 
        {
            // Following Java floating-point rules, negating 0.0 gives -0.0 and NaN stays NaN.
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
                    // sel[j] maps the j-th active row to its slot in the vectors; slots not listed
                    // in sel are not written.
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
            // Null rows are negated too, since it is the copied null flag, not the value, that
            // marks them as null.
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
                // The flag copy runs after the value loop and covers only rows 0..n-1.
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
        // The dataType attribute is read through attribute(...).getValue(), so a node without it
        // fails here with a NullPointerException.
        dataType  = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        
        columnNo  = Integer.valueOf(inputNode.attributeValue("columnNo")); //$NON-NLS-1$
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")); //$NON-NLS-1$
        
        super.capture(env, inputNode);
    }

}
