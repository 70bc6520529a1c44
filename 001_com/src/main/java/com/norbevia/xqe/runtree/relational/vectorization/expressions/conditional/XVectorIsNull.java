/*
 * Writes 1 into a long output column for each row whose input is null, and 0 otherwise, so the
 * output itself never holds nulls. evaluate sets the output's repeating flag from the input and
 * then takes one of four paths: no nulls gives a single repeated 0, a repeating input is decided
 * from element 0, and otherwise each row is set on its own, walking either the selection vector or
 * rows 0 to n-1. getColumnNo returns the output column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIsNull extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;
	
	public XVectorIsNull(int theInputColumnNo, int theOutputColumnNo){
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
	    // The output repeats at least when the input does, so in the repeating cases only element 0
	    // needs a value.
	    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
	    // Every row receives either 0 or 1, so the output never has a null.
	    outputColumnVector.noNulls = true;
	    
	    int[] selected = rowBatch.selected;
	   
	    boolean[] inputIsNull = inputColumnVector.isNull;
	    long[] outputVector = outputColumnVector.vector;
	    
	    if (inputColumnVector.noNulls){
	    	// Without nulls every row is 0, so the output repeats element 0.
	    	outputColumnVector.isRepeating = true;
	    	outputVector[0] = 0;
	    }
	    else if (inputColumnVector.isRepeating) {
	    	// A repeating input shares one null flag, so element 0 alone gives the value for the
	    	// whole batch.
	    	if (inputIsNull[0])
	    		outputVector[0] = 1;
	    	else
	    		outputVector[0] = 0;
	    }
	    else if (rowBatch.selectedInUse) {
	    	// Only selected rows are written; other slots keep earlier contents. Example: selected
	    	// [1,4] with only row 4 null sets slot 1 to 0 and slot 4 to 1.
	    	for (int j = 0; j != n; j++) {
	    		int i = selected[j];
	    		if (inputIsNull[i])
	    			outputVector[i] = 1;
	    		else
	    			outputVector[i] = 0;
	    	}
	    }
	    else {
	    	// Without a selection vector, each of rows 0 to n-1 gets its own null flag as 1 or 0.
	    	for (int i = 0; i != n; i++) {
	    		if (inputIsNull[i]) 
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
		// Column numbers are traced as strings, then the superclass adds its own attributes.
		trace.attribute("columnNo", String.valueOf(columnNo));
		trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
