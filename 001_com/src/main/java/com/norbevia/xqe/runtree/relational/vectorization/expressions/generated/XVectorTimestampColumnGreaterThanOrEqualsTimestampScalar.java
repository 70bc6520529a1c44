/*
 * Evaluates a vectorized greater-than-or-equal comparison of one timestamp column against a fixed
 * timestamp value and writes 1 or 0 per row into a long output column. The output takes the
 * input's isRepeating and noNulls flags, so a repeating input yields a single result at index 0,
 * and null input rows are flagged null in the output instead of being written as 0. Rows are
 * visited through the batch's selection vector when it is in use, otherwise as 0..n-1. capture
 * reads back only the two column indexes from the plan node.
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

public class XVectorTimestampColumnGreaterThanOrEqualsTimestampScalar
		extends
			XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;
	/**
	 * Comparison operand: each non-null row yields 1 when vector[i].compareTo(value) >= 0.
	 */
	private TimestampColumnVector.UnixTimestamp value;

	public XVectorTimestampColumnGreaterThanOrEqualsTimestampScalar(
			int inColNum, TimestampColumnVector.UnixTimestamp inValue,
			int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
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
		// Copying the flags means a repeating input gives a repeating output, and a null-free
		// input declares the output null-free, so the noNulls branch never needs to write
		// outputIsNull.
		outputColumnVector.isRepeating = inputColVector.isRepeating;
		outputColumnVector.noNulls = inputColVector.noNulls;
		int i, j;
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				// Example: if the repeated input value equals value, compareTo returns 0, so
				// outputVector[0] = 1 and the whole batch reads as 1.
				if (vector[0].compareTo(value) >= 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			} else if (batch.selectedInUse) {
				// Only the selected indexes are written; other slots keep their earlier contents.
				for (j = 0; j < n; j++) {
					i = sel[j];
					if (vector[i].compareTo(value) >= 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (i = 0; i < n; i++) {
					if (vector[i].compareTo(value) >= 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (vector[0].compareTo(value) >= 0) {
						outputVector[0] = 1;
					} else {
						outputVector[0] = 0;
					}
				} else {
					// outputIsNull is only ever set to true here, never cleared, so flags from
					// earlier batches stay.
					outputIsNull[0] = true;
				}
			} else if (batch.selectedInUse) {
				for (j = 0; j < n; j++) {
					i = sel[j];
					// Null rows only get outputIsNull set and keep their old outputVector entry;
					// only non-null rows are compared.
					if (!isNull[i]) {
						if (vector[i].compareTo(value) >= 0) {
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
						if (vector[i].compareTo(value) >= 0) {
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
		// String.valueOf renders a null value as the text "null" instead of throwing.
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The superclass capture runs before the two indexes are read from the node.
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"))
				.intValue();
		outputColumnNo = Integer.valueOf(
				inputNode.attributeValue("outputColumnNo")).intValue();
	}
}
