package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

/**
 * OR of two filter children. Each child narrows the same incoming selection on its own; a row is
 * kept when either kept it, in the incoming row order.
 */
public class XVectorFilterLogicalOr extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		int n = batch.size;
		if (n == 0) {
			return;
		}
		// The incoming selection, as row positions.
		int[] initial = new int[n];
		for (int j = 0; j != n; j++) {
			initial[j] = batch.selectedInUse ? batch.selected[j] : j;
		}
		// initial is saved because each child overwrites batch.selected, size and selectedInUse.
		boolean initialSelectedInUse = batch.selectedInUse;
		// Indexed by row position, not selection slot. It isn't cleared between children, so it
		// collects the union.
		boolean[] kept = new boolean[batch.selected.length];

		for (int c = 0; c < 2; c++) {
			// Each child starts from the incoming selection.
			System.arraycopy(initial, 0, batch.selected, 0, n);
			batch.selectedInUse = initialSelectedInUse;
			batch.size = n;
			((XVectorExpression) getChild(c)).evaluate(context, batch);
			for (int j = 0; j != batch.size; j++) {
				kept[batch.selectedInUse ? batch.selected[j] : j] = true;
			}
		}

		int newSize = 0;
		// Walking initial keeps the incoming order and lists a row once even when both children
		// kept it. Example: incoming {2,5,7}, first child {5}, second {2,5} give {2,5}.
		for (int j = 0; j != n; j++) {
			if (kept[initial[j]]) {
				batch.selected[newSize++] = initial[j];
			}
		}
		batch.size = newSize;
		// A selection already in use stays in use even if every row was kept.
		batch.selectedInUse = initialSelectedInUse || newSize < n;
	}
}
