/*
 * Adds one fixed interval to every date value in a long column and writes the resulting dates to
 * another long column through TimestampUtil.add. evaluate copies the input's noNulls and
 * isRepeating flags to the output. It then picks a path: a repeating input computes row 0 only,
 * and a null-free input adds for every visited row. Otherwise null rows are skipped while their
 * null flags are copied across.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/*
 * Generated class: Covers scalar ? vector combos. Note that the scalar is an Interval. Vector is Date.
 */
public class XVectorIntervalScalarAddDateColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Interval operand applied to every row, fixed by the constructor.
	 */
	private IntervalColumnVector.IntervalStruct value;
	private int columnNo;
	private int outputColumnNo;
	
	private TimestampUtil tsUtil = new TimestampUtil();
	
	public XVectorIntervalScalarAddDateColumn(IntervalColumnVector.IntervalStruct inValue, int inColumnNo, int inOutputColumnNo) {
		value = inValue;
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		
		super.evaluate(context, batch);
		
		final int n = batch.size;
		
		// An empty batch returns at once and leaves the output column unchanged.
		if (n == 0) { return; }
		
		final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		
		final int[] selected     = batch.selected;	
		final long[] vector   = inputColumnVector.vector;
		
		// The output inherits both flags, so a repeating input gives a one-row repeating output,
		// and nulls appear only where the input has them.
		outputColumnVector.noNulls     = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		
		final boolean[] inputIsNull  = inputColumnVector.isNull;
		final boolean[] outputIsNull = outputColumnVector.isNull;
		
		if (inputColumnVector.isRepeating) {
			// Row 0 is computed even when it is null; the copied null flag below decides whether
			// that value counts.
			tsUtil.add(0, value, vector[0], outputColumnVector);
			
			// the following line is NOT optional. The output current value should
			// always reflect whether it is null or not.
			outputIsNull[0] = inputIsNull[0];
		} else if (inputColumnVector.noNulls) {
			// No isNull entries are written on this path, because noNulls was already copied as
			// true.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					tsUtil.add(i, value, vector[i], outputColumnVector);
				}			
			} else {
				for (int i = 0; i != n; i++) {
					tsUtil.add(i, value, vector[i], outputColumnVector);
				}
			}
		} else {   // nulls present in input
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					// Example: input null flags [false, true] add the interval to row 0 only and
					// leave output flags [false, true].
					if (!inputIsNull[i]) {
						tsUtil.add(i, value, vector[i], outputColumnVector);
					}
					// The flag is copied for every visited row, null or not, so stale flags from
					// an earlier batch cannot survive.
					outputIsNull[i] = inputIsNull[i];
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!inputIsNull[i]) {
						tsUtil.add(i, value, vector[i], outputColumnVector);
					}
					outputIsNull[i] = inputIsNull[i];
				}
			}

		}
	}
	
	@Override
	public int getColumnNo() { return outputColumnNo; }

	@Override
	public void dumpExtraInfo(
			XQETrace trace,
			boolean includeRuntimeSpecifics) {		
		// String.valueOf prints a null interval as "null" rather than throwing.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType", dataType.toString());		
	}

}
