/*
 * Compares two double columns row by row in a vectorized row batch and writes 1 into a long output
 * column where the left value is less than the right, and 0 otherwise. Column indexes come from
 * the constructor or from capture, which reads the attribute names dumpExtraInfo writes. evaluate
 * sets the output's repeating flag, leaves null flags to NullUtil.propagateNulls, and then picks
 * one of five loops. The loop depends on which inputs repeat and whether a selection vector is in
 * use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleColumnLessThanDoubleColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Indexes into batch.columns: colNum1 is the left double operand, colNum2 the right double
     * operand.
     */
    private int colNum1;
    private int colNum2;
    /**
     * Index of the long column receiving the 1 or 0 results, reported by getColumnNo.
     */
    private int outputColumnNo;
    
    public XVectorDoubleColumnLessThanDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }
    
    /**
     * Leaves all indexes at 0 until capture sets them.
     */
    public XVectorDoubleColumnLessThanDoubleColumn(){}

    /**
     * Writes only rows 0..n-1, or the n slots named in selected when selectedInUse is set; other
     * output slots are untouched.
     */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch returns before any cast or flag change.
        if (n == 0) {
          return;
        }
        int[] selected = batch.selected;
        // The casts throw ClassCastException if the planned columns hold other vector types.
        DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[colNum1];
        DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        double[] vector1 = inputColumnVector1.vector;
        double[] vector2 = inputColumnVector2.vector;
        long[] outputVector = outputColumnVector.vector;

        // the output repeats when both inputs repeat or either input is a repeating null
        outputColumnVector.isRepeating =
        		inputColumnVector1.isRepeating &&
                inputColumnVector2.isRepeating ||
                (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls &&
                        inputColumnVector1.isNull[0]) ||
                (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls &&
                        inputColumnVector2.isNull[0]);
        // Null flags are left to NullUtil.propagateNulls; the loops below write only values, so
        // null rows still receive a 1 or 0.
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);

      	// Looping variables
        int newSize = 0;
        int i;
        
        // Both inputs repeat, so slot 0 alone stands for the whole batch.
        if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
        {
        	// Compares as doubles with no widening: 1.5 < 2.0 yields 1, equal values yield 0, and
        	// a NaN on either side yields 0.
        	if (vector1[0] < vector2[0])
        	    outputVector[0] = 1;
        	else 
        		outputVector[0] = 0;
        } else if (inputColumnVector1.isRepeating)
        {
        	// Left side repeats: vector1[0] is compared with each live right value.
        	if (batch.selectedInUse)
        	{
				for(int j = 0; j != n; j++)
				{
					// i is the physical slot; selected = {1,4} writes only outputVector[1] and
					// outputVector[4].
					i = selected[j];
					if (vector1[0] < vector2[i])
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
	            // No selection vector, so slots 0..n-1 are the live rows.
	            for(i = 0; i != n; i++)
	            {
	            	if (vector1[0] < vector2[i])
	            	{
	            	    outputVector[i] = 1;
	            	}
	            	else 
	            	{
	                    outputVector[i] = 0;
	            	}
	            }
        	}
        } else if (inputColumnVector2.isRepeating)
        {
        	// Right side repeats: each live left value is compared with vector2[0].
        	if (batch.selectedInUse)
        	{
        		newSize = 0;
				for(int j = 0; j != n; j++)
				{
					i = selected[j];
					if (vector1[i] < vector2[0])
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
	            for(i = 0; i != n; i++)
	            {
	            	if (vector1[i] < vector2[0])
	            	{
	            	    outputVector[i] = 1;
	            	}
	            	else 
	            	{
	                    outputVector[i] = 0;
	            	}
	            }
        	}
        } else if (batch.selectedInUse)
        {
        	// Neither input repeats: each selected row compares its own pair at the same index.
        	for(int j = 0; j != n; j++)
        	{
        		i = selected[j];
        		if (vector1[i] < vector2[i])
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
            // Dense pairwise comparison over rows 0..n-1.
            for(i = 0; i != n; i++)
            {
            	if (vector1[i] < vector2[i])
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
    
    /**
     * Reports the output column, not either input column.
     */
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * Writes the indexes under the same attribute names that capture parses.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
    {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    /**
     * Parses the indexes before delegating to the superclass; Integer.valueOf throws
     * NumberFormatException for a missing or non-integer attribute.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}
