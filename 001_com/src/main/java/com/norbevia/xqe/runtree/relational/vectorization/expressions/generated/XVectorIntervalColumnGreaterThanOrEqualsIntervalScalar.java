/*
 * Tests whether each interval in one column is greater than or equal to a fixed interval, writing
 * 1 where compareTo returns zero or more and 0 otherwise into a long column of the same batch.
 * evaluate first copies the input's repeating and no-null flags to the output. It then picks a
 * loop by the null case, the repeating case and whether a selection is in use, so each path makes
 * one comparison per visited row. In the paths that allow nulls, a null input row gets a null
 * output flag and no comparison. capture reads back only the two column numbers, after the base
 * class capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorIntervalColumnGreaterThanOrEqualsIntervalScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;
	/**
	 * Interval each visited row is compared with; it is fixed at construction.
	 */
	private IntervalColumnVector.IntervalStruct value;
	
	public XVectorIntervalColumnGreaterThanOrEqualsIntervalScalar(int inColNum, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		// No rows means no work, and no output flag is changed.
		if (n == 0) {
			return;
		}

		// input, intervals
		int[] selected = batch.selected;
		IntervalColumnVector inputColVector = (IntervalColumnVector)batch.columns[columnNo];
		IntervalColumnVector.IntervalStruct[] vector = inputColVector.vector;
		boolean[] isNull = inputColVector.isNull;

		// output, longs
		LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
		long[] outputVector = outputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;

		// return column vectors, set isRepeating identically to input
		// columns. If everything has nulls, with isRepeating set then only
		// entry 0 is valid.
		outputColumnVector.isRepeating = inputColVector.isRepeating;

		// The output noNulls flag follows the input.
		outputColumnVector.noNulls = inputColVector.noNulls;
		// This branch leaves outputIsNull alone, because the output noNulls flag was set to true
		// just above.
		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				// All must be selected otherwise size would be zero selection
				// shouldn't have changed
				if (vector[0].compareTo(value) >= 0) {
					// Unlike the strict test, equality counts: compareTo returning 0 for vector[0]
					// gives 1, and only a negative result gives 0.
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}

			} else if (batch.selectedInUse) {
				// The loop runs over positions j and writes at selected[j]. For example, selected
				// = {3, 8} with n = 2 fills output rows 3 and 8 only.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (vector[i].compareTo(value) >= 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i < n; i++) {
					if (vector[i].compareTo(value) >= 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {

			// Handle case with nulls. Don't do function calls for NULL check.
			if (inputColVector.isRepeating) {

				// Only entry 0 is examined for a repeating input, since every row of the column
				// shares it.
				if (!isNull[0]) {
					outputIsNull[0] = false;
					if (vector[0].compareTo(value) >= 0) {
						outputVector[0] = 1;
					} else {
						outputVector[0] = 0;
					}
				} else {
					// A null input row gives a null output row.
					outputIsNull[0] = true;
				}

			} else if (batch.selectedInUse) {
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					// A non-null row clears its output null flag before its value is written, so a
					// flag set on that slot by an earlier batch does not survive.
					if (!isNull[i]) {
						outputIsNull[i] = false;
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
				for (int i = 0; i < n; i++) {
					if (!isNull[i]) {
						outputIsNull[i] = false;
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
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The base class reads the element first. Integer.valueOf then throws
		// NumberFormatException when either column attribute is absent or not an integer.
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}
}
