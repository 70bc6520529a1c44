/*
 * Filters a row batch in place so that only rows whose decimal in column columnNo is non-null and
 * compares unequal to the scalar stay selected. evaluate lowers batch.size and rewrites
 * batch.selected with the kept row indexes. A repeating column is judged once by its first entry.
 * dumpExtraInfo and capture use the same attribute names, columnNo and value.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorFilterDecimalScalarNotEqualsDecimalColumn extends
		XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	  /**
	   * Equality is tested by compareTo, which ignores scale, so a scalar of 2.0 drops cells
	   * holding 2.00 as well as 2.0.
	   */
	  private BigDecimal value;

	  public XVectorFilterDecimalScalarNotEqualsDecimalColumn(
		    BigDecimal inValue, int inColNum) {
		  value = inValue;
		  columnNo = inColNum;
	  }
	  
	  @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context,batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		int[] selected = batch.selected;
		DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
		BigDecimal[] vector = inputColVector.vector;
		boolean[] isNull = inputColVector.isNull;
		  
		if (inputColVector.noNulls) {
			// Only vector[0] matters for a repeating column, so one comparison keeps or drops the
			// entire batch and the selection array is not touched.
			if (inputColVector.isRepeating) {
			          
				// All must be selected otherwise size would be zero
				// Repeating property will not change.
				if (value.compareTo(vector[0]) == 0) {
					//Entire batch is filtered out.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				int newSize = 0;
				int i;
				// Writes trail reads because newSize is at most j, so compacting in place never
				// overwrites an index still to be read. For example, selected [1,4,6] with cells
				// 3, 5 and 3 and a scalar of 3 leaves [4] with size 1.
				for(int j=0; j != n; j++) {
					i = selected[j];
					if (value.compareTo(vector[i]) != 0) {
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
					if (value.compareTo(vector[i]) != 0) {
						selected[newSize++] = i;
					}
				}
				// If nothing was dropped, batch.size stays n and selectedInUse stays false, so the
				// indexes just written are ignored.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (value.compareTo(vector[0]) == 0)	 {
						//Entire batch is filtered out.
						batch.size = 0;
					    }
				} else {
				// A repeating null column holds null in every row, and nulls never pass, so the
				// batch becomes empty.
				batch.size = 0;
			    }
			} else if (batch.selectedInUse) {
				int newSize = 0;
				int i;
				for(int j=0; j != n; j++) {
					i = selected[j];
					if (!isNull[i] && value.compareTo(vector[i]) != 0) {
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
					if (!isNull[i] && value.compareTo(vector[i]) != 0) {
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
	public void dumpExtraInfo(XQETrace trace,
			boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
	  }
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
	    super.capture(env, inputNode);
	    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
	    // Throws if either attribute is missing or not a number. The BigDecimal string form
	    // written by dumpExtraInfo is accepted here.
	    value = new BigDecimal(inputNode.attributeValue("value"));
	  }
	}
