/*
 * Evaluates a vectorized strict greater-than comparison of one timestamp column against a fixed
 * timestamp value and writes 1 or 0 per row into a long output column. It takes the same path as
 * the greater-than-or-equal scalar variant: output flags copied from the input, a single result
 * for a repeating input, a selection-vector or 0..n-1 loop, and nulls flagged in outputIsNull
 * instead of compared. Only a positive compareTo gives 1, so a row equal to the value gives 0.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorTimestampColumnGreaterThanTimestampScalar
		extends
			XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;
	/**
	 * Row i yields 1 only when vector[i].compareTo(value) is positive; an equal timestamp yields
	 * 0.
	 */
	private TimestampColumnVector.UnixTimestamp value;

	public XVectorTimestampColumnGreaterThanTimestampScalar(int inColNum,
			TimestampColumnVector.UnixTimestamp value, int inOutputColumnNo) {
		this.columnNo = inColNum;
		this.value = value;
		this.outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0)
			return;
		int[] sel = batch.selected;
		TimestampColumnVector inputColVector = (TimestampColumnVector) batch.columns[columnNo];
		TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
		boolean[] isNull = inputColVector.isNull;
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		long[] outputVector = outputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;
		// A repeating input makes the output repeating, and a null-free input marks the output
		// null-free, so the noNulls branch never writes outputIsNull.
		outputColumnVector.isRepeating = inputColVector.isRepeating;
		outputColumnVector.noNulls = inputColVector.noNulls;
		int i, j;
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				// Example: if the repeated value equals value, compareTo returns 0, so
				// outputVector[0] = 0 for the whole batch, where the >= variant would write 1.
				if (vector[0].compareTo(value) > 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			} else if (batch.selectedInUse) {
				// Only the indexes listed in sel[0..n) are written; other slots keep their earlier
				// contents.
				for (j = 0; j < n; j++) {
					i = sel[j];
					if (vector[i].compareTo(value) > 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (i = 0; i < n; i++) {
					if (vector[i].compareTo(value) > 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			// The input may hold nulls, so each null row is flagged in outputIsNull instead of
			// being compared, and its outputVector entry is left as it was.
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (vector[0].compareTo(value) > 0) {
						outputVector[0] = 1;
					} else {
						outputVector[0] = 0;
					}
				} else {
					outputIsNull[0] = true;
				}
			} else if (batch.selectedInUse) {
				for (j = 0; j < n; j++) {
					i = sel[j];
					if (!isNull[i]) {
						if (vector[i].compareTo(value) > 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					} else {
						outputIsNull[i] = true;
					}
				}
			} else {
				for (i = 0; i < n; i++) {
					if (!isNull[i]) {
						if (vector[i].compareTo(value) > 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					} else {
						outputIsNull[i] = true;
					}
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
		trace.attribute("columnNo", columnNo);
		// String.valueOf renders a null value as the text "null" instead of throwing.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// Only columnNo and outputColumnNo are read back from the node. The value is not restored
		// here.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"))
				.intValue();
		outputColumnNo = Integer.valueOf(
				inputNode.attributeValue("outputColumnNo")).intValue();
	}
}
