/*
 * Tests whether each row of a double column equals the same row of a long column, writing 1 or 0
 * into a long output column. evaluate fetches the three vectors by index and sets the output's
 * isRepeating flag. It leaves null marking to NullUtil.propagateNulls, then runs one of four loop
 * shapes chosen by which inputs repeat, each in a selected and a dense form. The indexes come from
 * the constructor or from capture, matching the attributes dumpExtraInfo emits.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Comparison expression between two columns, writing 1 or 0 into the output
 * column.
 */
public class XVectorDoubleColumnEqualsLongColumn extends XVectorExpression {
	private static final long		serialVersionUID	= 1L;

	/**
	 * Left operand index; the slot must hold a DoubleColumnVector.
	 */
	private int						colNum1;
	/**
	 * Right operand index; the slot must hold a LongColumnVector, so swapping the operands breaks
	 * the casts in evaluate.
	 */
	private int						colNum2;
	private int						outputColumnNo;

	public XVectorDoubleColumnEqualsLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

	/**
	 * All indexes stay 0 until capture assigns them.
	 */
	public XVectorDoubleColumnEqualsLongColumn() {
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);

		int n = batch.size;

		// A zero-size batch returns early without changing the output column.
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;
		DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[colNum1];
		LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		double[] vector1 = inputColumnVector1.vector;
		long[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;

		// handle the case where one or both are repeating
		outputColumnVector.isRepeating = inputColumnVector1.isRepeating && inputColumnVector2.isRepeating
				|| inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0]
				|| inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0];

		// Carefully handle NULLs...
		NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n,
				batch.selectedInUse);

		// Each long is widened to double before ==, so 3L matches 3.0, but longs beyond 2^53
		// compare by their nearest double value. With both inputs repeating, only index 0 is
		// computed.
		if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
			if (vector1[0] == vector2[0]) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector1.isRepeating) {
			// Only the n row indexes listed in selected are written; other rows of outputVector
			// are left as they were.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					if (vector1[0] == vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				// Dense case: rows 0..n-1, with the repeating double at index 0 compared against
				// each long.
				for (int i = 0; i != n; i++) {
					if (vector1[0] == vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else if (inputColumnVector2.isRepeating) {
			// The right column repeats, so vector2[0] is the single long every left row is
			// compared with.
			if (batch.selectedInUse) {
				int newSize = 0;
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					if (vector1[i] == vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (vector1[i] == vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			// General case, row by row. isNull is not consulted in any loop, so null rows also
			// receive 0 or 1.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					if (vector1[i] == vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (vector1[i] == vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	/**
	 * Attribute names match those capture reads, so the traced element can be captured again.
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	/**
	 * Missing or non-integer attributes make Integer.valueOf throw NumberFormatException. The
	 * fields are assigned before super.capture.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
