/*
 * Drops from a row batch the null rows and the rows whose long input column exceeds a fixed long
 * constant, keeping those where constant >= column. The filter works in place on batch.size,
 * batch.selected and batch.selectedInUse. Its constant and column numbers are set by the
 * constructor or parsed by capture from an XML plan element before evaluate runs. For a repeating
 * column, only slot 0 is compared and the result applies to every row.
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

public class XVectorFilterLongScalarGreaterThanOrEqualsLongColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarGreaterThanOrEqualsLongColumn() {
	}

	public XVectorFilterLongScalarGreaterThanOrEqualsLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		// The Number is narrowed with longValue, so fractions are cut off.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		final int n = batch.size;
		// Zero live rows means there is no work and no column access.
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
				// value < vector[0] is the exact negation of value >= vector[0]. With value 2 and
				// a repeated 3, size becomes 0.
				if (value < vector[0]) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				// Example: selected [3,8], value 5, vector[3] 5, vector[8] 6. Only row 3 passes,
				// so selected starts [3] and size is 1. Writes never pass the read position j.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (value >= vector[i]) {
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
					if (value >= vector[i]) {
						selected[newSize++] = i;
					}
				}
				// Only a real reduction changes size and turns selectedInUse on.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (value < vector[0]) {
						batch.size = 0;
					}
				} else {
					// A repeated null means no row can match.
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// Null rows are rejected before their stored values are compared.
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
	 * Returns the output column number rather than the input column.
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

	/**
	 * Runs the inherited capture, then parses the three numeric attributes; a missing or malformed
	 * one throws NumberFormatException.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
