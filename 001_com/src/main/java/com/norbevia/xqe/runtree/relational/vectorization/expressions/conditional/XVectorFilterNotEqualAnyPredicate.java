/*
 * Evaluates x != ANY(subquery) on vectorized batches by reducing the subquery result to its first
 * non-null value plus a flag that says whether a second distinct non-null value exists. open
 * stores a State for this node in the context. evaluate runs the subquery, which is the last child
 * and is read only in its first column, whenever that state is not valid, then filters the batch
 * in place. close removes the state. Rows whose x is null are always dropped.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.SubQueryState;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSubQuery;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

/**
 * Filter that implements "x != any(subquery) predicate".
 * The last child is the subquery.
 * 
 * This can be optimized in two cases
 * 1. No rows in subquery - no rows in result
 * 2. single row in subquery = "not equal" condition
 */
public class XVectorFilterNotEqualAnyPredicate extends XVectorSubQuery {
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_CONTEXTNO = "contextNo";

	private int columnNo;

	@Override
	public void open(XDataContext context, IRowsetInfo rowsetInfo) {
		context.setStateObject(this, new State(context, getParameters()));
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		State state = (State) context.getStateObject(this);

		int n = batch.size;
		if (n == 0) {
			return;
		}

		// The subquery runs under the write lock inherited from the base class, and its outcome is
		// kept in the state of this context.
		if (!state.isValid()) {
			lock.writeLock().lock();
			ITabularResultSet resultSet = null;
			ITabularIterator tabIt = null;
			try {
				try {
					int nChildren = getNumberChildren();

					resultSet = (ITabularResultSet) ((IExecutable) getChild(nChildren - 1))
							.execute(context);
					tabIt = resultSet.getTabularIterator();

					// Batches are read until a second distinct non-null value is seen or the
					// subquery ends.
					XVectorRowBatch inputBatch = (XVectorRowBatch) tabIt
							.nextBatch();
					
					// If the first batch is already at end of data, neither the value nor the flag
					// is set on the state.
					if (!inputBatch.eod) {
						Object value = null;
						boolean tooManyRows = false;
						while (!inputBatch.eod && !tooManyRows) {
							ColumnVector subColumn = inputBatch.columns[0];
							for (int i = 0; i != inputBatch.size; i++) {
								// The row index follows the batch layout: slot 0 for a repeating
								// column, otherwise the selected entry or the position itself.
								int row = subColumn.isRepeating ? 0
										: (inputBatch.selectedInUse ? inputBatch.selected[i] : i);
								// Null subquery values are skipped, so {null, 3} reduces to the
								// single value 3.
								if (!subColumn.noNulls && subColumn.isNull[row]) {
									continue;
								}
								if (value == null) {
									value = subColumn.getObject(row);
								} else if (!subColumn.equals(row, value)) {
									tooManyRows = true;
									break;
								}
							}
							if (!tooManyRows) {
								inputBatch = (XVectorRowBatch) tabIt.nextBatch();
							}
						}
						state.setValue(value);
						state.setTooManyRows(tooManyRows);
					}
				} finally {
					// The iterator and the result set are released even if the scan throws, and
					// before the lock is let go.
					if (tabIt != null) {
						tabIt.release();
					}
					if (resultSet != null) {
						resultSet.release();
					}
				}
			} finally {
				lock.writeLock().unlock();
			}
		}

		ColumnVector inputColumnVector = batch.columns[columnNo];
		// With two or more distinct subquery values, some value differs from any non-null x, so
		// only null rows are dropped.
		if (!state.hasTooManyRows()) {
			// Single distinct value from the subquery: only rows not equal
			// to the value qualify

			Object value = state.getValue();
			// With no non-null subquery value, no row can satisfy x != ANY, so the whole batch is
			// dropped.
			if (value == null) {
				batch.size = 0;
			} else if (inputColumnVector.isRepeating) {
				// A repeating x is decided by slot 0: if it is null or equal to the value, every
				// row is dropped.
				if (inputColumnVector.isNull[0] || inputColumnVector.equals(0, value)) {
					batch.size = 0;
				}
			} else {
				int newSize = 0;
				int[] selected = batch.selected;
				if (inputColumnVector.noNulls) {
					for (int i = 0; i != n; i++) {
						int row = batch.selectedInUse ? selected[i] : i;
						if (!inputColumnVector.equals(row, value)) {
							selected[newSize++] = row;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						int row = batch.selectedInUse ? selected[i] : i;
						if (!inputColumnVector.isNull[row]
								&& !inputColumnVector.equals(row, value)) {
							selected[newSize++] = row;
						}
					}
				}
				if (newSize < batch.size) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		} else if (!inputColumnVector.noNulls) {
			// This is reached only when x may hold nulls; with no nulls and two distinct subquery
			// values the batch is left untouched, so for subquery 3, 5 a row with x = 3 is kept
			// because 3 != 5.
			if (inputColumnVector.isRepeating) {
				if (inputColumnVector.isNull[0]) {
					batch.size = 0;
				}
			} else {
				int newSize = 0;
				int[] selected = batch.selected;
				for (int i = 0; i != n; i++) {
					int row = batch.selectedInUse ? selected[i] : i;
					if (!inputColumnVector.isNull[row]) {
						selected[newSize++] = row;
					}
				}
				if (newSize < batch.size) {
					batch.size = newSize;
					batch.selectedInUse = true;
				}
			}
		}
	}

	@Override
	public void close(XDataContext context) {
		context.removeStateObject(this);
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORNOTEQUALANYPREDICATE;
	}

	public void setInputColumnNo(int inColumnNo) {
		columnNo = inColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO)
				.getValue()));
		super.capture(env, inputNode);
	}
	
	/**
	 * Per-context subquery result: the first value plus whether more than one distinct value came back.
	 */
	private class State extends SubQueryState {
		/**
		 * Set when a second distinct non-null value was seen; evaluate then ignores the stored
		 * value and drops only null rows.
		 */
		private boolean tooManyRows = false;
		
		State(XDataContext context, List<String> parameters) {
			super(context, parameters);
		}
		
		public void setTooManyRows(boolean hasTooManyRows) {
			tooManyRows = hasTooManyRows;
		}

		public boolean hasTooManyRows() {
			return tooManyRows;
		}
	}
}
