/*
 * Compares two columns row by row, with a long column on the left and a double column on the
 * right, and writes 1 into a long output column where left < right, else 0. Each long is widened
 * to double before the test, so 3 against 3.5 gives 1 and 4 against 3.5 gives 0. evaluate first
 * sets the output's repeating flag and passes the null flags to NullUtil.propagateNulls. It then
 * runs one of eight loops, chosen by which inputs repeat and whether a selection vector is active.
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
 * Vectorized instruction to check for column1 < column2
 *
 */
public class XVectorLongColumnLessThanDoubleColumn extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;

	public XVectorLongColumnLessThanDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		this.colNum1 = inColNum1;
		this.colNum2 = inColNum2;
		this.outputColumnNo = inOutputColumnNo;
	}

	public XVectorLongColumnLessThanDoubleColumn() {
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

		super.evaluate(context, batch);
		
		int n = batch.size;
		long[] vector1;
		double[] vector2;
		long[] outputVector;
		
		// n must be positive past this point, because the loops below stop on j != n.
		if (n == 0) {
			//Nothing to do
			return;
		}
		
		int[] selected = batch.selected;

		LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[this.colNum1];
		DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[this.colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[this.outputColumnNo];
		
		// The raw arrays are read once, so the loops index plain arrays.
		vector1 = inputColumnVector1.vector;
		vector2 = inputColumnVector2.vector;
		outputVector = outputColumnVector.vector;

		// output repeats if both inputs repeat or either input is a repeating null
		outputColumnVector.isRepeating = (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) 
				|| ( inputColumnVector1.isRepeating && !(inputColumnVector1.noNulls) && inputColumnVector1.isNull[0]) 
				|| ( inputColumnVector2.isRepeating && !(inputColumnVector2.noNulls) && inputColumnVector2.isNull[0]); 

		// handle nulls propagation
		NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, outputColumnVector, selected, n, batch.selectedInUse);
		
		/* Disregard nulls for processing. In other words,
		 * the comparison is performed even if one or
		 * more inputs are null. This is to improve speed by avoiding
		 * conditional checks in the inner loop.
		 */
		
		if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
			// When both inputs repeat, only slot 0 is computed; for example, 2 against 2.5 gives 1
			// there.
			if (vector1[0] < vector2[0]) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector1.isRepeating) {
			if (batch.selectedInUse) {
				// The left value at index 0 is compared with every live right row; 2 against right
				// values 1.5 and 2.5 gives 0 and 1.
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					if (vector1[0] < vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (vector1[0] < vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else if (inputColumnVector2.isRepeating) {
			if (batch.selectedInUse) {
				int newSize = 0;
				for (int j = 0; j != n; j++) {
					// Each live left row is compared with the right column's single value at index
					// 0.
					int i = selected[j];
					if (vector1[i] < vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i != n; i++) {
					if (vector1[i] < vector2[0]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else {
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					// Rows are paired by the same index i, so left row 7 is compared only with
					// right row 7.
					int i = selected[j];
					if (vector1[i] < vector2[i]) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for(int i = 0; i != n; i++) {
					if (vector1[i] < vector2[i]) {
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
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Uses the leftColumnNo and rightColumnNo names that capture reads back.
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The three column numbers are parsed before super.capture runs, and a missing or
		// non-numeric attribute throws NumberFormatException.
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env,inputNode);
	}
}
