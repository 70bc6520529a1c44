/*
 * Narrows a row batch to the rows whose value in one column is non-null by rewriting the batch's
 * selected positions and size in place. A column with no nulls, or with one repeated value, is
 * decided once for the whole batch; otherwise each selected row's null flag is tested.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Filter keeping the rows whose input value is non-null; the batch's selection is narrowed in
 * place.
 */
public class XVectorFilterIsNotNull extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;

	public XVectorFilterIsNotNull() {
	}

	public XVectorFilterIsNotNull(int theInputColumnNo) {
		columnNo = theInputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		ColumnVector inputColumnVector = batch.columns[columnNo];
		boolean[] isNull = inputColumnVector.isNull;

		// With noNulls set nothing is null and the batch stays whole; a repeating column is judged
		// by slot 0 alone.
		if (inputColumnVector.noNulls || inputColumnVector.isRepeating) {
			// One answer for every row: keep the batch or empty it.
			boolean rowIsNull = !inputColumnVector.noNulls && isNull[0];
			if (rowIsNull) {
				batch.size = 0;
			}
			return;
		}
		int[] selected = batch.selected;
		int newSize = 0;
		// Writing back into selected is sound since newSize never passes j: rows 0 to 4 with rows
		// 1 and 3 null leave {0, 2, 4} and size 3.
		for (int j = 0; j != n; j++) {
			int i = batch.selectedInUse ? selected[j] : j;
			if (!isNull[i]) {
				selected[newSize++] = i;
			}
		}
		// When every row survives, an unselected batch stays unselected.
		if (newSize < n) {
			batch.size = newSize;
			batch.selectedInUse = true;
		}
	}

	@Override
	public int getColumnNo() {
		return columnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", String.valueOf(columnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}
}
