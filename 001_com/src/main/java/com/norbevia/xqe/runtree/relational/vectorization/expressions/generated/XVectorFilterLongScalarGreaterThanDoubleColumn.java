/*
 * Filters a row batch down to the rows whose double input column is strictly less than a fixed
 * long constant, that is, where constant > column. For each comparison the long is widened to
 * double, so constants beyond 2^53 in magnitude may round. evaluate rewrites batch.size,
 * batch.selected and batch.selectedInUse in place. The constructor or capture must have set the
 * constant and the column numbers before evaluate runs. Null rows are removed, and a repeating
 * column settles the whole batch from its first slot.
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

public class XVectorFilterLongScalarGreaterThanDoubleColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarGreaterThanDoubleColumn() {
	}

	public XVectorFilterLongScalarGreaterThanDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		final int n = batch.size;
		// No live rows means there is nothing to filter, so the batch is left as is.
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
				// The negated form also empties the batch when slot 0 is NaN, because value > NaN
				// is false. For example, value 5 and vector[0] 5.0 give 5 > 5.0 false, so size
				// becomes 0.
				if (!(value > vector[0])) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				// Only rows named by selected are tested. Survivors shift to the front, and since
				// newSize never exceeds j, no unread index is overwritten.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (value > vector[i]) {
						selected[newSize++] = i;
					}
				}
				// When nothing was dropped, size and selectedInUse are not touched.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				newSize = 0;
				// Example: value 10, vector [3.5, 12.0, 9.9], n 3. Rows 0 and 2 pass, so selected
				// begins [0,2], size is 2 and selectedInUse is true.
				for (int i = 0; i < n; i++) {
					if (value > vector[i]) {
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
					if (!(value > vector[0])) {
						batch.size = 0;
					}
				} else {
					// A null repeated value cannot satisfy the comparison, so every row goes.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// isNull is checked first, so a null slot's stored double is never compared.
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

	/**
	 * Returns the output column number, not the input column that evaluate reads.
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
		// The constant is parsed as a long, so text such as 2.5 throws NumberFormatException
		// instead of being truncated.
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
