/*
 * Casts a double column of a row batch to a long column of the same batch, truncating each value
 * toward zero. evaluate reads both column numbers and picks one of three paths: input repeats,
 * input has no nulls, or input has nulls. Within a path it loops either over the selected index
 * list or over the first n rows. capture restores the column numbers and dataType from a plan
 * element, and dumpExtraInfo writes the same three values to the trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorCastDoubleToLong extends XVectorExpression
{
    private static final long serialVersionUID = 1L;
    
	/**
	 * Index in batch.columns of the DoubleColumnVector that evaluate reads.
	 */
	private int columnNo;
    /**
     * Index in batch.columns of the LongColumnVector that evaluate writes; getColumnNo reports
     * this one.
     */
    private int outputColumnNo;
    
	public XVectorCastDoubleToLong(int inColumnNo, int inOutputColumnNo)
	{
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
		super.evaluate(context, batch);

        int         n = batch.size;
        // An empty batch leaves the output vector and all its flags untouched.
        if (n == 0) {
          return;
        }
        
        int[]       selected   = batch.selected;
        
        DoubleColumnVector inputColVector   = (DoubleColumnVector) batch.columns[columnNo];
        LongColumnVector   outputColVector  = (LongColumnVector)  batch.columns[outputColumnNo];
        
        boolean[]  inputIsNull  = inputColVector.isNull;
        boolean[]  outputIsNull = outputColVector.isNull;
        
        // The output takes the input's noNulls flag before any path runs, so a no-null input never
        // sends readers to outputIsNull.
        outputColVector.noNulls = inputColVector.noNulls;
        double[]   vector       = inputColVector.vector;
        long[]     outputVector = outputColVector.vector;
        
        if (inputColVector.isRepeating) 
        {
            //
            // A repeating input gives a single repeating output value,
            // so only the first entry needs to be cast.
            //
            outputVector[0] = (long) vector[0];
            // The null flag of entry 0 is copied even when noNulls is true.
            outputIsNull[0] = inputIsNull[0];
            outputColVector.isRepeating = true;
        }
        else if (inputColVector.noNulls) 
        {
            if (batch.selectedInUse) 
            {
                for(int j = 0; j != n; j++) 
                {
                	int i = selected[j];
                	// Java's narrowing cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes
                	// -2, NaN becomes 0, and values beyond the long range clamp to Long.MAX_VALUE
                	// or Long.MIN_VALUE.
                	outputVector[i] = (long) vector[i];
                }
            }
            else 
            {
                for(int i = 0; i != n; i++) 
                {
                	outputVector[i] = (long) vector[i];
                }
            }
            // Cleared here because a repeating input in an earlier batch would have left it true.
            outputColVector.isRepeating = false;
        }
        else
        {
            if (batch.selectedInUse) 
            {
                for(int j = 0; j != n; j++) 
                {
                	int i = selected[j];
                	outputVector[i] = (long) vector[i];
                	// Only selected rows get their null flag copied; flags at unselected positions
                	// keep whatever they held.
                	outputIsNull[i] = inputIsNull[i];
                }
            }
            else {
                for(int i = 0; i != n; i++) 
                {
                	// Rows flagged null are cast too; the flags copied next mark those results.
                	outputVector[i] = (long) vector[i];
                }
                // With no selection, the first n null flags are copied in one bulk call.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }

            outputColVector.isRepeating = false;
        }
    }

	@Override
    public int getColumnNo()
    {
	    return outputColumnNo;
    }
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
	{
		trace.attribute("dataType", dataType.toString());
		
		trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
	}
	
	@Override
	public void capture( PlanningEnvironment env, Element inputNode)
	{
		// Rebuilds the cast from plan XML, first dataType from its attribute and then both column
		// numbers, which Integer.valueOf rejects with NumberFormatException when absent or not
		// numeric.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());

		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		
		super.capture(env, inputNode);
	}
}
