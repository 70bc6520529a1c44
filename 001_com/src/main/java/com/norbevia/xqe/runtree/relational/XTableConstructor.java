/*
 * Builds a table whose rows are computed on demand by executing this node's children in order, one
 * child per row. The layout comes from a RowsetInfo, set either by capture or by setRowsetInfo,
 * and it must be set before execution or tracing. Execution wraps an inner result set in a
 * TabularHybridResultSet, and each iterator over it walks the children from the first.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

/**
 * Builds a tabular result set whose rows are produced by executing each
 * child node in turn.
 * 
 */
public class XTableConstructor extends XTabularResultSet {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the inner result set, which reads it when constructed.
	 */
	private RowsetInfo cRowsetInfo;

	@Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XTableConstructorResultSet(context), getId());
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XTABLEVALUECONSTRUCTOR;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace) {
		super.dumpExtraInfo(trace);
		// Throws NullPointerException unless capture or setRowsetInfo ran first.
		cRowsetInfo.dumpExtraInfo(trace);
	}

	public void setRowsetInfo(RowsetInfo rowsetInfo) {
		cRowsetInfo = rowsetInfo;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The first child element describes the rowset. An element with no children fails here
		// with IndexOutOfBoundsException.
		List<Element> children = inputNode.elements();

		cRowsetInfo = new RowsetInfo();
		cRowsetInfo.capture(env, children.get(0));
		// Passes 1 so the base capture does not treat the rowset element as a child node.
		super.capture(env, inputNode, 1);
	}

	private final class XTableConstructorResultSet extends XResultSetBase implements ITabularResultSet {

		public XTableConstructorResultSet(XDataContext theContext) {
			super(theContext, cRowsetInfo, XTableConstructor.this.getId());
		}

		public ITabularIterator getTabularIterator() {
			return new XTableConstructorIterator(getDataContext());
		}

		/**
		 * Holds no source result set: the rows are executed from the children on demand.
		 */
		@Override
		public void releaseImpl() {
		}

		private final class XTableConstructorIterator extends XTabularIterator {
			private XTableConstructorIterator(XDataContext context) {
				super(context, XTableConstructor.this.getId());
				// Counts the children already executed and is the index of the next one to run.
				nRows = 0;
			}

			@Override
			public Object nextImpl() {
				// Cancellation is checked before each row, so a long child list can be stopped
				// between rows.
				if (context.isCanceled()) {
					throw new OperationCanceledException();
				}

				if (nRows < XTableConstructor.this.getNumberChildren()) {
					return ((XNode) XTableConstructor.this.getChild(nRows++)).execute(context);
				}

				// Null after the last child signals the end. With three children, the fourth call
				// returns null.
				return null;
			}

			@Override
			public long getIndex() {
				// After the first row is returned, the index is 1.
				return nRows;
			}

			@Override
			public void release() {
				super.release();
			}
		}
	}
}
