/*
 * Produces a table whose rows are computed by the node's children. Executing it wraps an inner
 * result set in a TabularHybridResultSet, and each iterator over that set executes the next child
 * node to get one row. The column description, cRowsetInfo, is read from the first element during
 * capture, can also be set directly, and is saved and restored as an element property. Each row
 * fetch first checks the data context for cancellation.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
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

public class XTableValueConstructor extends XTabularResultSet {

	private static final long serialVersionUID = 1L;
	private static final String ELEMENT_ROWSETINFO = "cRowsetInfo";

	/**
	 * Describes the output columns and is handed to every inner result set when it is built, so it
	 * must be set before execute runs.
	 */
	private RowsetInfo cRowsetInfo;

	public XTableValueConstructor() {
		super();
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XTableConstructorResultSet(context), getId());
	}

	private final class XTableConstructorResultSet extends XResultSetBase implements ITabularResultSet {
		XTableConstructorResultSet(XDataContext theContext) {
			super(theContext, XTableValueConstructor.this.cRowsetInfo, XTableValueConstructor.this.getId());
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XTableConstructorIterator(getDataContext());
		}

		private final class XTableConstructorIterator extends XTabularIterator {
			private XTableConstructorIterator(XDataContext context) {
				super(context, XTableValueConstructor.this.getId());
				// nRows doubles as the index of the next child to execute. Starting at 0 with
				// three children, the calls return rows from children 0, 1 and 2, and the fourth
				// call returns null.
				nRows = 0;
			}

			@Override
			public Object nextImpl() {

				if (context.isCanceled()) {
					// Checked on every call, so a cancelled query stops before the next child
					// runs.
					throw new OperationCanceledException(context.getCancelSource());
				}

				// each child node yields one row
				if (nRows < getNumberChildren()) {
					return ((XNode) getChild(nRows++)).execute(context);
				} else {
					return null;
				}
			}

			@Override
			public long getIndex() {
				// Equals the number of rows returned so far, because nRows grows by one for each
				// executed child.
				return nRows;
			}
			
			@Override
			public void release() {
				super.release();
			}
		}

        @Override
        public void releaseImpl() { }
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XTABLEVALUECONSTRUCTOR;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace,includeRuntimeSpecifics);
		// cRowsetInfo must already be set here by capture, setRowsetInfo or restore.
		cRowsetInfo.dumpExtraInfo(trace);
	}

	public void setRowsetInfo(RowsetInfo rowsetInfo) {
		cRowsetInfo = rowsetInfo;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {

		List<Element> children = inputNode.elements();
		cRowsetInfo = new RowsetInfo();
		// The first child element holds the rowset description, not a row, so capture requires at
		// least one child element.
		cRowsetInfo.capture(env, children.get(0));

		// The 1 corresponds to the rowset-info element already consumed above.
		super.capture(env, inputNode,1);
	}

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
		// A node without rowset info writes no property, and restore then leaves cRowsetInfo
		// unset.
		if(cRowsetInfo != null){
			ctx.elementProperty(ELEMENT_ROWSETINFO, cRowsetInfo);
		}
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        final String pname = node.attributeValue("pname");
        // Only the rowset-info property is handled here; every other property goes to the base
        // class.
        if(pname.equals(ELEMENT_ROWSETINFO)){
            final Object val = ctx.elementValue(node);
            cRowsetInfo = (RowsetInfo) val;
        }else{
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}
