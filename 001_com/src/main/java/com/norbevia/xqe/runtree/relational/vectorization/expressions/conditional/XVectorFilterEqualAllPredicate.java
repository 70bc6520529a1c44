package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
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
 * Filter that implements "x = all(subquery)" and, with the not-equal-all flag, "not (x = all(subquery))".
 * The last child is the subquery.
 *
 * The subquery is read once per context (and again when its parameters change):
 * 1. No rows in subquery - every row qualifies for "= all", none for "not = all"
 * 2. One distinct non-null value v - "= all" keeps the rows equal to v, "not = all" the rows not equal to v
 * 3. Two distinct values, or a null - no row is equal to all of them: "= all" keeps no row,
 *    "not = all" keeps every non-null row when the values differ
 */
public class XVectorFilterEqualAllPredicate extends XVectorSubQuery {
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
	private static final String ELEMENT_NOTEQUALALL = "notEqualAll";

	private int columnNo;
	private boolean notEqualAll;

	@Override
	public void open(XDataContext context, IRowsetInfo rowsetInfo) {
		// Each context keeps its own subquery result, so a node used in several contexts never
		// mixes them.
		context.setStateObject(this, new State(context, getParameters()));
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		State state = (State) context.getStateObject(this);

		int n = batch.size;
		// An empty batch returns before the subquery is ever run.
		if (n == 0) {
			return;
		}

		// The subquery is read on the first batch and again whenever the state reports it is no
		// longer valid, under the write lock.
		if (!state.isValid()) {
			lock.writeLock().lock();
			try {
				readSubQuery(context, state);
			} finally {
				lock.writeLock().unlock();
			}
		}

		if (state.isEmptyResult()) {
			// "= all" over no rows is true for every row
			if (notEqualAll) {
				batch.size = 0;
			}
			return;
		}

		ColumnVector inputColumnVector = batch.columns[columnNo];
		if (state.hasDistinctValues() || state.hasNull()) {
			// no x can equal every value
			if (!notEqualAll || (!state.hasDistinctValues() && state.getValue() == null)) {
				// Reached for "= all", and for "not = all" when the subquery returned only nulls,
				// where every comparison is unknown.
				batch.size = 0;
			} else {
				// With distinct values, every non-null row passes "not = all". With one value v
				// plus a null, x = v is unknown, so only rows not equal to v pass.
				keepRows(batch, inputColumnVector, state.hasDistinctValues() ? null : state.getValue(), false);
			}
			return;
		}

		// One non-null value and no null: "= all" keeps the rows equal to it, and "not = all"
		// keeps the rest.
		keepRows(batch, inputColumnVector, state.getValue(), !notEqualAll);
	}

	/**
	 * Keeps the non-null rows that are equal (equal == true) or not equal (equal == false) to the
	 * value; a null value keeps every non-null row.
	 */
	private static void keepRows(XVectorRowBatch batch, ColumnVector v, Object value, boolean equal) {
		int n = batch.size;
		// A repeating vector holds the value of every row at index 0, so the whole batch is kept
		// or dropped.
		if (v.isRepeating) {
			if (v.isNull[0] || (value != null && v.equals(0, value) != equal)) {
				batch.size = 0;
			}
			return;
		}
		int newSize = 0;
		int[] selected = batch.selected;
		// Kept rows are compacted into selected in place. newSize never passes i, so no unread
		// entry is overwritten.
		for (int i = 0; i != n; i++) {
			int row = batch.selectedInUse ? selected[i] : i;
			// A null row never passes, since comparing a null is unknown for both "= all" and "not
			// = all".
			if (!v.noNulls && v.isNull[row]) {
				continue;
			}
			if (value == null || v.equals(row, value) == equal) {
				selected[newSize++] = row;
			}
		}
		// When every row is kept, the batch is left as it was, including selectedInUse.
		if (newSize < batch.size) {
			batch.size = newSize;
			batch.selectedInUse = true;
		}
	}

	private void readSubQuery(XDataContext context, State state) {
		ITabularResultSet resultSet = null;
		ITabularIterator tabIt = null;
		try {
			int nChildren = getNumberChildren();
			// The subquery is the last child and is executed again on each read.
			resultSet = (ITabularResultSet) ((IExecutable) getChild(nChildren - 1)).execute(context);
			tabIt = resultSet.getTabularIterator();

			Object first = null;
			boolean any = false;
			boolean distinct = false;
			boolean hasNull = false;
			XVectorRowBatch inputBatch = (XVectorRowBatch) tabIt.nextBatch();
			// Reading stops at the first value that differs from the first one, because further
			// rows cannot change the outcome.
			while (!inputBatch.eod && !distinct) {
				ColumnVector col = inputBatch.columns[0];
				for (int i = 0; i < inputBatch.size; i++) {
					int row = inputBatch.selectedInUse ? inputBatch.selected[i] : i;
					// A repeating column holds its value at index 0.
					int at = col.isRepeating ? 0 : row;
					boolean isNull = col.isRepeating ? col.isNull[0] : (!col.noNulls && col.isNull[row]);
					if (isNull) {
						hasNull = true;
						any = true;
						continue;
					}
					Object value = col.getObject(at);
					// first stays null until a non-null value is seen. Nulls are recorded only in
					// hasNull.
					if (first == null) {
						first = value;
					} else if (!first.equals(value)) {
						distinct = true;
						break;
					}
					any = true;
				}
				if (!distinct) {
					inputBatch = (XVectorRowBatch) tabIt.nextBatch();
				}
			}
			// Null rows set any, so a subquery of only nulls is not empty. It leaves value null
			// with hasNull set.
			state.setEmptyResult(!any && first == null);
			state.setDistinctValues(distinct);
			state.setHasNull(hasNull);
			state.setValue(first);
		} finally {
			// Both are released on every exit, including when execute or nextBatch throws.
			if (tabIt != null) {
				tabIt.release();
			}
			if (resultSet != null) {
				resultSet.release();
			}
		}
	}

	@Override
	public void close(XDataContext context) {
		context.removeStateObject(this);
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTOREQUALALLPREDICATE;
	}

	public void setInputColumnNo(int inColumnNo) {
		columnNo = inColumnNo;
	}

	public void setNotEqualAll(boolean notEqual) {
		notEqualAll = notEqual;
	}

	public boolean isNotEqualAll() {
		return notEqualAll;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute(ELEMENT_NOTEQUALALL, notEqualAll);
	}

	@Override
	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		ctx.elementProperty(ELEMENT_NOTEQUALALL, Boolean.valueOf(notEqualAll));
	}

	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		if (ELEMENT_NOTEQUALALL.equals(node.attributeValue("pname"))) {
			// Any stored value other than Boolean.TRUE, including none, restores false.
			notEqualAll = Boolean.TRUE.equals(ctx.elementValue(node));
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The input node must carry a numeric contextNo attribute. It is set before the superclass
		// captures the rest.
		setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO).getValue()));
		super.capture(env, inputNode);
	}

	/**
	 * Per-context subquery result: the first value, whether other values differ from it, whether
	 * a null came back and whether no row came back.
	 */
	private class State extends SubQueryState {
		private boolean distinctValues;
		private boolean nullValue;
		private boolean emptyResult;

		State(XDataContext context, List<String> parameters) {
			super(context, parameters);
		}

		void setDistinctValues(boolean b) {
			distinctValues = b;
		}

		boolean hasDistinctValues() {
			return distinctValues;
		}

		void setHasNull(boolean b) {
			nullValue = b;
		}

		boolean hasNull() {
			return nullValue;
		}

		void setEmptyResult(boolean b) {
			emptyResult = b;
		}

		boolean isEmptyResult() {
			return emptyResult;
		}
	}
}
