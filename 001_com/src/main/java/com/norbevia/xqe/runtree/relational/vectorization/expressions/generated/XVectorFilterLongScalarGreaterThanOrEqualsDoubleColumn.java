/*
 * Keeps only the rows of a row batch whose double input column is at most a fixed long constant,
 * that is, where constant >= column, with the long widened to double. evaluate compacts
 * batch.selected in place and lowers batch.size, and it sets selectedInUse once any row is
 * dropped. Setup comes from the constructor or from capture reading an XML plan element. A
 * repeating column is decided from slot 0 for the whole batch, and null rows are always removed.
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

public class XVectorFilterLongScalarGreaterThanOrEqualsDoubleColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarGreaterThanOrEqualsDoubleColumn() {
	}

	public XVectorFilterLongScalarGreaterThanOrEqualsDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		// longValue truncates, so a Double 3.8 becomes the constant 3.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		final int n = batch.size;
		// An empty batch returns at once, with no column access.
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
				// The negation makes a NaN in slot 0 empty the batch, since value >= NaN is false.
				if (!(value >= vector[0])) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// Equality passes: value 4 with vector[i] 4.0 keeps row i, while 4.5 drops it.
					if (value >= vector[i]) {
						selected[newSize++] = i;
					}
				}
				// Unchanged size means every selected row passed, so the batch is left alone.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				newSize = 0;
				for (int i = 0; i < n; i++) {
					// Example: value 0, vector [0.0, 1.0, -2.0]. Rows 0 and 2 pass, giving
					// selected [0,2] and size 2.
					if (value >= vector[i]) {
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
					if (!(value >= vector[0])) {
						batch.size = 0;
					}
				} else {
					// A null repeated value drops the whole batch.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// The null test comes first, so the double in a null slot is ignored.
					if (!isNull[i] && value >= vector[i]) {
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
					if (!isNull[i] && value >= vector[i]) {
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
	 * Reports outputColumnNo; the filtered input column is columnNo.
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
		// Needs value, columnNo and outputColumnNo as parseable numbers, or NumberFormatException
		// is thrown; a missing dataType keeps the current type.
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
