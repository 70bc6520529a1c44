/*
 * Narrows a vectorized row batch to the rows whose long value in one column is greater than or
 * equal to a double constant, removing nulls. evaluate rewrites batch.selected in place with the
 * surviving row indexes and cuts batch.size to their count, or to zero. Separate loops handle
 * columns with and without nulls, repeating columns, and batches with or without an existing
 * selection. capture fills the two fields from the attributes columnNo and value, which
 * dumpExtraInfo also writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongColumnGreaterThanOrEqualsDoubleScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	/**
	 * Rows are compared as doubles; with 2.5 a row holding 3 is kept and 2 dropped.
	 */
	private double value;
	
	@Override
    public int getColumnNo(){
	    return columnNo;
	}

	public XVectorFilterLongColumnGreaterThanOrEqualsDoubleScalar(int inColumnNo, Number inValue){
		columnNo = inColumnNo;
		value = inValue.doubleValue();
	}

	public XVectorFilterLongColumnGreaterThanOrEqualsDoubleScalar() {
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);

		int n = batch.size;
		// The early return also stops the repeating branches from reading vector[0] of an empty
		// batch.
		if(n == 0){
			return;
		}
		
		LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
		int[] sel = batch.selected;
		long[] vector = inputColVector.vector;
		boolean[] nullPos = inputColVector.isNull;
		
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				boolean valToKeep = vector[0] >= value;
			
				if (!valToKeep) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				int newSize = 0;
				// Reading sel[j] before writing sel[newSize] keeps the in-place rewrite correct,
				// since newSize is at most j.
				for(int j=0; j < n; ++j) {
					int i = sel[j];
					if (vector[i] >= value) {
						sel[newSize++] = i;
					}
				}
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				int newSize = 0;
				for(int i = 0; i < n; i++) {
					if (vector[i] >= value) {
						sel[newSize++] = i;
					}
				}
				// When all n rows pass, sel is still filled, but selectedInUse stays false, so
				// later readers scan rows 0 to n-1 directly.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (nullPos[0]) {
					batch.size = 0;
				} else {
					boolean valToKeep = vector[0] >= value;
					if (!valToKeep) {
						batch.size = 0;
					}
				}
			} else if (batch.selectedInUse) {
				int newSize = 0;
				for(int j=0; j < n; ++j) {
					int i = sel[j];
					if (!nullPos[i] && vector[i] >= value) {
						sel[newSize++] = i;
					}
				}
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				int newSize = 0;
				for(int i = 0; i < n; i++) {
					if (!nullPos[i] && vector[i] >= value) {
						sel[newSize++] = i;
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
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
	trace.attribute("columnNo", columnNo);
	trace.attribute("value", String.valueOf(value));
    }

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		// Parsing fails with an exception if either attribute is absent or not a number.
		value = Double.valueOf(inputNode.attributeValue("value"));
	}

}
