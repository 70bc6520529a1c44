/*
 * Filters a row batch in place so that only rows whose double in column columnNo is non-null and
 * equal to a whole-number scalar stay selected. evaluate compacts batch.selected and lowers
 * batch.size. A repeating column is judged once from its first entry. dumpExtraInfo and capture
 * share the attribute names columnNo and value, and getColumnNo reports the input column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterDoubleColumnEqualsLongScalar extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Held as a long and widened to double at each == test, so the comparison is done in double
	 * arithmetic.
	 */
	private long value;

	public XVectorFilterDoubleColumnEqualsLongScalar(
			int inColumnNo, Number inValue) {
		columnNo = inColumnNo;
		// longValue drops any fraction. Passing 2.7 gives 2, so a cell of 2.0 matches and a cell
		// of 2.7 does not.
		value = inValue.longValue();
	}
	
	/**
	 * columnNo and value stay 0 until capture sets them.
	 */
	public XVectorFilterDoubleColumnEqualsLongScalar (){
	}

  @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		  super.evaluate(context,batch);
		  int n = batch.size;
		  if (n == 0) {
			  return;
		  }
		  DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
		  int[] selected = batch.selected;
		  boolean[] isNull = inputColVector.isNull;
		  double[] vector = inputColVector.vector;
		  
		  if (inputColVector.noNulls) {
			  // Only vector[0] is consulted for a repeating column, so a single test keeps or
			  // drops all n rows.
			  if (inputColVector.isRepeating) {

			        // All must be selected otherwise size would be zero
			        // Repeating property will not change.
			        if (!(vector[0] == value)) {
			          //Entire batch is filtered out.
			          batch.size = 0;
			        }
			  } else if (batch.selectedInUse) {
				  int newSize = 0;
				  int i;	
				  // Each kept index is copied down to slot newSize, which never passes j, so
				  // entries not yet read stay intact. For example, selected [1,2,5] with cells
				  // 4.0, 4.5 and 4.0 and a scalar of 4 gives [1,5] with size 2.
				  for(int j=0; j != n; j++) {
					  i = selected[j];
					  if (vector[i] == value) {
						  selected[newSize++] = i;
					  }
				  }
				  if (newSize < n) {
				      batch.size = newSize;
				      batch.selectedInUse = true;
				  }
			  } else {
			      // With no prior selection, every position 0..n-1 is tested. The indexes written
			      // are used only when at least one row fails.
			      int newSize = 0;
			      for(int i = 0; i != n; i++) {
			         if (vector[i] == value) {
			           selected[newSize++] = i;
				     }
			      }
			      if (newSize < n) {
					   batch.size = newSize;
					   batch.selectedInUse = true;
			      }
		     }
		  } else {		     
			  if (inputColVector.isRepeating) {	      
				  if (!isNull[0]) {
					  if (!(vector[0] == value)) {
					     //Entire batch is filtered out.
					     batch.size = 0;
					     }
					  } else {
					       // A null repeating entry stands for nulls in all rows, and none of them
					       // pass.
					       batch.size = 0;
				      }
			  } else if (batch.selectedInUse) {
				  
				  int newSize = 0;
				  int i;
				  for(int j=0; j != n; j++) {
				    i = selected[j];		          
				    if (!isNull[i] && (vector[i] == value)) {
					   selected[newSize++] = i;
				    }
				  }
					   if (newSize < n) {
					      batch.size = newSize;
					      batch.selectedInUse = true;
					  }
			  } else {
				     int newSize = 0;
				     for(int i = 0; i != n; i++) {
					     if (!isNull[i] && (vector[i] == value)) {
						      selected[newSize++] = i;
					     }
				     }
				       if (newSize < n) {
					       batch.size = newSize;
					       batch.selectedInUse = true;
				    }
			  }
		  }
  }
  @Override
  public int getColumnNo() {
		return columnNo;
  }
  @Override
  public void dumpExtraInfo(XQETrace trace,
	      boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
  }
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    super.capture(env, inputNode);
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    // Long.valueOf rejects a fractional or missing attribute with NumberFormatException.
    // String.valueOf(long) output from dumpExtraInfo parses back exactly.
    value = Long.valueOf(inputNode.attributeValue("value"));
  }
}
