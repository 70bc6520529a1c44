/*
 * Writes 1 into a long output column for each row whose input value is present, and 0 for each
 * null row. evaluate takes one of four paths: a column with no nulls becomes a single repeated 1;
 * a repeating column is decided from element 0; otherwise each row is set on its own, walking
 * either the selection vector or rows 0 to n-1. getColumnNo returns the output column so that
 * later expressions read the result from there.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIsNotNull extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;
	
	public XVectorIsNotNull(int theInputColumnNo, int theOutputColumnNo){
		  columnNo = theInputColumnNo;
		  outputColumnNo = theOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch rowBatch) {
		super.evaluate(context, rowBatch);
	    int n = rowBatch.size;
	    if (n == 0) {
	      return;
	    }
	    
	    ColumnVector inputColumnVector = rowBatch.columns[columnNo];
	    LongColumnVector outputColumnVector = (LongColumnVector) rowBatch.columns[outputColumnNo];
	    
	    int[] selected = rowBatch.selected;
	   
	    boolean[] inputIsNull = inputColumnVector.isNull;
	    long[] outputVector = outputColumnVector.vector;
	    
	    // With no nulls every row is 1, so one repeated element covers the batch whether or not
	    // the input repeats.
	    if (inputColumnVector.noNulls){
	    	outputVector[0] = 1;
	    	outputColumnVector.isRepeating = true;
	    }
	    else if (inputColumnVector.isRepeating) {
	    	// A repeating input shares a single null flag, so element 0 alone decides the value
	    	// for the whole batch.
	    	if (!inputIsNull[0])
	    		outputVector[0] = 1;
	    	else
	    		outputVector[0] = 0;
	    	outputColumnVector.isRepeating = true;
	    }
	    else if (rowBatch.selectedInUse) {
	    	// Only selected rows are written; other slots keep whatever the output vector already
	    	// held.
	    	for (int j = 0; j != n; j++) {
	    		int i = selected[j];
	    		if (!inputIsNull[i])
	    			outputVector[i] = 1;
	    		else
	    			outputVector[i] = 0;
	    	}
	    }
	    else {
	    	// Without a selection vector, rows 0 to n-1 are each set from their own null flag.
	    	for (int i = 0; i != n; i++) {
	    		if (!inputIsNull[i]) 
	    			outputVector[i] = 1;
	    		else
	    			outputVector[i] = 0;
	    	}
	    }
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Column numbers are traced as strings before the superclass adds its own attributes.
		trace.attribute("columnNo", String.valueOf(columnNo));
		trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
