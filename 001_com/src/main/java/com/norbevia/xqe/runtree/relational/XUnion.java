/*
 * Concatenates the rows of several child inputs in child order without comparing them, so
 * duplicates all pass through. The children's result sets are supplied by XSetOperator.ResultSet.
 * The iterator drains one child's iterator, releases it, and opens the next. Each row is copied
 * into one RowValue that is reused for every call.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

public class XUnion extends XSetOperator {

	private static final long serialVersionUID = 1L;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    @Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XUnionResultSet(context), getId());
	}

    private final class XUnionResultSet extends XSetOperator.ResultSet implements ITabularResultSet {

		XUnionResultSet(XDataContext theContext) {
			super(theContext);
		}

		@Override
		public IScrollableIterator getScrollableTabularIterator() {
			// Only forward iteration is offered.
			throw new UnsupportedOperationException();
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XUnionIterator(getDataContext());
		}

    	private final class XUnionIterator extends XTabularIterator {

			private ITabularResultSet[] children;

			private XTabularIterator tabIt;
			private RowValue row;

			private int current;

			private XUnionIterator(XDataContext context) {
				super(context, XUnion.this.getId());

				try {
					startTimer();

					children = iResultSets;

					tabIt = (XTabularIterator)iResultSets[0].getTabularIterator();
					// The same RowValue is returned on every call, so a caller must read or copy
					// it before asking for the next row.
					row = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
				} catch (RuntimeException e) {
					release();
					throw e;
				} finally {
					stopTimer();
				}
			}

			@Override
            public Object nextImpl() {
				IRow inputRow = null;
				// Example with two inputs A and B, holding two rows and one row: calls return A1,
				// then A2. A's null then moves current to 1 and opens B, which returns B1. B's
				// null makes current 2, equal to the child count, so null is returned.
				while(tabIt!=null){
					inputRow = (IRow) tabIt.next();
					if(inputRow == null){
						//jump to next tabIt
						current++;
						if(current<getNumberChildren()){
							if(tabIt!=null){
								tabIt.release();
							}
							// The next child's iterator is opened only after the previous one has
							// been released.
							tabIt = (XTabularIterator)children[current].getTabularIterator();
						}else{
							return null;
						}
					}else{
						row.copyFrom(inputRow);
						nRows++;
						break;
					}
				}

				return row;
			}


			@Override
			public long getIndex() {
				return nRows;
			}

			@Override
			public void release(){
				if(tabIt != null){
					try {
						tabIt.release();
					}  catch(Exception ex) {
						mErrorLogger.log(ex);
					}finally{
						tabIt=null;
					}
				}

				super.release();
			}
		}

	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XUNION;
	}

}
