/*
 * Filters a row batch in place, keeping only rows whose double in column columnNo is non-null and
 * strictly greater than the scalar. evaluate rewrites batch.selected with the surviving indexes
 * and lowers batch.size. A repeating column is decided once from its first entry. dumpExtraInfo
 * writes columnNo and value under the names that capture reads, and getColumnNo exposes the column
 * index.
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

public class XVectorFilterDoubleColumnGreaterThanDoubleScalar extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Compared with >, which is false whenever either side is NaN. NaN cells are therefore always
	 * dropped, and a NaN scalar drops every row.
	 */
	private double value;

	public XVectorFilterDoubleColumnGreaterThanDoubleScalar(
			int inColumnNo, Number inValue) {
		columnNo = inColumnNo;
		// doubleValue accepts any Number subtype. Very large longs may round to the nearest
		// double.
		value = inValue.doubleValue();
	}
	
	/**
	 * The fields keep their defaults, column 0 and value 0.0, until capture runs.
	 */
	public XVectorFilterDoubleColumnGreaterThanDoubleScalar (){
	}

  @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		  super.evaluate(context, batch);
		  int n = batch.size;
		  if (n == 0) {
			  return;
		  }
		  DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
		  int[] selected = batch.selected;
		  boolean[] isNull = inputColVector.isNull;
		  double[] vector = inputColVector.vector;
		  
		  if (inputColVector.noNulls) {
			  // The test is written as a negated > rather than <=, so a NaN first entry also
			  // empties the batch.
			  if (inputColVector.isRepeating) {
			        // All must be selected otherwise size would be zero
			        // Repeating property will not change.
			        if (!(vector[0] > value)) {
			          //Entire batch is filtered out.
			          batch.size = 0;
			        }
			  } else if (batch.selectedInUse) {
				     int newSize = 0;
				     int i;		      
				     // newSize trails j, so the in-place compaction overwrites only slots already
				     // read. For example, selected [0,2,4] with cells 1.0, 6.5 and 3.0 and a
				     // scalar of 3.0 becomes [2] with size 1, since 3.0 is not greater than 3.0.
				     for(int j=0; j != n; j++) {
				       i = selected[j];
				       if (vector[i] > value) {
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
				       if (vector[i] > value) {
				          selected[newSize++] = i;
					   }
				     }
				     // A pass that drops nothing leaves size at n and selectedInUse false, which
				     // makes the indexes just written irrelevant.
				     if (newSize < n) {
					     batch.size = newSize;
					     batch.selectedInUse = true;
				     }
			  }
		  } else {		     
			  if (inputColVector.isRepeating) {	      
				  if (!isNull[0]) {
					  if (!(vector[0] > value)) {
					     //Entire batch is filtered out.
					     batch.size = 0;
					    }
				     }
					   else {
						  // A null repeating entry means every row is null, and all rows are
						  // dropped.
						  batch.size = 0;
					   }
			  } else if (batch.selectedInUse) {
				         int newSize = 0;
				         int i;
				         for(int j=0; j != n; j++) {
					          i = selected[j];		          
					          if (!isNull[i] && (vector[i] > value)) {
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
				    	 if (!isNull[i] && (vector[i] > value)) {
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
    // Throws on a missing or non-numeric attribute. Text from String.valueOf(double), such as NaN
    // or 1.0E10, parses back.
    value = Double.valueOf(inputNode.attributeValue("value"));
  }
}
