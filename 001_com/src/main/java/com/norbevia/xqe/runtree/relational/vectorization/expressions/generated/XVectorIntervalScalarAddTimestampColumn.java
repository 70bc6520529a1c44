/*
 * Adds one fixed interval to each timestamp in a column and writes the resulting timestamps to
 * another timestamp column. evaluate copies noNulls and isRepeating from input to output and then
 * follows one of three paths. For a repeating input only row 0 is computed. A null-free input is
 * added row by row. Otherwise null rows are skipped and their null flags are copied.
 * TimestampUtil.add does the per-row arithmetic on UnixTimestamp entries.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/*
 * Generated class: Covers scalar ? vector combos. Note that the scalar is an Interval. Vector is Timestamp.
 */


public class XVectorIntervalScalarAddTimestampColumn extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Interval added to every timestamp, supplied once through the constructor.
	 */
	private IntervalColumnVector.IntervalStruct value;
	private int columnNo;
	private int outputColumnNo;
	
	private TimestampUtil tsUtil = new TimestampUtil();
	
	public XVectorIntervalScalarAddTimestampColumn(IntervalColumnVector.IntervalStruct inValue, int inColumnNo, 
			int inOutputColumnNo) {
		value = inValue;
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		
		super.evaluate(context, batch);
		
		final int n = batch.size;
		
		// An empty batch exits early and leaves the output column untouched.
		if (n == 0) { return; }
		
		final TimestampColumnVector inputColumnVector = (TimestampColumnVector) batch.columns[columnNo];
		final TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
		
		final int[] selected     = batch.selected;	
		final TimestampColumnVector.UnixTimestamp[] vector   = inputColumnVector.vector;
		
		// With both flags inherited, a repeating input yields a repeating one-row output, and
		// output nulls mirror input nulls.
		outputColumnVector.noNulls     = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		
		final boolean[] inputIsNull  = inputColumnVector.isNull;
		final boolean[] outputIsNull = outputColumnVector.isNull;
		
		if (inputColumnVector.isRepeating) {
			// Computed even if row 0 is null; the null flag copied afterwards marks whether it is
			// meaningful.
			tsUtil.add(0, value, vector[0], outputColumnVector);
			
			// the following line is NOT optional. The output current value should
			// always reflect whether it is null or not.
			outputIsNull[0] = inputIsNull[0];
		} else if (inputColumnVector.noNulls) {
			// Null flags are not written on this path, since the copied noNulls already says there
			// are none.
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
					// Example: input null flags [true, false, false] add the interval to rows 1
					// and 2, and the output flags become [true, false, false].
					if (!inputIsNull[i]) {
						tsUtil.add(i, value, vector[i], outputColumnVector);
					}
					outputIsNull[i] = inputIsNull[i];
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!inputIsNull[i]) {
						tsUtil.add(i, value, vector[i], outputColumnVector);
					}
					// Every visited row's flag is copied, so no leftover null flag from an earlier
					// batch remains.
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
		// String.valueOf renders a null interval as "null" instead of throwing.
		trace.attribute("value", String.valueOf(value));
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType", dataType.toString());		
	}

}
