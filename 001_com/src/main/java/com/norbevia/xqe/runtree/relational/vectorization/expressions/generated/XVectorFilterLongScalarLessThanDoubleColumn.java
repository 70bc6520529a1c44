/*
 * Keeps in a row batch only the rows whose double input column is strictly greater than a fixed
 * long constant, that is, where constant < column, with the long widened to double. evaluate
 * narrows batch.size and rewrites batch.selected in place, and it sets selectedInUse when any row
 * is removed. The constant and column numbers must come first, from the constructor or from
 * capture. A repeating column is judged by slot 0 alone, and null rows never pass.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongScalarLessThanDoubleColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarLessThanDoubleColumn() {
	}

	public XVectorFilterLongScalarLessThanDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		// A floating Number is truncated toward zero by longValue.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		final int n = batch.size;
		// An empty batch is returned without reading its columns.
		if (n == 0) {
			return;
		}
		DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
		int[] selected = batch.selected;
		final boolean[] isNull = inputColVector.isNull;
		final double[] vector = inputColVector.vector;
		int newSize;
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				// The negated test also empties the batch for a NaN in slot 0, since value < NaN
				// is false.
				if (!(value < vector[0])) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				// Survivors are moved forward within selected. newSize never exceeds j, so each
				// index is read before its place can be reused.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (value < vector[i]) {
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
					// Example: value -1, vector [-1.0, 0.5, -3.0]. Only row 1 passes, giving
					// selected [1] and size 1.
					if (value < vector[i]) {
						selected[newSize++] = i;
					}
				}
				// When all rows passed, the batch keeps its original size and flags.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (!(value < vector[0])) {
						batch.size = 0;
					}
				} else {
					// A null repeated value removes all rows.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// isNull is checked before the comparison, so a null slot's stored double
					// plays no part.
					if (!isNull[i] && value < vector[i]) {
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
					if (!isNull[i] && value < vector[i]) {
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

	/**
	 * Gives the output column number; evaluate reads columnNo instead.
	 */
	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// Parsing the constant as a long rejects decimal text with NumberFormatException. dataType
		// changes only when that attribute is present.
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
