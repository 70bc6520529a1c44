/*
 * Filters a row batch in place so that only rows whose double in column columnNo is non-null and
 * strictly greater than a whole-number scalar stay selected. evaluate compacts batch.selected and
 * lowers batch.size. A repeating column is tested once through its first entry. dumpExtraInfo and
 * capture use the same attribute names, and getColumnNo reports the input column.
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

public class XVectorFilterDoubleColumnGreaterThanLongScalar extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * Widened to double at each > test, so the comparison runs in double arithmetic.
	 */
	private long value;

	public XVectorFilterDoubleColumnGreaterThanLongScalar(
			int inColumnNo, Number inValue) {
		columnNo = inColumnNo;
		// longValue truncates toward zero. Passing 2.7 stores 2, so a cell of 2.5 passes because
		// 2.5 > 2.
		value = inValue.longValue();
	}
	
	/**
	 * columnNo and value stay 0 until capture assigns them.
	 */
	public XVectorFilterDoubleColumnGreaterThanLongScalar (){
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
		   // The negated > makes a NaN first entry empty the batch, which a <= test would not do.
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
	         // Kept indexes move down to slot newSize, never past j, so unread entries survive.
	         // For example, selected [3,6,9] with cells 5.0, 5.5 and 4.0 and a scalar of 5 becomes
	         // [6] with size 1.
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
            // Every position 0..n-1 is tested. The rebuilt selection is used only if some row
            // failed.
            int newSize = 0;
    		for(int i = 0; i != n; i++) {
    			if (vector[i] > value) {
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
	              if (!(vector[0] > value)) {
	                //Entire batch is filtered out.
	                batch.size = 0;
	              }
			  } else {
			         // A repeating null covers every row, so nothing passes.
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
    // Long.valueOf throws NumberFormatException on a missing, fractional or non-numeric attribute.
    value = Long.valueOf(inputNode.attributeValue("value"));
  }
}
