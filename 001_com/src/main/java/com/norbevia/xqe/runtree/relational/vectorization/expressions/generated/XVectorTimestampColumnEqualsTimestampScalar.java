/*
 * Compares each row of one timestamp column with a fixed timestamp value, writing 1 for equal and
 * 0 otherwise into a long output column. Unlike the two-column comparison, a null input row stays
 * null in the output. The output's noNulls and isRepeating flags are copied from the input, and
 * isNull is set for null rows. evaluate branches on nulls, repetition and the selection vector for
 * each combination.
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

public class XVectorTimestampColumnEqualsTimestampScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	private int outputColumnNo;
	/**
	 * The constant that every row is compared against through UnixTimestamp.compareTo.
	 */
	private TimestampColumnVector.UnixTimestamp value;

	public XVectorTimestampColumnEqualsTimestampScalar(int inColNum, TimestampColumnVector.UnixTimestamp inValue, int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);

		final int n = batch.size;
		// An empty batch returns before the output flags are copied, so they keep their previous
		// values.
		if (n == 0) {
			//nothing to do
			return;
		}

		final int[] selected = batch.selected;
		final TimestampColumnVector inputColVector = (TimestampColumnVector) batch.columns[columnNo];
		final TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
		final boolean[] isNull = inputColVector.isNull;
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		final long[] outputVector = outputColumnVector.vector;
		final boolean[] outputIsNull = outputColumnVector.isNull;
		// Copying isRepeating means a repeating input fills only slot 0. For example, a repeating
		// input equal to value gives outputVector[0]=1, which stands for every row.
		outputColumnVector.isRepeating = inputColVector.isRepeating;
		outputColumnVector.noNulls = inputColVector.noNulls;

		if (inputColVector.noNulls) {
			if (inputColVector.isRepeating) {
				if (vector[0].compareTo(value) == 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			} else if (batch.selectedInUse) {
				// Only the selected positions are written; rows outside the selection keep their
				// earlier contents.
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (vector[i].compareTo(value) == 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i < n; i++) {
					if (vector[i].compareTo(value) == 0) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			// This branch sets outputIsNull for null rows but never clears outputIsNull for non-null
			// rows, so it relies on the output's flags being clear already.
			if (inputColVector.isRepeating) {
				if (!isNull[0]) {
					if (vector[0].compareTo(value) == 0) {
						outputVector[0] = 1;
					} else {
						outputVector[0] = 0;
					}
				} else {
					// A repeating null input marks only slot 0 null; with isRepeating copied from
					// the input, that slot stands for every row.
					outputIsNull[0] = true;
				}
			} else {
				if (batch.selectedInUse) {
					for (int j = 0; j < n; j++) {
						int i = selected[j];
						if (!isNull[i]) {
							if (vector[i].compareTo(value) == 0) {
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
							if (vector[i].compareTo(value) == 0) {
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
	}

	@Override
	public int getColumnNo() {
		// Returns the output column index that holds the 0/1 or null results.
		return this.outputColumnNo;
	}

	/**
	 * Add information about instance to trace
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		// String.valueOf renders a null value as the text null instead of throwing.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	/**
	 * Restore from a dom tree
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Here the base class restores its state first, and only then are the two column indexes
		// read from the node.
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}
}
