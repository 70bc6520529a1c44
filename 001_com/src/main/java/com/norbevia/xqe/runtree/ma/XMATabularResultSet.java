/*
 * Presents a list of members as a forward-only, one-column tabular result set. The constructor
 * builds a single inner iterator over the list, and getTabularIterator hands out that same
 * iterator on every call, so all callers share one read position. Each row holds a copy of the
 * member at the current index. Column metadata is built on first request from the row at the
 * current index and cached under a read-write lock.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.tabular.DimensionColumnInfo;
import com.norbevia.xqe.resultsets.tabular.MeasureColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XMATabularResultSet extends XResultSetBase implements
		ITabularResultSet {

	/**
	 * The constructor replaces this with the caller's list, and the iterator keeps the same
	 * reference, so the iterator's release clears the caller's list.
	 */
	List<IMember> members = new ArrayList<IMember>();
	XSAPBWIterator iter = null;

	public XMATabularResultSet(XDataContext theContext,
			List<IMember> theMembers, Integer nodeId) {
		super(theContext, nodeId);
		this.members = theMembers;

		// Built once here; later calls to getTabularIterator return this instance rather than a
		// fresh one.
		iter = new XSAPBWIterator(getDataContext(), members);
	}

	public IScrollableIterator getScrollableTabularIterator() {
		// Only forward iteration is offered; scrollable access always throws.
		throw new UnsupportedOperationException();
	}

	public ITabularIterator getTabularIterator() {
		return iter;
	}

	@Override
	public void releaseImpl() {
	}

	private final class XSAPBWIterator extends XTabularIterator {
		private static final long serialVersionUID = 1L;
		private int nRows;
		private int index;
		List<IMember> members;
		private RowsetInfo rowSetInfo = null;
		private ReadWriteLock rowSetInfoLock = new ReentrantReadWriteLock();

		private XSAPBWIterator(XDataContext context, List<IMember> theMembers) {
			super(context, context.getNodeId());
			this.members = theMembers;
			// The row count is fixed here from the list size at construction time.
			this.nRows = this.members.size();
			this.index = 0;
		}

		// release the member access
		public void release() {
			if (null != this.members) {
				this.members.clear();
				this.members = null;
			}
		}

		@Override
		public IRow nextImpl() {
			// Signals the end with null once every member has been returned; for example, with 3
			// members the calls return rows for indexes 0, 1 and 2, then null.
			if (index >= nRows) {
				return null;
			}
			IRow aRow = constructRow();
			index = index + 1;
			return aRow;
		}

		private IRow constructRow() {
			// Every row has exactly one column; its slot is filled after the row is created, with
			// a copy of the member at the current index.
			int membersOnRow = 1;
			IValue[] values = new IValue[membersOnRow];
			IRow aRow = DataValueFactory.createRowValue(values);
			IValue aValue = this.members.get(index);
			values[membersOnRow - 1] = (IValue) aValue.copy();
			return aRow;
		}

		@Override
		public long getIndex() {
			// Equals the number of rows already returned by nextImpl.
			return this.index;
		}

		/**
		 * The read lock serves the cached info quickly; otherwise the info is built without a lock
		 * and then published under the write lock. An interrupt while waiting becomes a
		 * RequestCanceledException.
		 */
		public IRowsetInfo getTabularRowsetInfo() {
			try {
				rowSetInfoLock.readLock().lockInterruptibly();
				try {
					if (rowSetInfo != null) {
						return rowSetInfo;
					}
				} finally {
					rowSetInfoLock.readLock().unlock();
				}
			} catch (InterruptedException ie) {
				throw new RequestCanceledException();
			}

			RowsetInfo aRowSet = new RowsetInfo();
			IRow aRow = null;
			IIterator memberIterator = XMATabularResultSet.this.iter;

			// Building the info reads the current member without advancing the shared iterator.
			aRow = (index < nRows) ? constructRow() : null;

			// Column info comes from the row at the current position without advancing it; once
			// the iterator is exhausted, the cached info has no columns.
			if (aRow != null) {
				IValue[] values = aRow.getColumns();
				for (int i = 0; i < values.length; i++) {
					ContextBase contextItem = (ContextBase) values[i];

					// A member column is described by its dimension; any other column is taken to
					// be a ContextValue and described as a measure with the context type of its
					// value.
					if (contextItem.contextIsAMember()) {
						IMember aMember = (IMember) contextItem;
						aRowSet.addColumnInfo(new DimensionColumnInfo(aMember
								.getDimension()));
					} else {
						ContextValue aValue = (ContextValue) contextItem;

						IDataType contextValueType = DataTypeFactory
								.getContextValueType(aValue.getValue()
										.getDataType());

						aRowSet.addColumnInfo(new MeasureColumnInfo(aValue
								.getContextMember(), contextValueType));
					}
				}
			}
			try {
				rowSetInfoLock.writeLock().lockInterruptibly();
				try {
					// Another thread may have published its info first; that copy is kept and this
					// one is discarded, so every caller sees the same instance.
					if (rowSetInfo != null) {
						return rowSetInfo;
					}
					rowSetInfo = aRowSet;
					return rowSetInfo;
				} finally {
					rowSetInfoLock.writeLock().unlock();
				}
			} catch (InterruptedException ie) {
				throw new RequestCanceledException();
			}
		}
	}

}
