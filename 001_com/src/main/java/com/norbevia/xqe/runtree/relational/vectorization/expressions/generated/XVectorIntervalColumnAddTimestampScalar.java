/*
 * Adds each interval in one batch column to a fixed timestamp and stores the results in a
 * timestamp output column, using a TimestampUtil owned by the instance. evaluate first copies the
 * input's noNulls and isRepeating flags onto the output. It then computes only slot 0 when the
 * input repeats and all active rows when it has no nulls. Otherwise it computes just the non-null
 * rows and copies each row's null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIntervalColumnAddTimestampScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * The timestamp scalar shared by every add call in evaluate.
	 */
	private TimestampColumnVector.UnixTimestamp value;
	private int outputColumnNo;
	
	private TimestampUtil tsUtil = new TimestampUtil();

	public XVectorIntervalColumnAddTimestampScalar(int inColumnNo, TimestampColumnVector.UnixTimestamp inValue,
			int inOutputColumnNo) {
		columnNo = inColumnNo;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
		
	}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {

		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}

		IntervalColumnVector inputColumnVector = (IntervalColumnVector) batch.columns[columnNo];
		TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
		int[] selected = batch.selected;

		IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;
		
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;

		boolean[] inpIsNull = inputColumnVector.isNull;
		boolean[] outIsNull = outputColumnVector.isNull;

		// For a repeating input only slot 0 is computed and flagged, and the output was already
		// marked repeating above.
		if (inputColumnVector.isRepeating) {
			tsUtil.add(0, vector[0], value, outputColumnVector);
			outIsNull[0] = inpIsNull[0];
		} else if (inputColumnVector.noNulls) {
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					tsUtil.add(i, vector[i], value, outputColumnVector);
				}
			} else {
				for (int i = 0; i != n; i++) {
					tsUtil.add(i, vector[i], value, outputColumnVector);
				}
			}
		} else {
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					// Null rows skip add, so their value slot is left untouched and the copied
					// flag alone marks them null. In the null-free branch no flag is written.
					if (!inpIsNull[i]) {
						tsUtil.add(i, vector[i], value, outputColumnVector);
					}
					outIsNull[i] = inpIsNull[i];
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!inpIsNull[i]) {
						tsUtil.add(i, vector[i], value, outputColumnVector);
					}
					outIsNull[i] = inpIsNull[i];
				}
			}
		}
	}

	@Override
	public int getColumnNo() {
		// Returns the output column index, not the interval input column.
		return outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType", dataType.toString());
	}
}
