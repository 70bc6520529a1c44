/*
 * Abstract base for vectorized IN and NOT IN tests that write a 0 or 1 per row into a long output
 * column rather than filtering rows. Subclasses hold a typed value list and supply contains, which
 * compares one row of the input column against that list, plus dumpValues for tracing. evaluate
 * first fills the whole output with the miss value, then writes the match value wherever contains
 * is true. setNotIn swaps those two values, while a null input row gets 0 in both modes.
 * getColumnNo reports the output column, which is where consumers read the result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public abstract class XVectorInList extends XVectorExpression implements IVectorInList {
	  private static final long serialVersionUID = 1L;
	  public static final String ELEMENT_VALUELIST = "ValueList";
	  public static final String ELEMENT_VALUE = "Value";
	  private static final String ATTRIBUTE_NOT = "not";
	  /**
	   * Defaults to false, so the test is IN until setNotIn(true) is called.
	   */
	  private boolean notIn;
	  /**
	   * Protected so that subclasses can reset both column numbers, as the string variant does in
	   * capture.
	   */
	  protected int columnNo;
	  protected int outputColumnNo;
	  
	  /**
	   * Leaves both column numbers at 0; a subclass has to fill them afterwards.
	   */
	  public XVectorInList() {}
	  public XVectorInList(int inColumnNo, int inOutputColumnNo){
		  	columnNo = inColumnNo;
		  	outputColumnNo = inOutputColumnNo;
	  }
	  
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch rowBatch)
			throws XQERuntimeException {
		super.evaluate(context, rowBatch);
	    int n = rowBatch.size;
	    if (n == 0) {
	    	return;
	    }
	    
	    int[] selected = rowBatch.selected;
	    ColumnVector inputColumnVector = rowBatch.columns[columnNo];
	    LongColumnVector outputColumnVector = (LongColumnVector) rowBatch.columns[outputColumnNo];

	    boolean[] inputIsNull = inputColumnVector.isNull;
	    long[] outputVector = outputColumnVector.vector;
	    //results for a match and a miss, swapped for NOT IN
	    long v1 = 1;
	    long v2 = 0;
	    if (notIn) {
	    	v1 = 0;
	    	v2 = 1;
	    }
	    // The fill covers the entire output array, not just the first n rows, so rows outside the
	    // selection also end up with the miss value. Example: with NOT IN, v2 is 1, every slot
	    // starts at 1, and only matching rows become 0.
	    Arrays.fill(outputVector, v2);
	    if (inputColumnVector.noNulls){
	    	if (inputColumnVector.isRepeating) {
	    		if (contains(inputColumnVector, 0))
	    			outputVector[0] = v1;
	    		// Both repeating cases mark the output as repeating; the other
	    		// branches leave that flag as it was.
	    		outputColumnVector.isRepeating = true;
	    	}
	    	else if (rowBatch.selectedInUse) {
	    		// Only selected rows are tested; every other slot keeps the value from the fill.
	    		for (int j = 0; j < n; j++) {
	    			int i = selected[j];
	    			if (contains(inputColumnVector, i)) {
	    				outputVector[i] = v1;
	    			}
	    		}
	    	}
	    	else {
	    		for (int i = 0; i < n; i++) {
	    			if (contains(inputColumnVector, i)) {
	    				outputVector[i] = v1;
	    			}
	    		}
	    	}
	    }
	    else {
	    	if (inputColumnVector.isRepeating) {
	    		if (!inputIsNull[0]){
	    			if (contains(inputColumnVector, 0))
	    				outputVector[0] = v1;
	    		}
	    		else {
	    			// A null row gets 0 whether or not notIn is set, so it counts neither as in
	    			// nor as not in.
	    			outputVector[0] = 0;
	    		}
	    		outputColumnVector.isRepeating = true;
	    	}
	    	else if (rowBatch.selectedInUse) {
	    		for (int j = 0; j < n; j++) {
	    			int i = selected[j];
	    			if (!inputIsNull[i]) {
		    			if (contains(inputColumnVector, i)) {
		    				outputVector[i] = v1;
		    			}
	    			}
	    			else {
	    				outputVector[i] = 0;
	    			}
	    		}
	    	}
	    	else {
	    		for (int i = 0; i < n; i++) {
	    			if (!inputIsNull[i]) {
		    			if (contains(inputColumnVector, i)) {
		    				outputVector[i] = v1;
		    			}
	    			}
	    			else {
	    				outputVector[i] = 0;
	    			}
	    		}
	    	}
	    }
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("not", notIn);
		dumpValues(trace);
	}
	
	abstract protected void dumpValues(XQETrace trace);
	
	/**
	 * Called only for rows whose input is not null; index is a row position in the input vector,
	 * and each subclass casts the vector to its own type.
	 */
	abstract protected boolean contains(ColumnVector inputColumnVector, int index);

	@Override
	public void setNotIn(boolean not) {
		notIn = not;
	}
}
