/*
 * Maps each selected row of a string column to a long through a simple CASE. A linear scan finds
 * the first constant equal to the row's value and takes the result at the same index, falling back
 * to the ELSE value or to null. A repeating input is evaluated at slot 0 only and makes the output
 * repeating.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

/**
 * Simple CASE of a string column against constant WHEN values with constant long results: the
 * result of the first WHEN value equal to the row's value, else the ELSE value (null without an
 * ELSE). A null operand matches no WHEN value.
 */
public class XVectorSimpleCase extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private int columnNo;
	/**
	 * WHEN values, compared with equals and so case-sensitively; if one appears twice, the earlier
	 * entry wins.
	 */
	private String[] compareValues;
	/**
	 * Parallel to compareValues: entry k is used when compareValues[k] matches, so this array
	 * needs at least as many entries.
	 */
	private long[] resultValues;
	/**
	 * Boxed so that null can stand for a missing ELSE, which turns every unmatched row into a null
	 * result.
	 */
	private Long elseValue;
	private int outputColumnNo;

	public XVectorSimpleCase(int inColumnNo, String[] inCompareValues, long[] inResultValues,
			Long inElseValue, int inOutputColumnNo) {
		columnNo = inColumnNo;
		compareValues = inCompareValues;
		resultValues = inResultValues;
		elseValue = inElseValue;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		StringColumnVector input = (StringColumnVector) batch.columns[columnNo];
		LongColumnVector output = (LongColumnVector) batch.columns[outputColumnNo];
		output.isRepeating = input.isRepeating;
		output.noNulls = true;
		int rows = input.isRepeating ? 1 : n;
		for (int j = 0; j != rows; j++) {
			int i = (batch.selectedInUse && !input.isRepeating) ? batch.selected[j] : j;
			// A row flagged null is read as null whatever its array slot holds, and a null slot is
			// treated the same way.
			String value = (!input.noNulls && input.isNull[i]) ? null : input.vector[i];
			int k = 0;
			// The scan stops at the first equal value or at the end. A null value skips the scan
			// and leaves k at 0, which the value != null test below guards against.
			while (value != null && k < compareValues.length && !value.equals(compareValues[k])) {
				k++;
			}
			// Example: compareValues {"A", "B"}, resultValues {10, 20}, elseValue 0. "B" gives k 1
			// and 20, "C" gives k 2 and the ELSE value 0, and a null row also gets 0.
			if (value != null && k < compareValues.length) {
				output.isNull[i] = false;
				output.vector[i] = resultValues[k];
			} else if (elseValue != null) {
				output.isNull[i] = false;
				output.vector[i] = elseValue;
			} else {
				output.isNull[i] = true;
				output.noNulls = false;
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
		trace.attribute("compareValues", Arrays.toString(compareValues));
		trace.attribute("resultValues", Arrays.toString(resultValues));
		trace.attribute("elseValue", String.valueOf(elseValue));
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
