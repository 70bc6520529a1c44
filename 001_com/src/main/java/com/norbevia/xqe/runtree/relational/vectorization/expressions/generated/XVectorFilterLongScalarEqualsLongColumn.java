/*
 * Keeps in a row batch only the rows whose long input column equals a fixed long constant, and
 * shrinks batch.size and the selected index list in place. The constant and the two column numbers
 * come from the three-argument constructor or from capture, which parses them from an XML plan
 * element; evaluate then filters each batch it is given. A repeating input column is tested once,
 * at slot 0, so the whole batch is either kept or emptied. Other columns are scanned row by row,
 * and null rows are dropped.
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

public class XVectorFilterLongScalarEqualsLongColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;

	public XVectorFilterLongScalarEqualsLongColumn() {
	}

	public XVectorFilterLongScalarEqualsLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		// Number.longValue truncates any fraction, so a Double 4.9 given here is compared as 4.
		value = inValue.longValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		final int n = batch.size;
		// An empty batch is returned untouched, without reading the column arrays.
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
				// Only slot 0 holds data for a repeating column, so one test decides for all n
				// rows. On a match, size and selected stay as they were.
				if (value != vector[0]) {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				// Compacts selected in place: newSize is at most j when each write happens, so no
				// unread index is overwritten. With selected [0,2,5,7], value 3 and vector[2] =
				// vector[7] = 3, selected starts [2,7] and size becomes 2.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (value == vector[i]) {
						selected[newSize++] = i;
					}
				}
				// If every row matched, the batch keeps its size and selection flags.
				if (newSize < n) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			} else {
				newSize = 0;
				// With no selection yet, physical rows 0..n-1 are scanned and the matching indices
				// are written into selected, so that array must hold at least n entries.
				for (int i = 0; i < n; i++) {
					if (value == vector[i]) {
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
					if (value != vector[0]) {
						batch.size = 0;
					}
				} else {
					batch.size = 0;
				}
			} else if (batch.selectedInUse) {
				newSize = 0;
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// A null row fails whatever number its vector slot holds.
					if (!isNull[i] && value == vector[i]) {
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
					if (!isNull[i] && value == vector[i]) {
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

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// Each numeric attribute must be present and parse, or valueOf throws
		// NumberFormatException. dataType is replaced only when its attribute exists.
		value = Long.valueOf(inputNode.attributeValue("value"));
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
