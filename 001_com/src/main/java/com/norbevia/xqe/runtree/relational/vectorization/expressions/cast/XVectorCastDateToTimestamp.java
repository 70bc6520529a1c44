/*
 * Copies date values from a long column into a timestamp column, one row at a time through
 * getResult, which sets each output timestamp from the long with a second argument of 0. evaluate
 * chooses a path by whether the input repeats, has no nulls or has nulls, and by whether a
 * selection vector is in use. noNulls is copied from the input before any row is processed.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorCastDateToTimestamp extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	private int outputColumnNo;
	
	public XVectorCastDateToTimestamp(int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);

		int n = batch.size;
		if (n == 0) return;
		int [] selected = batch.selected;
		LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[columnNo];
		TimestampColumnVector outputColumnVector = (TimestampColumnVector)batch.columns[outputColumnNo];
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;
		outputColumnVector.noNulls = inputColumnVector.noNulls;

		// A repeating input is handled at slot 0 only, whatever the selection, and the output is
		// marked repeating.
		if (inputColumnVector.isRepeating) {
			outputIsNull[0] = inputIsNull[0];
			outputColumnVector.isRepeating = true;
			getResult(context, outputColumnVector, inputColumnVector, 0);
		} else if (inputColumnVector.noNulls) {
			// With no nulls the output null flags are not written on this path; getResult only
			// ever sets a flag to true.
			if (batch.selectedInUse) {
				for(int j=0; j != n; j++) {
					int i = selected[j];
					getResult(context, outputColumnVector, inputColumnVector, i);
				}
			} else {
				for(int i = 0; i != n; i++) {
					getResult(context, outputColumnVector, inputColumnVector, i);
				}
			}
			outputColumnVector.isRepeating = false;
		} else /* there are nulls */ {
			if (batch.selectedInUse) {
				for(int j=0; j != n; j++) {
					int i = selected[j];
					getResult(context, outputColumnVector, inputColumnVector, i);
					// Under a selection only the selected rows get their null flag copied.
					outputIsNull[i] = inputIsNull[i];
				}
			} else {
				for(int i = 0; i != n; i++) {
					getResult(context, outputColumnVector, inputColumnVector, i);
				}
				// Without a selection the first n null flags are copied in one step after the
				// values.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
			}
			outputColumnVector.isRepeating = false;
		}
	}

	public int getColumnNo() {
		return outputColumnNo;
	}

	/**
	 * For a null input, sets only the null flag and leaves that timestamp untouched; the callers
	 * copy the null flags themselves.
	 */
	protected void getResult(XDataContext context, TimestampColumnVector outputColumnVector, LongColumnVector inputColumnVector, int i) {
		if (inputColumnVector.isNull[i]) {
			outputColumnVector.isNull[i] = true;
		} else {
			outputColumnVector.vector[i].set(inputColumnVector.vector[i],0);
		}
	}
	
	/**
	 * Writes the data type and both column indices before the superclass's attributes.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType",dataType.toString());
		trace.attribute("columnNo", String.valueOf(columnNo));
		trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

}
