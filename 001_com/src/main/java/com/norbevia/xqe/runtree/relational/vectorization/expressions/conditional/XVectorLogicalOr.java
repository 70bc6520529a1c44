/*
 * Computes the SQL OR of two 1/0 long columns for each selected row into a third long column. A
 * repeating operand is read from its slot 0. The output repeats only when both operands do, and
 * then only slot 0 is computed. The output's noNulls starts true and is cleared by any null
 * result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * OR of two boolean (1/0) long columns as a value, with SQL's three-valued logic: 1 on either
 * side gives 1, otherwise a null on either side gives null.
 */
public class XVectorLogicalOr extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private int leftColumnNo;
	private int rightColumnNo;
	private int outputColumnNo;

	public XVectorLogicalOr(int inLeftColumnNo, int inRightColumnNo, int inOutputColumnNo) {
		leftColumnNo = inLeftColumnNo;
		rightColumnNo = inRightColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		LongColumnVector left = (LongColumnVector) batch.columns[leftColumnNo];
		LongColumnVector right = (LongColumnVector) batch.columns[rightColumnNo];
		LongColumnVector output = (LongColumnVector) batch.columns[outputColumnNo];
		boolean repeating = left.isRepeating && right.isRepeating;
		output.isRepeating = repeating;
		// Reset here and cleared only by a null result below, so the flag reflects this batch
		// alone.
		output.noNulls = true;
		int rows = repeating ? 1 : n;
		for (int j = 0; j != rows; j++) {
			int i = (batch.selectedInUse && !repeating) ? batch.selected[j] : j;
			// A repeating side holds its one value in slot 0, so it is read there whatever row i
			// is.
			int l = left.isRepeating ? 0 : i;
			int r = right.isRepeating ? 0 : i;
			boolean leftNull = !left.noNulls && left.isNull[l];
			boolean rightNull = !right.noNulls && right.isNull[r];
			// A known 1 on either side wins over a null on the other: 1 OR null gives 1, 0 OR null
			// gives null, 0 OR 0 gives 0.
			if ((!leftNull && left.vector[l] == 1) || (!rightNull && right.vector[r] == 1)) {
				output.isNull[i] = false;
				output.vector[i] = 1;
			} else if (leftNull || rightNull) {
				// Only the null flag is set; the value slot keeps whatever it held, so readers
				// must go by isNull.
				output.isNull[i] = true;
				output.noNulls = false;
			} else {
				output.isNull[i] = false;
				output.vector[i] = 1 - 1;
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_LEFTCOLUMNNO, String.valueOf(leftColumnNo));
		trace.attribute(ATTRIBUTE_RIGHTCOLUMNNO, String.valueOf(rightColumnNo));
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
