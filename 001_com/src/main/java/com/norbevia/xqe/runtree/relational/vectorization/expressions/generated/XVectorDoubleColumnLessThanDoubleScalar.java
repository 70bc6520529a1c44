/*
 * Compares each value of a double column against one double constant and writes 1 for less than, 0
 * otherwise, into a long output column. The constant comes from the constructor via
 * Number.doubleValue or from the value attribute in capture. evaluate copies the input's repeating
 * and no-null flags to the output, then handles three cases. These are a single repeating slot, a
 * no-null column where only values are written, and a nullable column where each row's null flag
 * is also set.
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

public class XVectorDoubleColumnLessThanDoubleScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Index of the double input column in batch.columns.
     */
    private int columnNo;
    /**
     * The comparison constant; it round-trips exactly through String.valueOf in dumpExtraInfo and
     * Double.valueOf in capture.
     */
    private double value;
    /**
     * Index of the long column receiving the 1 or 0 results.
     */
    private int outputColumnNo;
    
    /**
     * Leaves the fields at zero until capture fills them.
     */
    public XVectorDoubleColumnLessThanDoubleScalar(){}
    
    /**
     * Number.doubleValue converts any numeric constant; for a long beyond 2^53 this can round to a
     * nearby double.
     */
    public XVectorDoubleColumnLessThanDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) 
    {
        columnNo = inColumnNo;
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }

    /**
     * Writes only rows 0..n-1 or the selected rows; an empty batch returns before the output is
     * touched.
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
        // The output is null exactly where the input is, so the no-null branch can skip isNull.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // The repeating branch copies the input null flag into the output's isNull[0].
        if (inputColumnVector.isRepeating)
        {
        	outputIsNull[0] = inputIsNull[0];
        	// A NaN on either side compares false and yields 0; with value 3.0, a row of 2.5
        	// yields 1 and a row of 3.0 yields 0.
        	if (vector[0] < value)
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
					// i is the physical slot; unselected slots are not written.
					int i = selected[j];
					if (vector[i] < value)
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
	            	if (vector[i] < value)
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
			// Nullable input with a selection vector: each selected row's null flag is set from
			// the input, and values are computed only for non-null rows.
			for(int j = 0; j < n; j++)
			{
				int i = selected[j];
				if (!inputIsNull[i])
				{
					outputIsNull[i] = false;
					if (vector[i] < value)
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
			// Copies the first n null flags in one step; null rows keep their old output value.
			System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            for(int i = 0; i < n; i++)
            {
            	if (!inputIsNull[i])
				{
					if (vector[i] < value)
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
        trace.attribute("columnNo", columnNo);
        // The constant is written as text for capture to parse back with Double.valueOf.
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * dataType is read straight from the dataType attribute when the node has one.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // The superclass runs first, so a dataType attribute read below overwrites dataType after
        // it. Double.valueOf throws NumberFormatException on a missing or malformed value.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null)
        {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}
