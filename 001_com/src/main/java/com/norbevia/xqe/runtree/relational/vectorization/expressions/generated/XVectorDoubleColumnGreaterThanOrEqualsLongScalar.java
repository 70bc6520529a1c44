/*
 * Compares each value of a double column against one long constant and writes 1 for greater than
 * or equal, 0 otherwise, into a long output column. The constant comes from the constructor,
 * converted through Number.longValue, or from the value attribute in capture. evaluate copies the
 * input's repeating and no-null flags to the output and then chooses a branch. The branch is a
 * single repeating slot, a no-null loop that writes only values, or a nullable loop that also sets
 * each row's output null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleColumnGreaterThanOrEqualsLongScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index of the double input column in batch.columns.
     */
    private int columnNo;
    /**
     * The comparison constant, held as a long and widened to double at each comparison.
     */
    private long value;
    /**
     * Index of the long column that receives the 1 or 0 results.
     */
    private int outputColumnNo;
    
    /**
     * Leaves the fields at zero until capture fills them.
     */
    public XVectorDoubleColumnGreaterThanOrEqualsLongScalar(){}
    
    /**
     * For a Double argument, longValue truncates toward zero, so 2.9 becomes 2; a row holding 2.5
     * then compares as 2.5 >= 2 and yields 1.
     */
    public XVectorDoubleColumnGreaterThanOrEqualsLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) 
    {
        columnNo = inColumnNo;
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Writes only rows 0..n-1 or the selected rows; an empty batch returns before any output flag
     * changes.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        int n = batch.size;
        if (n == 0) {
          return;
        }
        int[] selected = batch.selected;
        DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        double[] vector = inputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;
        // Copying both flags makes the output null exactly where the input is, which lets the
        // no-null branch below skip isNull entirely.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // In the repeating case the output's null flag is copied from the input, so a repeating
        // null input gives a null isNull[0] in the output.
        if (inputColumnVector.isRepeating)
        {
        	outputIsNull[0] = inputIsNull[0];
        	// A NaN input compares false, so a NaN row yields 0.
        	if (vector[0] >= value)
        	    outputVector[0] = 1;
        	else 
        		outputVector[0] = 0;
        } else if (inputColumnVector.noNulls)
        {
        	// No nulls: only values are written, and output isNull is left as it was, matching the
        	// copied noNulls flag.
        	if (batch.selectedInUse)
        	{
				for(int j = 0; j < n; j++)
				{
					// i is the physical slot; slots not listed in selected are not written.
					int i = selected[j];
					if (vector[i] >= value)
	            	{
	            	    outputVector[i] = 1;
	            	}
	            	else 
	            	{
	                    outputVector[i] = 0;
	            	}
				}
        	} else 
        	{
	            for(int i = 0; i < n; i++)
	            {
	            	if (vector[i] >= value)
	            	{
	            	    outputVector[i] = 1;
	            	}
	            	else 
	            	{
	                    outputVector[i] = 0;
	            	}
	            }
        	}
        } else 
 		if (batch.selectedInUse)
		{
			// Nullable input with a selection vector: values are computed only for non-null
			// selected rows.
			for(int j = 0; j < n; j++)
			{
				int i = selected[j];
				// Each selected row's output null flag is set from the input; unselected rows are
				// left as they are.
				if (!inputIsNull[i])
				{
					outputIsNull[i] = false;
					if (vector[i] >= value)
	            	{
	            	    outputVector[i] = 1;
	            	}
	            	else 
	            	{
	                    outputVector[i] = 0;
	            	}
				} else
					outputIsNull[i] = true;
			}
		} else
		{
			// Copies the first n null flags in one step, then computes values only for non-null
			// rows; a null row's output value keeps its old contents.
			System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            for(int i = 0; i < n; i++)
            {
            	if (!inputIsNull[i])
				{
					if (vector[i] >= value)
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
    
    /**
     * Reports the output column, not the input column.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
    {
        // The constant is written as text, which capture parses back with Long.valueOf.
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Sets dataType directly from the dataType attribute when the node has one.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // The superclass runs first, so the dataType attribute read below overwrites dataType
        // after it. Long.valueOf throws NumberFormatException on a missing or fractional value
        // such as "2.5".
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Long.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}
