/*
 * Removes from a row batch every null row and every row whose long input column is not strictly
 * less than a fixed long constant. Both sides are long, so the comparisons are exact. evaluate
 * edits batch.size, batch.selected and batch.selectedInUse in place; the constant and column
 * numbers must first be set by the constructor or by capture from an XML plan element. A repeating
 * column is judged once, from slot 0, while other columns are checked per row, either through the
 * existing selection or over rows 0..n-1.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongScalarGreaterThanLongColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarGreaterThanLongColumn() {
	}

	public XVectorFilterLongScalarGreaterThanLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		// Any fractional part of a floating Number is discarded by longValue.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		final int n = batch.size;
		if (n == 0) {
			return;
		}
		LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
		int[] selected = batch.selected;
		final boolean[] isNull = inputColVector.isNull;
		final long[] vector = inputColVector.vector;
		int newSize;
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				// value <= vector[0] is the exact negation of the pass test value > vector[0].
				// With value 7 and a repeated 7, the batch is emptied.
				if (value <= vector[0]) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				// Example: selected [1,4,6], value 0, vector[1] -2, vector[4] 0, vector[6] -9.
				// Rows 1 and 6 pass, leaving selected [1,6] and size 2; row 4 fails because 0 > 0
				// is false.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (value > vector[i]) {
						selected[newSize++] = i;
					}
				}
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				newSize = 0;
				// Here selected is filled from scratch with physical indices, so it needs room for
				// n entries.
				for (int i = 0; i < n; i++) {
					if (value > vector[i]) {
						selected[newSize++] = i;
					}
				}
				// A batch that lost no rows keeps selectedInUse as it was.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (value <= vector[0]) {
						batch.size = 0;
					}
				} else {
					// A null repeated value fails the filter for every row.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// A null slot is skipped before its stored long is looked at.
					if (!isNull[i] && value > vector[i]) {
						selected[newSize++] = i;
					}
				}
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				newSize = 0;
				for (int i = 0; i < n; i++) {
					if (!isNull[i] && value > vector[i]) {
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
		return outputColumnNo;
	}

	/**
	 * Writes the same three attribute names that capture reads, with the constant as a decimal
	 * string.
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// A missing or non-numeric attribute makes valueOf throw NumberFormatException. The
		// inherited capture runs before these fields are parsed.
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
