/*
 * Adds one fixed interval to every interval in a column of a row batch and writes into an interval
 * output column through a TimestampUtil owned by the instance. evaluate mirrors the input's
 * noNulls and isRepeating flags onto the output. It then computes slot 0 alone for a repeating
 * input and each active row for an input with no nulls. Otherwise it computes only the non-null
 * rows and copies null flags row by row.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIntervalColumnAddIntervalScalar extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
	private int columnNo;
	/**
	 * The scalar interval passed to every add call; it is the same object for each row.
	 */
	private IntervalColumnVector.IntervalStruct value;
	private int outputColumnNo;
	
	private TimestampUtil tsUtil = new TimestampUtil();

	public XVectorIntervalColumnAddIntervalScalar(int inColumnNo, IntervalColumnVector.IntervalStruct inValue,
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
		IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
		int[] selected = batch.selected;
		
		IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;

		outputColumnVector.noNulls = inputColumnVector.noNulls;
		// Copying isRepeating means a repeating input yields a repeating output in which only slot
		// 0 is computed.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		
		boolean[] inpIsNull = inputColumnVector.isNull;
		boolean[] outIsNull = outputColumnVector.isNull;
		
		if (inputColumnVector.isRepeating) {
			// Only slot 0 is computed when the input repeats; its null flag is copied from the
			// input's slot 0.
			tsUtil.add(0, vector[0], value, outputColumnVector);
			outIsNull[0] = inpIsNull[0];
		} else if (inputColumnVector.noNulls) {
			if (batch.selectedInUse) {
				// With selectedInUse, loop step j visits row selected[j]; rows outside the
				// selection are neither computed nor flagged.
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
					// A null input row gets no add call. Only its null flag is copied, and its
					// value slot stays as it was.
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
		// value is rendered through String.valueOf, so a null scalar is traced as the text null.
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
		trace.attribute("dataType", dataType.toString());
	}
}
