/*
 * Compares a long column with a double column row by row and writes 1 where the long is strictly
 * greater and 0 otherwise into a long output column. evaluate sets the output's repeating flag and
 * leaves the output's null flags to NullUtil.propagateNulls. It then runs one of four comparison
 * paths, chosen by which inputs repeat, each with and without a selection vector. Column indexes
 * come from the constructor or from capture, which reads the attribute names that dumpExtraInfo
 * writes.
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

public class XVectorLongColumnGreaterThanDoubleColumn extends XVectorExpression {

	private static final long serialVersionUID = 1L;
	/**
	 * The left index must hold a LongColumnVector and the right index, colNum2, a
	 * DoubleColumnVector, or the casts in evaluate throw ClassCastException.
	 */
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;
	
	
	public XVectorLongColumnGreaterThanDoubleColumn (int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}
	
	public XVectorLongColumnGreaterThanDoubleColumn() {
		
	}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;

		// An empty batch writes nothing, not even flags.
		if (n == 0) {
			return;
		}

		int[] sel = batch.selected;
		LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
		DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		long[] vector1 = inputColumnVector1.vector;
		double[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;
	
		// The output repeats when both inputs repeat, or when one input repeats with a null in
		// slot 0, since every row of that input is then null.
		outputColumnVector.isRepeating = (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
				|| (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls
						&& inputColumnVector1.isNull[0])
				|| (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls
						&& inputColumnVector2.isNull[0]);

		// Runs before the values are written; the loops below never check nulls and write a 1 or 0
		// for every processed row.
		NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, sel, n, batch.selectedInUse);
	
		if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
		  
			// Each long is widened to double for the > test; for example, 5 > 4.5 gives 1, 4 > 4.0
			// gives 0, and any comparison with NaN gives 0.
			if (vector1[0] > vector2[0]) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector1.isRepeating) {
			if (batch.selectedInUse) {
				// With a selection vector, only indexes in sel[0..n) are written and other slots
				// keep their old values.
				for(int j = 0; j != n; j++) {
					int i = sel[j];
					if (vector1[0] > vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i != n; i++) {
					if (vector1[0] > vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else if (inputColumnVector2.isRepeating) {
			if (batch.selectedInUse) {
				int newSize = 0;
				for(int j = 0; j != n; j++) {
					int i = sel[j];
					if (vector1[i] > vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i != n; i++) {
					if (vector1[i] > vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			if (batch.selectedInUse) {
				for(int j = 0; j != n; j++) {
					int i = sel[j];
					if (vector1[i] > vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i != n; i++) {
					if (vector1[i] > vector2[i]) {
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
		// Reports the output column, where the result is written.
		return outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
	
	@Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Reads its own attributes before the parent's capture; a missing one makes
        // Integer.valueOf throw NumberFormatException.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }

}
