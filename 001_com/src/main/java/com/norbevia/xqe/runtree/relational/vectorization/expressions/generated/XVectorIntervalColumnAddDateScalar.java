/*
 * Adds a fixed long scalar to each interval in one column of a row batch and writes the results
 * into a long output column through a TimestampUtil held by the instance. evaluate first copies
 * the input's noNulls and isRepeating flags to the output. It then computes only slot 0 for a
 * repeating input and every active row for an input with no nulls. Otherwise it computes only the
 * non-null rows and copies each row's null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIntervalColumnAddDateScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;
	
	/**
	 * One helper per expression instance; every add call in evaluate goes through it.
	 */
	private TimestampUtil tsUtil = new TimestampUtil();

	public XVectorIntervalColumnAddDateScalar(int inColumnNo, long inValue, int inOutputColumnNo) {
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
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		int[] selected = batch.selected;

		IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;
		
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		// The output takes the input's flags first, so a repeating input leaves a repeating output
		// whose slot 0 is the only one written below.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;

		boolean[] inpIsNull = inputColumnVector.isNull;
		boolean[] outIsNull = outputColumnVector.isNull;

		if (inputColumnVector.isRepeating) {
			// For a repeating input only row 0 is computed, and its null flag is copied from
			// the input.
			tsUtil.add(0, vector[0], value, outputColumnVector);
			outIsNull[0] = inpIsNull[0];
		} else if (inputColumnVector.noNulls) {
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					// Each call gets the row index i together with the input struct at i. With n 2
					// and selected {2, 5}, only indices 2 and 5 are passed.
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
					// Null input rows skip add entirely, so their output value slot keeps its
					// earlier content while the copied flag marks it null.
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
