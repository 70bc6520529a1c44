/*
 * A run-tree node that executes its first child to get a V5 result set and returns it wrapped
 * twice: first in an XV5DemoResultSet that passes cells and rows through unchanged, then in a
 * V5HybridResultSet keyed by this node's id. Edge/rowset/column spec triples are parsed from
 * V5DemoSpec XML elements in capture and written back out in the same shape by dumpExtraInfo.
 * XV5DemoResultSet does not read the specs; they are only printed and traced. The debug level set
 * through setDebug decides how much the static dump helpers write to XQEDebugLog.out, both while
 * the result set is being built and while rows flow through it.
 */
package com.norbevia.xqe.runtree.v5;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * This class is a node for V5 prototype testing. The node takes the V5
 * resultset specified as its child and builds a customized V5 resultset as its
 * output.
 */
public class XV5Demo extends XNode {
	private static final long serialVersionUID = 0;

	/** Node Type name */
	public static final String NODE_TYPE_NAME = "XV5Demo";
	private static final String V5DEMOSPEC = "V5DemoSpec";
	private static final String EDGENUM = "EdgeNum";
	private static final String ROWSETID = "RowsetId";
	private static final String COLUMNNUM = "ColumnNum";
	private static final String NULL = "NULL";

	/**
	 * Specs are kept in the order addV5DemoSpec is called, which for capture is the document order
	 * of the V5DemoSpec elements.
	 */
	private List<XV5DemoSpec> mV5DemoSpecs;
	/**
	 * Compared with >= everywhere, so the levels are cumulative: level 3 prints the execute specs,
	 * the rowsets of each edge and each processed row.
	 */
	private int mDebugLevel = 0;
	public static final int KXV5DEMO_DEBUG_NONE = 0;
	public static final int KXV5DEMO_DEBUG_EXECUTE = 1;
	public static final int KXV5DEMO_DEBUG_ROWSETS = 2;
	public static final int KXV5DEMO_DEBUG_ROWS = 3;
	public static final int KXV5DEMO_DEBUG_ALLROWS = 4;

	private static final String BLANK = " "; //$NON-NLS-1$
	private static final String COLON = ":"; //$NON-NLS-1$

	/**
	 * Test code for V5Implementation, a V5ResultSet wrapper
	 */
	private class XV5DemoResultSet extends V5ResultSet {
		/**
		 * One entry per edge of the base result set, at the same index as in mEdges.
		 */
		private XV5DemoEdge mV5DemoEdges[];

		/**
		 * Constructor
		 * 
		 * @param context
		 *            Context
		 * @param node
		 *            Node
		 * @param sourceResult
		 *            Source Result
		 */
		public XV5DemoResultSet(XDataContext context, XNode node,
				IV5ResultSet sourceResult) {
			super(context, node, sourceResult);
			// mEdges is read right after super(...), so the superclass constructor must already
			// have filled it; the array is sized to match it.
			mV5DemoEdges = new XV5DemoEdge[mEdges.length];
			for (int iEdge = 0; iEdge < mEdges.length; ++iEdge) {
				// Each XV5DemoEdge may dump rowsets or rows as it is built, so that tracing
				// happens when the result set is constructed, before any caller iterates.
				mV5DemoEdges[iEdge] = new XV5DemoEdge(iEdge);
			}
		}

		@Override
		public ICell processV5Cell(ICell cell) {
			// Cells are passed through unchanged
			return cell;
		}

		@Override
		public RowValue processV5Row(RSAPIEdge edge, long iRow,
				RowValue rowValue) {
			// Return a processed version of the row (we just dump it)
			if (XV5Demo.this.mDebugLevel >= KXV5DEMO_DEBUG_ROWS) {
				// At level 3 or above, a non-null row is printed with both its raw and mapped
				// ordinal, and a null row prints the literal NULL; either way the row is returned
				// unchanged.
				if (rowValue != null) {
					XV5Demo.dumpRow(mThisV5ResultSet, edge, iRow, rowValue);
				} else {
					// Trace rowValue is Null
					XQEDebugLog.out.println(NULL);
				}
			}
			return rowValue;
		}

		// IV5ResultSet methods ==============================================
		
		@Override
		public XIterator getV5EdgeIterator(RSAPIEdge edge) {

			// Wraps the base result set's iterator for the same edge, passing this result set and
			// the node id to the mapped iterator.
			return new V5MappedEdgeIterator(getDataContext(), mThisV5ResultSet,
					edge, getBaseResultSet().getV5EdgeIterator(edge),
					XV5Demo.this.getId());
		}

		@Override
		public IScrollableIterator getScrollableV5EdgeIterator(RSAPIEdge edge) {
			// Same wrapping as getV5EdgeIterator, but over the base result set's scrollable
			// iterator.
			return new V5ScrollableMappedEdgeIterator(getDataContext(),
					mThisV5ResultSet, edge, getBaseResultSet()
							.getScrollableV5EdgeIterator(edge),
					XV5Demo.this.getId());
		}

		@Override
		public XCellIterator getV5CellIterator() {
			// Cell iteration is wrapped in the same way; processV5Cell returns each cell as is.
			return new V5MappedCellIterator(getDataContext(), mThisV5ResultSet,
					getBaseResultSet().getV5CellIterator(), XV5Demo.this.getId());
		}

		@Override
		public XScrollableCellIterator getScrollableV5CellIterator() {
			return new V5ScrollableMappedCellIterator(getDataContext(),
					mThisV5ResultSet, getBaseResultSet()
							.getScrollableV5CellIterator(), XV5Demo.this.getId());
		}

		/*
		 * Internal class for per-edge info for our V5 subclassing
		 */
		private final class XV5DemoEdge {
			private RSAPIEdge mEdge;

			/**
			 * Constructor
			 * 
			 * @param theEdgeNumber
			 *            Edge Number
			 */
			public XV5DemoEdge(int theEdgeNumber) {
				// theEdgeNumber must be a valid index into the enclosing result set's mEdges, as
				// the constructor loop guarantees.
				mEdge = mEdges[theEdgeNumber];
				if (XV5Demo.this.mDebugLevel >= KXV5DEMO_DEBUG_ROWSETS) {
					final RSAPIEdgeRowset myRowsets[] = mEdge.getRowsets();
					XV5Demo.dumpRowsets("All Rowsets", myRowsets); //$NON-NLS-1$
				}

				if (XV5Demo.this.mDebugLevel >= KXV5DEMO_DEBUG_ALLROWS) {
					// Walks a fresh iterator from the enclosing result set's getV5EdgeIterator, so
					// the whole edge is read once during construction at level 4.
					dumpAllRows("All Rows"); //$NON-NLS-1$
				}
			}

			/**
			 * Dump all rows
			 * 
			 * @param title
			 *            Title
			 */
			private void dumpAllRows(String title) {
				XQEDebugLog.out.println(title);
				XIterator iterator = getV5EdgeIterator(mEdge);
				long iRow = 0;
				RowValue rowValue;

				// The loop stops at the first null from next(); iRow counts from 0 in iteration
				// order.
				while ((rowValue = (RowValue) iterator.next()) != null) {
					XV5Demo.dumpRow(mThisV5ResultSet, mEdge, iRow, rowValue);
					iRow++;
				}
			}
		}
	}

	/*
	 * V5Demo specifications
	 */
	private final class XV5DemoSpec {
		private int mEdgeNum;
		private int mRowsetId;
		private int mColumnNum;

		/**
		 * Constructor
		 * 
		 * @param edgeNum
		 *            Edge Number
		 * @param rowsetId
		 *            Rowset Id
		 * @param columnNum
		 *            Column Number
		 */
		public XV5DemoSpec(int edgeNum, int rowsetId, int columnNum) {
			mEdgeNum = edgeNum;
			mRowsetId = rowsetId;
			mColumnNum = columnNum;
		}

		/**
		 * Get Edge Number
		 * 
		 * @return Edge Number
		 */
		public int getEdgeNum() {
			return mEdgeNum;
		}

		/**
		 * Get Rowset's ID
		 * 
		 * @return Rowset Id
		 */
		public int getRowsetId() {
			return mRowsetId;
		}

		/**
		 * Get Column Number
		 * 
		 * @return Column Number
		 */
		public int getColumnNum() {
			return mColumnNum;
		}
	}

	/**
	 * Constructor
	 * 
	 */
	public XV5Demo() {
		// Starts empty; a node with no V5DemoSpec elements keeps an empty list and prints only the
		// heading at execute.
		mV5DemoSpecs = new ArrayList<XV5DemoSpec>();
		return;
	}

	/**
	 * @param debugLevel
	 *            Debug level
	 */
	public void setDebug(int debugLevel) {
		mDebugLevel = debugLevel;
		return;
	}

	/**
	 * @param theEdgeNum
	 *            Edge Number
	 * @param theRowsetId
	 *            Rowset Id
	 * @param theColumnNum
	 *            Column Number
	 */
	public void addV5DemoSpec(int theEdgeNum, int theRowsetId, int theColumnNum) {
		// No range checks and no duplicate check; the same triple added twice is stored twice.
		XV5DemoSpec v5DemoSpec = new XV5DemoSpec(theEdgeNum, theRowsetId,
				theColumnNum);

		mV5DemoSpecs.add(v5DemoSpec);
	}

	// @see com.norbevia.xqe.runtree.XNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	@Override
	protected IValue executeImpl(XDataContext c) {
		// For a spec at index 0 with edge 1, rowset 2, column 3, the line printed is "0: E1 R2
		// C3".
		if (mDebugLevel >= KXV5DEMO_DEBUG_EXECUTE) {
			XQEDebugLog.out.println("V5Demo Execute!");
			for (int inx = 0; inx < mV5DemoSpecs.size(); inx++) {
				XV5DemoSpec spec = mV5DemoSpecs.get(inx);
				String sOutput = inx + ": E" + spec.getEdgeNum() + " R"
						+ spec.getRowsetId() + " C" + spec.getColumnNum();

				XQEDebugLog.out.println(sOutput);
			}
		}
		// Child 0 must be an IExecutable whose result is an IV5ResultSet; otherwise the casts
		// throw ClassCastException.
		IV5ResultSet sourceV5Result = (IV5ResultSet) ((IExecutable) getChild(0))
				.execute(c);

		// Build hybridResultSet with this as mainV5
		return new V5HybridResultSet(c, new XV5DemoResultSet(c, this,
				sourceV5Result), getId());
	}

	/*
	 * Get the XNode type ID
	 */
	@Override
	public int getType() {
		return XNodeTypeEnum.XV5DEMO;
	}

	/*
	 * Get the XNode type name
	 */
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/*
	 * Is this node of the given type
	 */
	@Override
	public boolean isOfCategory(int category) {
		// Matches this node's own type id first, and otherwise defers to the categories of XNode.
		if (category == getType()) {
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * 
	 * captures the XNode from xml
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// dom4j's elements(name) returns the direct child elements with that name.
		List v5DemoSpecsList = inputNode.elements(V5DEMOSPEC);
		ListIterator it = v5DemoSpecsList.listIterator();

		for (int i = 0; it.hasNext(); ++i) {
			// Each element describes one demo specification
			Element anElement = (Element) it.next();

			// Integer.parseInt throws NumberFormatException when the attribute is absent (null) or
			// not a decimal integer. In that case, specs parsed before the failing element stay
			// added, and their elements stay removed.
			final int edgeNum = Integer.parseInt(anElement
					.attributeValue(EDGENUM));
			final int rowsetId = Integer.parseInt(anElement
					.attributeValue(ROWSETID));
			final int columnNum = Integer.parseInt(anElement
					.attributeValue(COLUMNNUM));

			addV5DemoSpec(edgeNum, rowsetId, columnNum);
			// Each spec element is removed through the iterator after it is parsed, before
			// inputNode is handed to super.capture.
			it.remove();

		}
		super.capture(env, inputNode);
	}

	/**
	 * Dumps the demo specifications to the trace
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace) {
		// Superclass info is written first, then one V5DemoSpec element per spec, using the
		// attribute names capture reads back.
		super.dumpExtraInfo(trace);
		Iterator<XV5DemoSpec> it = mV5DemoSpecs.iterator();
		while (it.hasNext()) {
			XV5DemoSpec v5DemoSpec = it.next();

			trace.beginElement(V5DEMOSPEC, -1);
			trace.attribute(EDGENUM, Integer.toString(v5DemoSpec.getEdgeNum()));
			trace.attribute(ROWSETID, Integer.toString(v5DemoSpec
					.getRowsetId()));
			trace.attribute(COLUMNNUM, Integer.toString(v5DemoSpec
					.getColumnNum()));

			trace.endElement(-1);
		}
	}

	/**
	 * Dump rowsets
	 * 
	 * @param title
	 *            Title
	 * @param myRowsets
	 *            Rowsets
	 */
	public static void dumpRowsets(String title, RSAPIEdgeRowset myRowsets[]) {
		// Prints the title, then one line per rowset such as "RS 0: name isHeader Footer=other",
		// followed by one ". 'name' 'label' type" line per column. A null array prints "No
		// rowsets" instead.
		XQEDebugLog.out.println(title);
		if (myRowsets == null) {
			XQEDebugLog.out.println("No rowsets");
		} else {
			for (int rowInx = 0; rowInx < myRowsets.length; rowInx++) {
				final RSAPIEdgeRowset rowset = myRowsets[rowInx];

				String sOutput = "RS " + rowInx + ": " + rowset.getName();
				if (rowset.isFooterRowset()) {
					sOutput = sOutput + " isFooter";
				}
				if (rowset.isHeaderRowset()) {
					sOutput = sOutput + " isHeader";
				}
				if (rowset.isMeasureRowset()) {
					sOutput = sOutput + " isMeasure";
				}
				if (rowset.isTimeRowset()) {
					sOutput = sOutput + " isTime";
				}
				// rowset2 is reused for each related rowset, and only relations that are non-null
				// add text to the line.
				RSAPIEdgeRowset rowset2 = rowset.getFooterRowset();
				if (rowset2 != null) {
					sOutput = sOutput + " Footer=" + rowset2.getName();
				}
				rowset2 = rowset.getHeaderRowset();
				if (rowset2 != null) {
					sOutput = sOutput + " Header=" + rowset2.getName();
				}
				rowset2 = rowset.getNestedRowset();
				if (rowset2 != null) {
					sOutput = sOutput + " Nested=" + rowset2.getName();
				}
				rowset2 = rowset.getParentRowset();
				if (rowset2 != null) {
					sOutput = sOutput + " Parent=" + rowset2.getName();
				}
				rowset2 = rowset.getSiblingRowset();
				if (rowset2 != null) {
					sOutput = sOutput + " Sibling=" + rowset2.getName();
				}
				XQEDebugLog.out.println(sOutput);
				// A null column array prints ". No columns"; an empty array prints nothing under
				// the rowset line.
				final RSAPIColumn columns[] = rowset.getColumns();
				if (columns == null) {
					XQEDebugLog.out.println(". No columns");
				} else {
					for (int iCol = 0; iCol < columns.length; iCol++) {
						RSAPIColumn column = columns[iCol];
						sOutput = ". '" + column.getName() + "' '"
								+ column.getLabel() + "'";
						IDataType datatype = column.getDatatype();
						if (datatype == null) {
							sOutput = sOutput + " No Datatype";
						} else {
							sOutput = sOutput + " " + datatype.getTypeName();
						}
						// " Prop" marks columns whose getIsCanonicalProperty is true.
						if (column.getIsCanonicalProperty()) {
							sOutput = sOutput + " Prop";
						}

						XQEDebugLog.out.println(sOutput);
					}

				}
			}
		}
	}
	
	/**
	 * Dump Row
	 * 
	 * @param v5ResultSet
	 *            V5 result Set
	 * @param edge
	 *            Edge
	 * @param iRow
	 *            Row number
	 * @param rowValue
	 *            Row value
	 */
	public static void dumpRow(V5ResultSet v5ResultSet, RSAPIEdge edge,
			long iRow, RowValue rowValue) {
		// For iRow 5 whose mapped ordinal is 7, the line starts "Row 5/7:". Each column then
		// appends " i[...]": for a member, its rowset id, data item index and caption joined by
		// colons, and otherwise its toString.
		String sOutput = "Row " + iRow;
		// With a null result set the mapped ordinal is skipped, giving "Row 5:".
		if (v5ResultSet != null) {
			sOutput = sOutput + "/" + v5ResultSet.mapV5EdgeOrdinal(edge, iRow);
		}
		sOutput = sOutput + ":";
		for (int iCol = 0; iCol < rowValue.getNumColumns(); iCol++) {

			// Every column of the row is cast to ContextBase, so a column of any other type throws
			// ClassCastException.
			final ContextBase base = (ContextBase) rowValue.getColumn(iCol);
			sOutput = sOutput + BLANK + iCol + "[";
			// contextIsAMember decides whether the cast to ContextMember is made for the caption.
			if (base.contextIsAMember()) {
				final ContextMember member = (ContextMember) base;
				sOutput = sOutput + base.getRowset().getRowsetId() + COLON
						+ base.getDataItemIndex() + COLON
						+ member.getCaption() + BLANK;
			} else {
				sOutput = sOutput + base.toString();
			}
			sOutput = sOutput + "]";
		}
		XQEDebugLog.out.println(sOutput);
	}

	/**
	 * Dump all rows in the resultSet
	 * 
	 * @param title Title
	 * @param v5ResultSet V5 result set
	 * @param edge Edge
	 */
	public static void dumpAllRows(String title, V5ResultSet v5ResultSet,
			RSAPIEdge edge) {
		XQEDebugLog.out.println(title);

		// Same walk as the inner dumpAllRows, but over any V5ResultSet. The iterator comes from
		// that result set, so its own wrapping applies to the rows.
		XIterator iterator = v5ResultSet.getV5EdgeIterator(edge);
		long iRow = 0;
		RowValue rowValue;

		while ((rowValue = (RowValue) iterator.next()) != null) {
			dumpRow(v5ResultSet, edge, iRow, rowValue);
			iRow++;
		}
	}

}
