/*
 * Filters a row batch in place, keeping only rows whose double in column columnNo is non-null and
 * equal to the scalar under ==. evaluate writes the kept row indexes into batch.selected and
 * lowers batch.size. A repeating column is tested once on its first entry. getColumnNo exposes the
 * input column, and dumpExtraInfo writes columnNo and value under the attribute names that capture
 * reads.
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

public class XVectorFilterDoubleColumnEqualsDoubleScalar extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Compared with primitive ==, so a NaN scalar matches no row, not even a NaN cell, while 0.0
	 * and -0.0 match each other.
	 */
	private double value;
	public XVectorFilterDoubleColumnEqualsDoubleScalar(
			int inColumnNo, Number inValue) {
		columnNo = inColumnNo;
		// doubleValue converts any Number subtype the caller passes. A Long above 2^53 may round
		// to a nearby double.
		value = inValue.doubleValue();
	}
	
	/**
	 * Leaves columnNo at 0 and value at 0.0 until capture fills them.
	 */
	public XVectorFilterDoubleColumnEqualsDoubleScalar (){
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
	      // A repeating column stores its one value in vector[0], so a single test filters every
	      // row at once.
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
	         // newSize never runs ahead of j, so compacting selected in place only overwrites
	         // entries already read. For example, selected [0,3,8] with cells 1.5, 2.0 and 2.0 and
	         // a scalar of 2.0 becomes [3,8] with size 2.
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
		     // Positions 0..n-1 stand for the selection when selectedInUse is false. The rebuilt
		     // list only takes effect if some row is dropped.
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
		           // A null in a repeating column means every row is null, and null rows are
		           // always dropped.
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
	    // Double.valueOf accepts String.valueOf output such as 1.0E10 or NaN, so traced values
	    // parse back. A missing attribute makes it throw.
	    value = Double.valueOf(inputNode.attributeValue("value"));
	  }
}
