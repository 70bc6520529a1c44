/*
 * Sorts its child's rows in vectorized form, with optional removal of duplicates. capture reads
 * the vector context, the sort keys and the input child from a planning element in that fixed
 * order. When executed, the child runs and its tabular schema becomes this node's output schema
 * unchanged. The iterator's first nextBatch drains every child batch into a VectorSortEngine,
 * which is built with a RowComparator over the keys, the local collator and sortMemberByCaption,
 * together with the distinct flag, and then serves sorted batches from that engine. distinct and
 * sortMemberByCaption persist as attributes, and the key list persists as an element.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.resultsets.tabular.RowComparator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.runtree.relational.util.VectorSortEngine;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XVectorSort extends XTabularResultSet {

	private static final long serialVersionUID = 1L;

	private static final String ELEMENT_SORTKEYLIST = "SortKeyList";

	private static final String ELEMENT_SORTKEY = "SortKey";

	private static final String ATTRIBUTE_DISTINCT = "distinct";

	private static final String ATTRIBUTE_ASCENDING = "ascending";

	private static final String ATTRIBUTE_NULLSORDERING = "nullOrdering";

	private static final String ATTRIBUTE_POSITION = "position";

	private static final String ATTRIBUTE_LEVEL_NUMBER = "levelNumber";

	private static final String ATTRIBUTE_SORT_MEMBER_BY_CAPTION = "sortMemberByCaption";

	/**
	 * Passed to the sort engine; capture sets it only when the attribute is exactly "true".
	 */
	private boolean distinct;

	private boolean sortMemberByCaption = true;

	/**
	 * Each key holds a column position, a level number (-1 when absent), an ascending flag and a
	 * null ordering.
	 */
	private OrderBy[] sortKeyList;

	@Override
	protected IValue executeImpl(XDataContext context) {
		return new TabularHybridResultSet(context, new XVectorSortResultSet(context), this.getId());
	}

	public int getType() {
		return XNodeTypeEnum.XVECTORSORT;
	}

	public void setSortKeyList(OrderBy[] list) {
		this.sortKeyList = list;
	}

	public void setSortMemberByCaption(boolean value) {
		this.sortMemberByCaption = value;
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// The distinct attribute is traced only when it is true.
		if (distinct) {
			trace.attribute(ATTRIBUTE_DISTINCT, distinct);
		}
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		vContext.dumpInfo(trace);
		trace.beginElement(ELEMENT_SORTKEYLIST);
		for (int i = 0; i < sortKeyList.length; i++) {
			OrderBy sortKey = sortKeyList[i];
			trace.beginElement(ELEMENT_SORTKEY);
			trace.attribute(ATTRIBUTE_POSITION, sortKey.getPosition());
			trace.attribute(ATTRIBUTE_ASCENDING, sortKey.isAscending());
			trace.attribute(ATTRIBUTE_NULLSORDERING, sortKey.getNullOrdering().toString());
			// A negative level means no level was given, so the level is left out of the trace.
			if (sortKey.getLevelNo() >= 0) {
				trace.attribute(ATTRIBUTE_LEVEL_NUMBER, sortKey.getLevelNo());
			}
			trace.endElement();
		}
		trace.endElement();
	}

	/* 0: vectCtx; 1: sortKeyList; 2: input */
	public void capture(PlanningEnvironment env, Element inputNode) {
		XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
		// Children are accessed by index, so a missing vector context, key list or input raises
		// IndexOutOfBoundsException.
		List<Element> children = inputNode.elements();
		Element child = children.get(0);
		vContext = new XVectorContext();
		vContext.capture(env, child);

		child = children.get(1);
		List<Element> keyList = child.elements();
		sortKeyList = new OrderBy[keyList.size()];
		for (int i = 0; i < keyList.size(); i++) {
			int position = 0;
			boolean isAscending = false;
			int levelNumber = -1;
			child = keyList.get(i);
			// Integer.valueOf throws NumberFormatException when the position attribute is missing
			// or not numeric.
			position = Integer.valueOf(child.attributeValue(ATTRIBUTE_POSITION));
			// Boolean.valueOf yields true only for "true", ignoring case; any other value or a
			// missing attribute means descending.
			isAscending = Boolean.valueOf(child.attributeValue(ATTRIBUTE_ASCENDING));
			String levelNumberString = child.attributeValue(ATTRIBUTE_LEVEL_NUMBER);
			// A missing or empty level keeps the default of -1.
			if (levelNumberString != null && !"".equals(levelNumberString)) { //$NON-NLS-1$
				levelNumber = Integer.parseInt(levelNumberString);
			}
			String nullOrdering = child.attributeValue(ATTRIBUTE_NULLSORDERING);
			sortKeyList[i] = new OrderBy(position, levelNumber, isAscending);
			// A missing attribute leaves the OrderBy's own null ordering; a value matching neither
			// NULLS_FIRST nor NULLS_LAST becomes UNSPECIFIED.
			if (nullOrdering != null) {
				if (nullOrdering.equals(SQLSortKey.NullOrdering.NULLS_FIRST.toString())) {
					sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.NULLS_FIRST);
				} else if (nullOrdering.equals(SQLSortKey.NullOrdering.NULLS_LAST.toString())) {
					sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.NULLS_LAST);
				} else {
					sortKeyList[i].setNullOrdering(SQLSortKey.NullOrdering.UNSPECIFIED);
				}
			}
		}
		child = (Element) inputNode.elements().get(2);
		XNode xChild = (XNode) nodeFactory.createNodeByName(child.getName());
		xChild.capture(env, child);
		addChild(xChild);
		// The comparison is case-sensitive, so a value such as "TRUE" leaves distinct false.
		if ("true".equals(inputNode.attributeValue(ATTRIBUTE_DISTINCT))) {
			distinct = true;
		}
	}

	public boolean isOfCategory(int category) {
		// Reports membership in the SQL data-flow category in addition to the superclass
		// categories.
		if (category == SQLNodeTypeEnum.SQLDATAFLOW) {
			return true;
		}
		return super.isOfCategory(category);
	}

	private final class XVectorSortResultSet extends XResultSetBase implements ITabularResultSet {

		private IHybridResultSet iResultSet;

		XVectorSortResultSet(XDataContext context) {
			super(context, XVectorSort.this.getId());
			XVectorSort.this.contextNo = XVectorSort.this.getContextNo();
			this.iResultSet = (IHybridResultSet) ((IExecutable) getChild(0)).execute(getDataContext());
			// Sorting does not change the columns, so the child's schema is reused unchanged.
			super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
		}

		@Override
		public ITabularIterator getTabularIterator() {
			return new XVectorSortIterator(getDataContext());
		}

		@Override
		public XVectorContext getVectorizationContext() {
			// The vector context comes from the child's result set rather than this node's
			// vContext, which requires the child result to implement IVectorContext.
			return ((IVectorContext) this.iResultSet).getVectorizationContext();
		}

		@Override
		public void releaseImpl() {

			if (iResultSet != null) {
				iResultSet.release();
				iResultSet = null;
			}
			rowsetInfo = null;
		}

		private final class XVectorSortIterator extends XVectorTabularIterator {

			private VectorSortEngine sortEngine;

			private ITabularIterator tabIt;

			private XVectorSortIterator(XDataContext context) {
				super(context, XVectorSort.this.getId(), XVectorSortResultSet.this.rowsetInfo);

				try {
					startTimer();
					// nRows stays 0 until rows have been returned, which is what triggers the
					// one-time load in nextBatch.
					this.nRows = 0;

					RowComparator comparator = new RowComparator(XVectorSortResultSet.this.rowsetInfo, sortKeyList, context.getLocalCollator(), sortMemberByCaption);
					// The engine receives the distinct flag together with the comparator.
					this.sortEngine = new VectorSortEngine(context, XVectorSortResultSet.this.rowsetInfo, XVectorSort.this.vContext, comparator, distinct);
					this.tabIt = (XTabularIterator) XVectorSortResultSet.this.iResultSet.getTabularIterator();

				} catch (RuntimeException e) {
					if (tabIt != null && sortEngine == null) {
						tabIt.release();
					}
					// Frees whatever was created before the failure, then rethrows.
					release();
					throw e;
				} finally {
					stopTimer();
				}
			}

			/**
			 * Reads child batches until one is flagged eod and writes each earlier batch to the
			 * engine; the eod batch itself is not written.
			 */
			private void loadSortEngine() {
				XVectorRowBatch nextBatch = (XVectorRowBatch) tabIt.nextBatch();
				while (!nextBatch.eod) {
					sortEngine.writeBatch(nextBatch);
					nextBatch = (XVectorRowBatch) tabIt.nextBatch();
				}
			}

			public Object nextBatch() {
				if (this.nRows == 0) {
					// No sorted output can be produced until the whole input has been written to
					// the engine.
					loadSortEngine();
				}
				// The check runs after loading, so a cancel during the drain is only seen after it
				// ends.
				if (context.isCanceled()) {
					throw new OperationCanceledException(context.getCancelSource());
				}
				XVectorRowBatch batch = sortEngine.nextBatch();
				// A null batch from the engine is returned as is and not counted.
				if (batch != null) {
					this.nRows += batch.size;
				}
				return batch;
			}

			@Override
			public void release() {
				if (tabIt != null) {
					tabIt.release();
				}
				if (sortEngine != null) {
					try {
						// Engine release errors are logged and the field is cleared, so
						// super.release still runs.
						sortEngine.release();
					} catch (Exception ex) {
						mErrorLogger.log(ex);
					} finally {
						sortEngine = null;
					}
				}
				super.release();
			}
		}
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean vDistinct) {
		distinct = vDistinct;
	}

	protected void persistAttributeProperties(XQEPersistContext ctx) {
		super.persistAttributeProperties(ctx);
		// Both flags are always written, including when they hold their default values.
		ctx.property(ATTRIBUTE_DISTINCT, Boolean.valueOf(distinct));
		ctx.property(ATTRIBUTE_SORT_MEMBER_BY_CAPTION, Boolean.valueOf(sortMemberByCaption));

	}

	protected void persistElementProperties(XQEPersistContext ctx) {
		super.persistElementProperties(ctx);
		ctx.elementProperty(ELEMENT_SORTKEYLIST, sortKeyList);

	}

	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
		Object val;
		String attname = att.getName();
		// Dispatches on the attribute name; any other attribute is restored by the superclass.
		if (attname.equals(ATTRIBUTE_DISTINCT)) {
			val = ctx.attributeValue(att);
			distinct = (Boolean) val;
		} else if (attname.equals(ATTRIBUTE_SORT_MEMBER_BY_CAPTION)) {
			val = ctx.attributeValue(att);
			sortMemberByCaption = (Boolean) val;
		} else {
			super.restoreAttributeProperty(ctx, att, inputNode);
		}
	}

	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
		Object val;
		String pname;
		pname = node.attributeValue("pname");
		// The pname attribute identifies the key list; any other element is restored by the
		// superclass.
		if (pname.equals(ELEMENT_SORTKEYLIST)) {
			val = ctx.elementValue(node);
			sortKeyList = (OrderBy[]) val;
		} else {
			super.restoreElementProperty(ctx, node, inputNode);
		}
	}

}
