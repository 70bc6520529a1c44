/*
 * Models one cycle of the OLAP edge-mapping tree: an optional context column, kept as the first
 * column inherited from the row base, plus an ordered list of nested rows, any of which may be a
 * cycle itself. Rows are built from a response element by capture and captureRows, then placed by
 * addRow either by the query order of their rowsets or by their position within the edge. At
 * mapping time, map first tries the context column against the incoming tuple and then hands the
 * tuple to mapTupleToNestedRows. That method drives mapTupleToRows from stNextRowIndex until it
 * reports success or failure, or restarts the walk. Per-tuple state (next row index, reset flag,
 * rejected rows, pending unbalanced tuple) lives in the st fields and is cleared by resetCycle and
 * partialResetCycle. Most overrides near the end run the base step on this cycle and then repeat
 * it on each nested row in order.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CopyContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;

import org.dom4j.Element;

/**
 * Inherits its columns, actions, iterator, done and removed flags and mapped tuple from
 * AbstractOLAPRow; isCycle is overridden to return true, which is how callers tell cycles from
 * plain rows before casting.
 */
public class OLAPRowCycle extends AbstractOLAPRow {

	/**
	 * Message used when a context member reports column id -1, raised from both
	 * applySameHierarchyContext and isTheSameAsContextMemberOfThis.
	 */
	private static final String TARGET_MEMBER_COLUMN_EQ_XOLAP_EDGE_MAPPING_UNKNOWN_INT_VALUE = "targetMemberColumn == XOLAPEdgeMapping.UNKNOWN_INT_VALUE"; //$NON-NLS-1$

	/**
	 * The three result codes of mapTupleToRows: success ends mapping with true, failure ends it
	 * with false, and DO_MAP_ROWS makes the loop in mapTupleToNestedRows run mapTupleToRows again
	 * from the current stNextRowIndex.
	 */
	private static final int MAP_ROWS_SUCCEDD = 1;

	private static final int MAP_ROWS_FAIL = -1;

	private static final int DO_MAP_ROWS = 0;

	/**
	 * Nested rows in mapping order; addRow and insertRow decide the order, and stNextRowIndex,
	 * getRow and the first/last path helpers index into it.
	 */
	protected List<AbstractOLAPRow> rows = new ArrayList<>();
	
	/**
	 * Index in rows where the next mapping pass starts; setNextRowIndex refuses values at or past
	 * rows.size(), and partialResetCycle puts it back to 0.
	 */
	protected int stNextRowIndex = 0;
	
	/**
	 * Pending unbalanced tuple, built by mapUnbalancedTuple or lifted from a nested cycle in
	 * mapTupleToRows; clearUnbalancedTuple clears it here and in every nested cycle.
	 */
	protected ITuple stUnbalancedTuple = null;
	
	/**
	 * Input tuple set from outside; when the root cycle holds one, mapTupleToRows rebuilds a
	 * normalization row's mapped tuple with this cycle's context member before returning.
	 */
	protected ITuple stPostponedInputForHandlingPrevUnbalanced = null;
	
	protected List<ITuple> stCachedInputTuples = null;
	
	/**
	 * Records, for one input tuple at a time, the ids of nested rows that rejected it. Tuples are
	 * compared by identity, not equals, so recording a different tuple instance before clear() is
	 * an internal error; mapTupleToNestedRows and resetCycle clear it for that reason.
	 */
	private class NoMatchRowsForInTuple {
		protected ITuple inTuple = null;
		protected List<Integer> noMatchRows = new ArrayList<Integer>();

		public void clear() {
			this.inTuple = null;
			this.noMatchRows.clear();
		}

		/**
		 * Throws when the tuple differs from the one already held or when the same row id is
		 * recorded twice; mapTupleToRows records each rejecting row once per pass.
		 */
		public void addRejectedRowForTuple(ITuple aTuple, Integer abstractOLAPRowId) {
			if (this.inTuple != null && aTuple != this.inTuple) {
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "inTuple != null && aTuple != inTuple"); //$NON-NLS-1$
			}
			if (this.noMatchRows.contains(abstractOLAPRowId)) {
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "this.noMatchRows.contains(abstractOLAPRowId)"); //$NON-NLS-1$
			}
			this.inTuple = aTuple;
			this.noMatchRows.add(abstractOLAPRowId);
		}

		/**
		 * With nothing recorded any tuple is accepted and false returned; otherwise the same
		 * instance is required, and the boxed row id is found through List.contains, so ids
		 * compare by value.
		 */
		public boolean hasRowBeenRejectedForTuple(ITuple aTuple, Integer abstractOLAPRowId) {
			if (this.inTuple == null) {
				return false;
			} else if (aTuple != this.inTuple) {
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "aTuple != inTuple"); //$NON-NLS-1$
			}
			return this.noMatchRows.contains(abstractOLAPRowId);
		}

		/**
		 * mapTupleToRows compares this count with rows.size() to tell whether every nested row has
		 * already rejected the current tuple.
		 */
		public int getNumberOfRejectedRows() {
			return this.noMatchRows.size();
		}
	};

	/**
	 * One instance per cycle, shared by all passes over the same tuple so that a restarted pass
	 * can stop at a row that already rejected it.
	 */
	NoMatchRowsForInTuple stNoMatchRowsForInTuple = new NoMatchRowsForInTuple();

	// when it is true, this cycle is from normlaization

	protected boolean stIsCurrentRowForHierNormalization = false;

	/**
	 * Set only by setNestingSameHierarchy, and never cleared by addRow or insertRow, so one
	 * same-hierarchy row keeps it true for the life of the cycle.
	 */
	protected boolean isNestingSameHierarchy = false;

	/**
	 * Changed only by setUsingHierarchize, and only when the given hierarchy is the one of this
	 * cycle's context column.
	 */
	protected boolean isUsingHierarchize = false;

	// Only when this is true, re-traversing is necessary. Otherwise controlled
	// by nextRowIndex.
	protected boolean stResetCycle = false;

	// MUNs of calculated members registered for this cycle.
	private List<String> calculatedMemberList = null;

	/**
	 * Plain flag; mapTupleToRows clears it on a nested cycle that mapped while the parent cycle's
	 * context member changed.
	 */
	private boolean stEverRendered = false;

	/**
	 * When true, addRow places later rows by their first position within the edge instead of by
	 * rowset query order; the addRow paths switch it on only outside list reports.
	 */
	private boolean rowsAddedBaseOnEdgePosition = false;

	/**
	 * Owning edge mapping; the addRow family asks the root cycle's node first and this node second
	 * whether the edge is a list report.
	 */
	protected XOLAPEdgeMapping parentXNode;

	/**
	 * @return Returns the rowsAddedBaseOnEdgePosition.
	 */
	public boolean isRowsAddedBaseOnEdgePosition() {
		return rowsAddedBaseOnEdgePosition;
	}

	/**
	 * @param value
	 *            The rowsAddedBaseOnEdgePosition to set.
	 */
	public void setRowsAddedBaseOnEdgePosition(boolean value) {
		this.rowsAddedBaseOnEdgePosition = value;
	}

	public XOLAPEdgeMapping getParentXNode() {
		return parentXNode;
	}

	public void setParentXNode(XOLAPEdgeMapping node) {
		parentXNode = node;
	}

	/**
	 * Columns whose nested-level-calculation relocation waits for this cycle's mapped tuple;
	 * mapTupleToRows replays them after a nested row maps. Created lazily, so null means none.
	 */
	protected List<AbstractOLAPColumn> columnsWithPendingRelocNLCalc = null;

	public List<AbstractOLAPColumn> getColumnsWithPendingRelocNLCalc() {
		return columnsWithPendingRelocNLCalc;
	}

	/**
	 * A null column is ignored and the same column may be added more than once.
	 */
	public void addColumnWithPendingRelocNLCalc(AbstractOLAPColumn column) {
		if (column != null) {
			if (columnsWithPendingRelocNLCalc == null)
				columnsWithPendingRelocNLCalc = new ArrayList<AbstractOLAPColumn>();
			columnsWithPendingRelocNLCalc.add(column);
		}
	}

	public boolean wasEverRendered() {
		return stEverRendered;
	}

	public void setEverRendered(boolean value) {
		stEverRendered = value;
	}

	/**
	 * Places a nested row by one of three paths: appended when the list is empty or toTheEnd is
	 * set; searched by edge position when the position flag is on or the row has no rowset;
	 * otherwise ordered by rowset query order. Every path that places the row sets its root cycle
	 * and lifts unbalanced or ragged compensation flags from non-cycle rows; a path that finds no
	 * place throws an internal error.
	 */
	public void addRow(AbstractOLAPRow aRow, boolean toTheEnd) {
		aRow.setParentRow(this);
		setNestingSameHierarchy(aRow);
		// Multi-hierarchy is considered only when this cycle has a context column. Since
		// isNestingSameHierarchy was just updated and is never cleared, once any row nested the
		// same hierarchy only rows that are themselves multi-hierarchy set the flag.
		if (getFirstColumn() != null && (!isNestingSameHierarchy || aRow.isMultiHierarchy())) {
			setMultiHierarchy(true);
		}

		// Determine whether the owning edge mapping is a list report.
		boolean isListReport = false;
		// The root cycle's edge mapping takes precedence, then this cycle's own; with neither
		// known the edge is treated as not a list report. The same lookup recurs in
		// addRowBaseOnEdgePosition, addRow(int...) and insertRow.
		if (getRootRowCycle() != null && getRootRowCycle().getParentXNode() != null) {
			isListReport = getRootRowCycle().getParentXNode().isListReport();
		} else if (getParentXNode() != null) {
			isListReport = getParentXNode().isListReport();
		}

		/*
		 * Rows carrying a non detail group body value are added according to their position within the edge.
		 */
		if (!isRowsAddedBaseOnEdgePosition()) {
			// Any column whose group carries the nonDetailGroupBodyValue property, whatever its
			// value, forces placement by edge position once rows exist; for the first row of a
			// non-list report it only switches the position flag on and the row is then appended
			// below.
			for (int i = 0; i < aRow.getNumberOfColumns(); i++) {
				AbstractMDXSet cogMDXGroup = aRow.getColumn(i).getCogMDXGroup();
				if (cogMDXGroup != null) {
					if (cogMDXGroup.getBooleanPropertyValue("nonDetailGroupBodyValue") != null) { //$NON-NLS-1$
						if (!rows.isEmpty() || toTheEnd) {
							// flag rowsAddedBaseOnEdgePosition is regarded as true.
							if (addRowBaseOnEdgePosition(aRow)) {
								return;
							}
							throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
									"V5GroupBody.PROP_NON_DETAIL_GROUPBODY_VALUE1"); //$NON-NLS-1$
						} else {
							if (!isListReport) {
								setRowsAddedBaseOnEdgePosition(true);
							}
						}
					}
				}
			}
		}

		// A null rowset is itself a reason for position-based placement in the branches below.
		RSAPIEdgeRowset rowset = aRow.getFirstRowset();
		if (rows.isEmpty() || toTheEnd) {
			rows.add(aRow);
			aRow.setRootRowCycle(getRootRowCycle());

			if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
				setHasUnbalancedCompensation(true);
			}
			if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
				setHasRaggedCompensation(true);
			}
			// The first row lacking a rowset makes every later row of a non-list report be placed
			// by edge position.
			if (rowset == null && !isListReport) {
				setRowsAddedBaseOnEdgePosition(true);
			}
			if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
				setRowsAddedBaseOnEdgePosition(true);
			}
		} else if (isRowsAddedBaseOnEdgePosition() || rowset == null) {
			if (addRowBaseOnEdgePosition(aRow)) {
				return;
			}
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "rowsAddedBaseOnEdgePosition || rowset == null"); //$NON-NLS-1$

		} else {
			/*
			 * A row from the same rowset as an existing row is placed by its position within the edge; otherwise the
			 * row goes before the first row whose rowset comes later in query order, or to the end.
			 */
			AbstractMDXSet cogMDXGroup = aRow.getFirstColumn().getCogMDXGroup();
			if (cogMDXGroup != null) {
				if (cogMDXGroup.getBooleanPropertyValue("nonDetailGroupBodyValue") != null) { //$NON-NLS-1$
					if (addRowBaseOnEdgePosition(aRow)) {
						return;
					}
					throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							"V5GroupBody.PROP_NON_DETAIL_GROUPBODY_VALUE2"); //$NON-NLS-1$
				}
			}
			// Once a row from the same rowset has been met, query-order insertion is no longer
			// tried; later comparisons in the loop are made by edge position only.
			boolean resolveByEdgePosition = false;
			int pos = aRow.getFirstPositionWithinEdge();
			for (int i = 0; i < rows.size(); i++) {
				AbstractOLAPRow currRow = rows.get(i);
				RSAPIEdgeRowset currRowSet = currRow.getFirstRowset();
				// Same rowset, matched by id, outside a list report: the row belongs next to its
				// rowset siblings.
				if (currRowSet != null && !isListReport && currRowSet.getRowsetId() == rowset.getRowsetId()) {
					// Without compensation the whole list is searched by position; with
					// compensation only rows from index i onward are compared, through
					// addRow(int...).
					if (!aRow.hasUnbalancedCompensation() && !aRow.hasRaggedCompensation()) {
						if (addRowBaseOnEdgePosition(aRow)) {
							return;
						}
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Positional Calculated Members, unable to add decoration row."); //$NON-NLS-1$
					}
					resolveByEdgePosition = true;
					int currPos = currRow.getFirstPositionWithinEdge();
					// Example: existing first position 5, new 3, inserts before index i; existing
					// 2, new 3, inserts right after it; otherwise only the last index succeeds, by
					// appending.
					if (addRow(currPos, pos, i, aRow)) {
						return;
					}
				} else if (!resolveByEdgePosition) {
					// A positive comparison means the existing row's rowset comes later in query
					// order, so the new row is inserted in front of it.
					if (currRowSet != null && currRowSet.compareQRDOrderTo(rowset) > 0) {

						rows.add(i, aRow);
						aRow.setRootRowCycle(getRootRowCycle());

						if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
							setHasUnbalancedCompensation(true);
						}
						if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
							setHasRaggedCompensation(true);
						}
						if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
							setRowsAddedBaseOnEdgePosition(true);
						}
						return;
					}

				}
			}
			// No existing row's rowset comes later and no position match placed the row, so it
			// goes to the end.
			rows.add(aRow);
			aRow.setRootRowCycle(getRootRowCycle());

			if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
				setHasUnbalancedCompensation(true);
			}
			if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
				setHasRaggedCompensation(true);
			}
			if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
				setRowsAddedBaseOnEdgePosition(true);
			}
		}

	}

	/**
	 * Compares the new row's first position within the edge with each existing row from the front
	 * and stops at the first index where addRow(int...) places it. Because the last index always
	 * succeeds by appending, this returns false only when rows is empty. Example: positions
	 * [1,4,7] and new 5: index 0 fails, index 1 has 4 == 5-1, so the row is inserted at index 2,
	 * giving [1,4,5,7]; with new 6, index 2 has 7 > 6 and gives [1,4,6,7].
	 */
	private boolean addRowBaseOnEdgePosition(AbstractOLAPRow aRow) {
		int pos = aRow.getFirstPositionWithinEdge();
		boolean orgIsRowsAddedBaseOnEdgePosition = isRowsAddedBaseOnEdgePosition();
		for (int i = 0; i < rows.size(); i++) {
			AbstractOLAPRow currRow = rows.get(i);
			int currPos = currRow.getFirstPositionWithinEdge();
			boolean isListReport = false;
			if (getRootRowCycle() != null && getRootRowCycle().getParentXNode() != null) {
				isListReport = getRootRowCycle().getParentXNode().isListReport();
			} else if (getParentXNode() != null) {
				isListReport = getParentXNode().isListReport();
			}
			if (!isListReport) {
				setRowsAddedBaseOnEdgePosition(true);
			}
			if (addRow(currPos, pos, i, aRow)) {
				return true;
			}
		}
		// The position flag switched on inside the loop is put back only when the row could not be
		// placed and the flag was off on entry.
		if (!orgIsRowsAddedBaseOnEdgePosition) { // reset the flag
			setRowsAddedBaseOnEdgePosition(false);
		}
		return false;
	}

	/**
	 * Tries three placements in order: before the current row when its coordinate is greater than
	 * the new one, right after it when it is exactly one less, or at the end when the current row
	 * is the last one. Any other case returns false so the caller moves on to the next index.
	 */
	private boolean addRow(int currRowCoordinate, int newRowCoordinate, int currrowIndex, AbstractOLAPRow aRow) {
		boolean isListReport = false;

		if (getRootRowCycle() != null && getRootRowCycle().getParentXNode() != null) {
			isListReport = getRootRowCycle().getParentXNode().isListReport();
		} else if (getParentXNode() != null) {
			isListReport = getParentXNode().isListReport();
		}
		if (currRowCoordinate > newRowCoordinate) {
			rows.add(currrowIndex, aRow);
			aRow.setRootRowCycle(getRootRowCycle());

			if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
				setHasUnbalancedCompensation(true);
			}
			if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
				setHasRaggedCompensation(true);
			}
			if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
				setRowsAddedBaseOnEdgePosition(true);
			}
			return true;
		} else if (currRowCoordinate == (newRowCoordinate - 1)) {
			// Callers pass an index inside the list, so this normally inserts right after the
			// current row; the append only covers an index at or past the end.
			if (rows.size() > currrowIndex) {
				rows.add(currrowIndex + 1, aRow);
			} else {
				rows.add(aRow);
			}
			if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
				setHasUnbalancedCompensation(true);
			}
			aRow.setRootRowCycle(getRootRowCycle());
			if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
				setHasRaggedCompensation(true);
			}
			if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
				setRowsAddedBaseOnEdgePosition(true);
			}
			return true;
		} else if (rows.size() - 1 == currrowIndex) {
			rows.add(aRow);
			aRow.setRootRowCycle(getRootRowCycle());

			if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
				setHasUnbalancedCompensation(true);
			}
			if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
				setHasRaggedCompensation(true);
			}
			if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
				setRowsAddedBaseOnEdgePosition(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * This method inserts an AbstractOLAPRow at a given position.
	 * 
	 * @param aRow
	 *            The AbstractOLAPRow to insert.
	 * @param aPosition
	 */
	public void insertRow(AbstractOLAPRow aRow, int aPosition) {
		// Unlike addRow there is no position or rowset logic: the row goes exactly at aPosition,
		// which List.add requires to lie between 0 and rows.size(). Multi-hierarchy is set even
		// when this cycle has no context column.
		aRow.setParentRow(this);
		setNestingSameHierarchy(aRow);
		if (!isNestingSameHierarchy) {
			setMultiHierarchy(true);
		} else if (aRow.isMultiHierarchy()) {
			setMultiHierarchy(true);
		}
		rows.add(aPosition, aRow);
		aRow.setRootRowCycle(getRootRowCycle());

		if (!aRow.isCycle() && aRow.hasUnbalancedCompensation()) {
			setHasUnbalancedCompensation(true);
		}
		if (!aRow.isCycle() && aRow.hasRaggedCompensation()) {
			setHasRaggedCompensation(true);
		}
		boolean isListReport = false;
		if (getRootRowCycle() != null && getRootRowCycle().getParentXNode() != null) {
			isListReport = getRootRowCycle().getParentXNode().isListReport();
		} else if (getParentXNode() != null) {
			isListReport = getParentXNode().isListReport();
		}
		if (!isListReport && aRow.isCycle() && isRowsAddedBaseOnEdgePosition()) {
			setRowsAddedBaseOnEdgePosition(true);
		}

	}

	/**
	 * This method replaces a row at a given position with the speified AbstractOLAPRow. The newRow would be inserted
	 * before the oldRow and then the oldRow would be removed.
	 * 
	 * @param oldRow
	 *            The AbstractOLAPRow to replace.
	 * @param newRow
	 *            The AbstractOLAPRow to be replaced by.
	 * @return The position/index where the newRow is added.
	 */
	public int replaceRow(AbstractOLAPRow oldRow, AbstractOLAPRow newRow) {
		// The new row is inserted before the old one is removed, so the returned index points at
		// the new row; when oldRow is absent indexOf gives -1 and List.add(-1, ...) throws
		// IndexOutOfBoundsException.
		int index = rows.indexOf(oldRow);
		insertRow(newRow, index);
		rows.remove(oldRow);

		return index;
	}

	/**
	 * This method returns the index/position of the specified AbstractOLAPRow if this row. Return -1 if not exist.
	 * 
	 * @param row
	 *            The specified AbstractOLAPRow.
	 * @return The row index/position number of the specified row.
	 */
	public int indexOf(AbstractOLAPRow row) {
		return rows.indexOf(row);
	}

	/**
	 * This method flags this cycle as nesting the same hierarchy when the nested row starts with a column of the
	 * hierarchy of this cycle's first column.
	 * 
	 * @param aNestedRow
	 *            The nested AbstractOLAPRow.
	 */
	private void setNestingSameHierarchy(AbstractOLAPRow aNestedRow) {
		// Nothing is done when this cycle has no context column or the nested row begins with a
		// context-member column; a different hierarchy leaves the flag unchanged, because this
		// method only ever sets it.
		if (getFirstColumn() == null) {
			return;
		}
		if (aNestedRow.getFirstColumn().isContextMember()) {
			return;
		}
		IHierarchy hierOfThis = getFirstColumn().getHierarchy();
		IHierarchy hierOfRow = aNestedRow.getFirstColumn().getHierarchy();
		if (hierOfThis.equals(hierOfRow)) {
			setNestingSameHierarchy(true);
		}
	}

	/**
	 * The base class captures this cycle's own data first; the nested rows found in the element
	 * are then appended in document order.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputRow, int edgeOrdinal) {
		super.capture(env, inputRow, edgeOrdinal);
		List<AbstractOLAPRow> rowList = captureRows(env, inputRow, edgeOrdinal);
		for (AbstractOLAPRow row : rowList) {
			addRow(row, true);
		}
	}

	/**
	 * Creates rows recursively from the input query response document.
	 * 
	 * @param env
	 *            The planning environment.
	 * @param inputElement
	 *            The element whose children describe the nested rows.
	 * @param edgeOrdinal
	 *            The ordinal of the edge.
	 * @return The captured rows.
	 */
	public List<AbstractOLAPRow> captureRows(PlanningEnvironment env, Element inputElement, int edgeOrdinal) {
		// Each child element is passed to the factory by name; a null result or a column is
		// skipped, so only rows are collected. Every row captures its own subtree recursively
		// before it is linked to this cycle.
		List<AbstractOLAPRow> rowList = new ArrayList<>();
		List<Element> childList = inputElement.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();

		Element anElement = null;
		AbstractOLAPEdgeElement nestedRow = null;
		String elementName = null;
		while (listIterator.hasNext()) {
			anElement = listIterator.next();
			elementName = anElement.getName();
			nestedRow = edgeElementFactory.createEdgeElementByName(elementName);
			if ((nestedRow != null) && (!nestedRow.isColumn())) {
				nestedRow.capture(env, anElement, edgeOrdinal);
				rowList.add((AbstractOLAPRow) nestedRow);
				nestedRow.setParentRow(this);
			}
		}
		return rowList;
	}

	/**
	 * Only values that differ from their defaults are written, which keeps traces of large mapping
	 * trees short.
	 */
	@Override
	public void dumpExtraAttibutes(XQETrace trace) {
		super.dumpExtraAttibutes(trace);
		if (isNestingSameHierarchy()) {
			trace.attribute("isNestingSameHierarchy", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (isUsingHierarchize()) {
			trace.attribute("isUsingHierarchize", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (isRowsAddedBaseOnEdgePosition()) {
			trace.attribute("rowsAddedBaseOnEdgePosition", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		// dump non default properties
		if (getNextRowIndex() != 0) {
			trace.attribute("nextRowIdex", XQEIntegerPool.getInteger(getNextRowIndex()).toString()); //$NON-NLS-1$
		}
		if (stResetCycle) {
			trace.attribute("resetCycle", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (getUnbalancedTuple() != null) {
			trace.attribute("unbalancedTuple", EdgeMappingUtils.tupleToString(getUnbalancedTuple())); //$NON-NLS-1$
		}
		if (getstPostponedInputForHandlingPrevUnbalanced() != null) {
			trace.attribute("postponedForUnbalancedHandling", EdgeMappingUtils.tupleToString(getstPostponedInputForHandlingPrevUnbalanced())); //$NON-NLS-1$
		}
	}

	/**
	 * Nested rows are dumped in list order; the calculated member list is written whenever it was
	 * ever created, even if it is empty.
	 */
	@Override
	public void dumpExtraElements(XQETrace trace) {
		super.dumpExtraElements(trace);
		for (AbstractOLAPRow row : rows) {
			row.dump(trace);
		}

		if (calculatedMemberList != null) {
			trace.beginElement("calculatedMUNs", -1); //$NON-NLS-1$
			for (String calculatedMember : calculatedMemberList) {
				trace.beginElement("calculatedMember", -1); //$NON-NLS-1$
				trace.attribute("MUN", calculatedMember); //$NON-NLS-1$
				trace.endElement();
			}
			trace.endElement();
		}

	}

	/**
	 * Maps one input tuple. First a pending reset is honoured; then the context column, if there
	 * is one and it is usable, is matched against the tuple; finally mapTupleToNestedRows walks
	 * the nested rows. Returns true when this cycle produced a mapping for the tuple;
	 * setDone(true) marks the cycle as exhausted.
	 */
	@Override
	public boolean map(ITuple aTuple) {
		resetMapping();
		if (stResetCycle) {

			// Without a context column the pending reset is cancelled when the last row is a
			// non-cycle calculated-member row with a copy-context action and more than two
			// columns, and one of its columns carrying the rnlcType action has a single MUN
			// descriptor equal to the tuple member at that column's index i.
			if (getFirstColumn() == null) {
				// Without a context column, the reset is skipped when a relocating column of the last row
				// already matches the incoming tuple.
				int lastRowId = getNumberOfRows() - 1;
				AbstractOLAPRow lastRow = getRow(lastRowId);

				if (!lastRow.isCycle() && lastRow.getFirstColumn().getRulesType() == EdgeMappingRules.CM_TYPE && lastRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.COPY_CONTEXT_TYPE, null) != null && lastRow.getNumberOfColumns() > 2) {
					for (int i = 0; i < lastRow.getNumberOfColumns(); i++) {
						AbstractOLAPColumn currColumn = lastRow.getColumn(i);
						int rnlcType = 6;
						if (currColumn.getActionOfTypeForMUN(rnlcType, null) != null && currColumn.getRules().getMemberDescriptorList().size() == 1 && currColumn.getRulesType() == EdgeMappingRules.MUN_TYPE && currColumn.getRules().getMemberDescriptorList().get(0).getMUN().equals(aTuple.getMember(i).getUniqueName())) {
							stResetCycle = false;
							break;
						}
					}
				}
			}
			if (stResetCycle) {
				resetCycle();
			}
		}
		boolean contextColumnMapped = false;
		// When present, the first column of a cycle is cast to OLAPContextColumn here, so it must
		// be of that type.
		OLAPContextColumn contextColumn = (OLAPContextColumn) getFirstColumn();
		// If this cycle contains a context mapped column, try to map it with the input
		// tuple.
		if ((contextColumn != null) && (contextColumn.isLocked() == 0)) {
			IMember targetMember = aTuple.getMember(contextColumn.getTuplePosition());
			if (CalcMemberReferencePrefixes.isTag(targetMember)) {
				return mapTupleToNestedRows(aTuple, contextColumnMapped);
			}
		}
		// With no context column, or a locked one, only the nested rows take part in mapping.
		if (contextColumn == null || contextColumn.isLocked() == 1) {
			return mapTupleToNestedRows(aTuple, contextColumnMapped);
		} else {
			// A multi-hierarchy cycle whose first row is a filler-tag row tries its context column
			// only for tuples whose next member after the context position is a filler tag, or
			// when compensation is present. Example: context at position 2 in a 5-member tuple
			// checks member 3; in a 3-member tuple 2 is not below 2, so it is not a filler-tag
			// tuple.
			boolean usesFillerTagRow = false;
			boolean isFillerTagTuple = false;
			usesFillerTagRow = isMultiHierarchy() && !getRow(0).isCycle() && ((OLAPRow) getRow(0)).isFillerTagRow() == 1;
			isFillerTagTuple = (aTuple.getMembers().length - 1) > getFirstColumn().getTuplePosition() && CalcMemberReferencePrefixes.isFillerTag(aTuple.getMember(getFirstColumn().getTuplePosition() + 1));
			boolean usesFillerTagRowAndRaggedORUnbalancedCompensation = usesFillerTagRow && (hasUnbalancedCompensation() || hasRaggedCompensation());
			if (!usesFillerTagRow || (usesFillerTagRow && isFillerTagTuple) || usesFillerTagRowAndRaggedORUnbalancedCompensation) {
				contextColumnMapped = contextColumn.map(aTuple);
				// A failed context match ends the cycle unless it nests the same hierarchy; in
				// that case, when the iterator wants the same tuple retried, false is returned
				// without marking the cycle done.
				if (!contextColumnMapped && !isNestingSameHierarchy()) {
					setDone(true);
					return false;
				} else if (!contextColumnMapped && isNestingSameHierarchy() && this.getIterator().isRetrySameTupleIn()) {
					return false;
				}
			}
			// Records the position of the context member so that mapTupleToRows only considers
			// nested rows whose first column starts at this position or the next.
			if (contextColumnMapped) {
				this.getIterator().setIndexOfLastMappedMember(contextColumn.getTuplePosition());
			}
			// The context column already produced a complete mapped tuple, so the nested rows are
			// not consulted.
			if (contextColumnMapped && getMappedTuple() != null) {
				return true;
			}
			if (contextColumnMapped) {
				if (contextColumn.isLocked() == 1) {
					return true;
				}
				// A new context member clears the rendered flag and fully resets the cycle, so
				// nested rows start again from the first row for that member.
				if (contextColumn.hasMemberChanged()) {
					getFirstColumn().setRendered(false);
					resetCycle();
				}
				return mapTupleToNestedRows(aTuple, contextColumnMapped);
			} else {
				// The tuple still goes to the nested rows when it holds a tag (checked only if the
				// column can resolve to an empty set and the tuple's first member is in its
				// hierarchy), when the context column kept a current member from an earlier tuple,
				// or for a ragged column under hierarchize.
				boolean isTagTuple = false;
				if (contextColumn.couldResolveToEmptySet() && aTuple.getMember(0).getHierarchy().equals(contextColumn.getHierarchy())) {
					for (IMember currMember : aTuple.getMembers()) {
						isTagTuple = CalcMemberReferencePrefixes.isTag(currMember);
						if (isTagTuple) {
							break;
						}
					}
				}
				if (isTagTuple || getFirstColumn().getCurrentMember() != null || (contextColumn.isRagged() && isUsingHierarchize())) {
					return mapTupleToNestedRows(aTuple, contextColumnMapped);
				} else {
					setDone(true);
					return false;
				}
			}
		}
	}

	/**
	 * Clears the per-tuple rejection record and keeps calling mapTupleToRows while it reports
	 * DO_MAP_ROWS. When the final result is failure and the context column had mapped, the last
	 * mapped index is moved to the position just before the context column, so the outer iteration
	 * treats that member as unmapped.
	 */
	private boolean mapTupleToNestedRows(ITuple aTuple, boolean contextColumnMapped) {
		stNoMatchRowsForInTuple.clear();
		int result = DO_MAP_ROWS;
		while (result == DO_MAP_ROWS) {
			int nextRowIndex = getNextRowIndex();
			AbstractOLAPRow nextRow = rows.get(nextRowIndex);
			// A true result has already moved stNextRowIndex back to an earlier row, so the loop
			// reads the index again instead of mapping.
			boolean restart = foundOLAPRowsWithSameGeneratedContextBeforeUnseenMemberTag(aTuple);
			if (restart) {
				continue;
			}
			if (nextRow.isCycle()) {
				// A nested cycle with a locked context column (value 1) at the last mapped
				// position expects its tag in the row just before it; when that row accepts the
				// tuple, the lock is set to -1, the index steps back one row and member list
				// indexes are reset.
				OLAPContextColumn contextColOfNextRow = (OLAPContextColumn) nextRow.getFirstColumn();
				// if we are in locked state, we are expecting the row before the being locked one
				if (this.getIterator().getIndexOfLastMappedMember() == contextColOfNextRow.getTuplePosition() && contextColOfNextRow.isLocked() == 1) {
					IMember targetMember = aTuple.getMember(contextColOfNextRow.getTuplePosition());
					if (CalcMemberReferencePrefixes.isTag(targetMember)) {
						AbstractOLAPRow tagRow = rows.get(nextRowIndex - 1);
						if (tagRow.getFirstColumn().accept(aTuple, false)) {
							contextColOfNextRow.setLocked(-1);
							nextRowIndex--;
							setNextRowIndex(nextRowIndex);
							tagRow.setDone(false);
							resetNextMemberListIndexes(false);
						}
					}
				}
			}
			// Kept as success: the context column's mapping stands and the tag row that locks it
			// is not mapped for this tuple.
			if (contextColumnMapped && nextRowIndex == 0 && getRow(0).isTag() && getRow(0).doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE) && this.isNestingSameHierarchy() && !this.isMultiHierarchy()) {
				// The first row is a tag row; keep the result of the mapped context column.
				return true;
			}
			result = mapTupleToRows(aTuple, contextColumnMapped, nextRowIndex);
			if (result == MAP_ROWS_SUCCEDD) {
				return true;
			}
		}
		if (contextColumnMapped) {
			this.getIterator().setIndexOfLastMappedMember(getFirstColumn().getTuplePosition() - 1);
		}
		return false;

	}

	/**
	 * Returns true after moving stNextRowIndex back when the next row is a single-column tag row
	 * at index 2 or more whose rules do not apply to the tuple's first member, and the row before
	 * it is a single-column row with a generate-context action. The earlier rows holding
	 * generate-context actions over the same rowsets are then reopened so the walk restarts from
	 * the earliest of them.
	 */
	private boolean foundOLAPRowsWithSameGeneratedContextBeforeUnseenMemberTag(ITuple aTuple) {
		boolean restart = false;
		int nextRowIndex = getNextRowIndex();
		AbstractOLAPRow nextRow = rows.get(nextRowIndex);
		if (!nextRow.isCycle()) {
			if (nextRow.isTag() && nextRowIndex > 1 && nextRow.getNumberOfColumns() == 1) {
				AbstractOLAPColumn nextRowCol = nextRow.getFirstColumn();
				if (nextRowCol.getRules().applies(aTuple.getMember(0), false) == null) {
					AbstractOLAPRow previousRow = rows.get(nextRowIndex - 1);
					int[] rowSetList = null;
					// The rowset ids of the previous row's context columns, in order, are the
					// pattern the earlier rows must repeat.
					if (!previousRow.isCycle() && previousRow.getNumberOfColumns() == 1 && previousRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null) != null) {
						GenerateContext action = (GenerateContext) previousRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
						rowSetList = new int[action.getNumberOfContextColumns()];
						for (int j = 0; j < action.getNumberOfContextColumns(); j++) {
							rowSetList[j] = action.getContextColumn(j).getRowset().getRowsetId();
						}
						// Walks backwards over contiguous single-column generate-context rows and
						// stops at the first row that breaks that shape or has a different number
						// of context columns. A row whose ids differ is skipped but does not end
						// the walk.
						for (int rowIdx = nextRowIndex - 2; rowIdx > -1; rowIdx--) {
							AbstractOLAPRow beforePreviousRow = rows.get(rowIdx);
							if (beforePreviousRow.isCycle() || beforePreviousRow.getNumberOfColumns() != 1 || beforePreviousRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null) == null) {
								break;
							}
							action = (GenerateContext) beforePreviousRow.getFirstColumn().getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
							if (action.getNumberOfContextColumns() != rowSetList.length) {
								break;
							}
							int j = 0;
							for (j = 0; j < action.getNumberOfContextColumns(); j++) {
								if (rowSetList[j] != action.getContextColumn(j).getRowset().getRowsetId()) {
									break;
								}
							}
							// Each matching row is reopened and becomes the next row index; as the
							// walk goes backwards the earliest match wins. Example: tag at index
							// 3, rows 2, 1 and 0 all over rowsets [7,9] gives a restart at index
							// 0.
							if (j == action.getNumberOfContextColumns()) {
								if (!restart) {
									previousRow.setDone(false);
									restart = true;
								}
								this.setNextRowIndex(rowIdx);
								beforePreviousRow.setDone(false);
							}
						}
					}
				}
			}
		}
		return restart;
	}

	/**
	 * Walks the nested rows from nextRowIndex. Each row is first filtered by rejection history,
	 * tuple position, hierarchy and done state, then mapped; the outcome updates removal,
	 * unbalanced tuples and done flags. The first row that maps ends the walk with success; a
	 * rejection either continues, restarts the walk or fails. Falling off the end marks the cycle
	 * done and fails.
	 */
	private int mapTupleToRows(ITuple aTuple, boolean contextColumnMapped, int nextRowIndex) {
		OLAPContextColumn contextColOfThis = (OLAPContextColumn) getFirstColumn();
		boolean lockerTagNotSeen = false;
		AbstractOLAPRow nextRow = rows.get(nextRowIndex);
		// Without a context column of its own, a locked nested cycle whose tuple position holds a tag member makes
		// the mapping start one row earlier.
		AbstractOLAPColumn firstColumnOfThis = getFirstColumn();
		// With no context column of its own, a locked nested cycle whose position holds a tag
		// makes the walk begin one row earlier, at the row expected to hold that tag.
		if (firstColumnOfThis == null && nextRow.isCycle() && ((OLAPContextColumn) nextRow.getFirstColumn()).isLocked() == 1) {
			int tuplePosition = nextRow.getFirstColumn().getTuplePosition();
			if (CalcMemberReferencePrefixes.isTag(aTuple.getMember(tuplePosition))) {
				// The row before the nested cycle is the one expected to hold the tag.
				AbstractOLAPRow prevRow = nextRowIndex > 0 ? rows.get(nextRowIndex - 1) : null;
				if (prevRow != null && prevRow.getFirstColumn().accept(aTuple, false)) {
					prevRow.resetDone();
					nextRowIndex--;
				}
			}
		}
		for (int rowIndex = nextRowIndex; rowIndex < rows.size(); rowIndex++) {
			boolean isLastRow = (rowIndex == rows.size() - 1);
			// Set when a row with a lock-context action failed to map: the row right after it is
			// skipped, and when that skipped row is the last one the cycle is marked done with a
			// reset pending.
			if (lockerTagNotSeen) {
				if (isLastRow) {
					this.stResetCycle = true;
					this.setDone(true);
				}
				lockerTagNotSeen = false;
				continue;
			}
			AbstractOLAPRow currentRow = rows.get(rowIndex);
			// A row that already rejected this same tuple earlier in the round ends mapping with
			// failure, which stops DO_MAP_ROWS restarts from repeating forever.
			if (stNoMatchRowsForInTuple.hasRowBeenRejectedForTuple(aTuple, currentRow.getId())) {
				this.setDone(true);
				return MAP_ROWS_FAIL;
			}

			// Only rows whose first column starts at the last mapped member position or the one
			// after it are considered. Example: last mapped index 2 admits rows starting at
			// positions 2 or 3.
			if (!((this.getIterator().getIndexOfLastMappedMember() == currentRow.getFirstColumn().getTuplePosition()) || (this.getIterator().getIndexOfLastMappedMember() == (currentRow.getFirstColumn().getTuplePosition() - 1)))) {
				continue;
			}
			// Without a mapped context column, a nested normalization cycle over a hierarchy other
			// than this cycle's is skipped.
			if (!contextColumnMapped && currentRow.isCycle() && ((OLAPRowCycle)currentRow).getFirstColumn()!= null){
				OLAPContextColumn currContextColumn = (OLAPContextColumn) ((OLAPRowCycle)currentRow).getFirstColumn();
				if (contextColOfThis != null && currContextColumn.isHierarchyNormalization() && !contextColOfThis.getHierarchy().equals(currContextColumn.getHierarchy())) {
					continue;
				}
			}
			if (currentRow.isDone()) {
				continue;
			}
			boolean isTupleMappedToRow = false;
			// A row whose first column uses neither calculated-member nor nested-level-calculation
			// replacement rules.
			boolean isNotCMRow = (currentRow.getFirstColumn().getRulesType() != EdgeMappingRules.CM_TYPE) && (currentRow.getFirstColumn().getRulesType() != EdgeMappingRules.NLC_REPLACEMENT_TYPE);
			boolean isNestedCMCycle = contextColumnMapped && currentRow.isCycle() && !isNotCMRow;
			boolean isCurrentRowCycle = currentRow.isCycle();
			// An unbalanced filler tag row that produced no tuple precedes the current row.
			boolean isUnbalancedCompensationAfterFillertag = false;
			// True when the previous row is a filler-tag row on an unbalanced column that produced
			// no tuple, and this cycle's context column is an unbalanced compensation.
			if (rowIndex > 0) {
				AbstractOLAPRow previousRow = rows.get(rowIndex - 1);
				isUnbalancedCompensationAfterFillertag = contextColumnMapped && previousRow.isFillerTagRow() == 1 && previousRow.getFirstColumn().isUnbalanced() && contextColOfThis.isUnbalancedCompensation() && previousRow.getMappedTuple() == null;
			}
			// When none of these holds, namely a mapped and unchanged context column, a
			// single-column calculated-member row and no special case, the row is not mapped again
			// and falls through as a rejection.
			if (!contextColumnMapped || currentRow.getNumberOfColumns() > 1 || isNotCMRow || !contextColOfThis.hasMemberChanged() || isUnbalancedCompensationAfterFillertag || isNestedCMCycle) {
				/*
				 * Save information about a not rendered context column nested by the current cycle. It is needed if
				 * the member accepted by that column is about to be discarded.
				 */
				OLAPRowCycle discardedCycle = null;
				OLAPContextColumn notRenderedContextColumn = null;
				if (currentRow.isCycle()) {
					discardedCycle = (OLAPRowCycle) currentRow;
					notRenderedContextColumn = EdgeMappingUtils.isNestingANotRenderedContextColumn(discardedCycle);
				}

				// Do not re-map a row sharing the rules of this cycle's context column while its current member
				// changes.
				if (getFirstColumn() != null && !currentRow.isCycle() && contextColumnMapped && getFirstColumn().getRulesType() != EdgeMappingRules.CM_TYPE && getFirstColumn().getRulesType() == currentRow.getFirstColumn().getRulesType() && getFirstColumn().getRules().sameAs(currentRow.getFirstColumn().getRules()) && getFirstColumn().getPreviousMember() != getFirstColumn().getCurrentMember())
				{
					isTupleMappedToRow = false;
				} else {
					isTupleMappedToRow = currentRow.map(aTuple);
				}
				// A removed nested row makes this cycle removed, unless scanning earlier rows
				// backwards finds one already rendered, or a non-cycle, non-removed row that is
				// done and still has a current member.
				if (currentRow.wasRemoved()) {
					this.setRemoved(true);
					if (rowIndex > 0) {
						for (int prevRowIndex = rowIndex - 1; prevRowIndex > -1; prevRowIndex--) {
							AbstractOLAPRow prevRow = rows.get(prevRowIndex);
							if (prevRow.wasRendered()) {
								// Row still stays non-removed by virtue of its nested rows and
								// context columns being rendered earlier.
								this.setRemoved(false);
								break;
							} else if (!prevRow.isCycle() && !prevRow.wasRemoved()) {
								if (prevRow.isDone() && prevRow.getFirstColumn().getCurrentMember() != null) {
									// Row still stays non-removable by virtue of its nested rows and
									// context columns being mapped earlier.
									this.setRemoved(false);
									break;
								}
							}
						}
					}
				} else {
					this.setRemoved(false);
				}
				// A nested cycle asked for the same tuple to be retried; failure makes the
				// iteration start again from the first inner row. The cycle is not marked done
				// here.
				if (isCurrentRowCycle && this.getIterator().isRetrySameTupleIn()) { // we need to restart work from the
																					// first inner row
					return MAP_ROWS_FAIL;
				}

				// Unbalanced bookkeeping applies only when the context column is unbalanced and
				// this cycle nests the same hierarchy; the filler-tag, single-hierarchy and
				// multi-hierarchy cases differ below.
				if ((contextColOfThis != null) && contextColOfThis.isUnbalanced() && this.isNestingSameHierarchy()) {
					if (!isNestingAFillerTag()) {
						if (!isMultiHierarchy())
						{
							// The nested row failed after the context column matched, so the
							// context members alone become this cycle's pending unbalanced tuple,
							// unless hierarchize is combined with normalization.
							if (!isTupleMappedToRow && contextColumnMapped && (!isUsingHierarchize() || !contextColOfThis.isHierarchyNormalization())) {
								int numOfTupleMembers = aTuple.getMembers().length;
								mapUnbalancedTuple(numOfTupleMembers);
							}
							// A nested row mapped without the context column, so any pending
							// unbalanced tuple is dropped, except when the nested cycle still
							// carries one of its own.
							if (isTupleMappedToRow && !contextColumnMapped && (!isCurrentRowCycle || ((OLAPRowCycle) currentRow).getUnbalancedTuple() == null)) {
								this.setUnbalancedTuple(null);
							}

							if (!isTupleMappedToRow && !contextColumnMapped && contextColOfThis.isLocked() == 1) {
								int numOfTupleMembers = aTuple.getMembers().length;
								mapUnbalancedTuple(numOfTupleMembers);
							}

						} else {
							// if here we are in multi hiearchy
							if (isTupleMappedToRow && contextColumnMapped && !isCurrentRowCycle && ((OLAPRow) currentRow).isHierarchyNormalization()) {
								int numOfTupleMembers = aTuple.getMembers().length;
								((OLAPRow) currentRow).mapUnbalancedTuple(numOfTupleMembers);
							}

							if (isTupleMappedToRow && !contextColumnMapped && (!isCurrentRowCycle || ((OLAPRowCycle) currentRow).getUnbalancedTuple() == null)) {
								this.setUnbalancedTuple(null);
							}
						}
					} else {
						// A filler-tag row of value -1 that mapped builds its own unbalanced
						// tuple, unless every row in this cycle carries a remove action.
						if (isTupleMappedToRow && contextColumnMapped && !isCurrentRowCycle && ((OLAPRow) currentRow).isFillerTagRow() == -1)
						{
							if (!areAllRowsRemoved()) {
								int numOfTupleMembers = aTuple.getMembers().length;
								((OLAPRow) currentRow).mapUnbalancedTuple(numOfTupleMembers);
							}
						}
						// An unbalanced compensation column has consumed the pending tuple, so the
						// whole tree's pending unbalanced tuples are cleared from the root.
						if (isTupleMappedToRow && contextColumnMapped && !isCurrentRowCycle && ((OLAPRow) currentRow).getColumn(0).isUnbalancedCompensation()) {
							// the pending unbalanced tuple has been handled
							this.getRootRowCycle().clearUnbalancedTuple();
						}
						if (isTupleMappedToRow && !contextColumnMapped && (!isCurrentRowCycle || ((OLAPRowCycle) currentRow).getUnbalancedTuple() == null)) {
							this.setUnbalancedTuple(null);
						}
					}
				}
				// A mapped nested cycle passes its unbalanced tuple upward. With the same
				// hierarchy, this cycle's context member is linked under the member at the context
				// position; with another hierarchy, that position is replaced by the new context
				// member in a new Tuple.
				if (isTupleMappedToRow && isCurrentRowCycle) {
					if (((OLAPRowCycle) currentRow).getUnbalancedTuple() != null) {
						ITuple unbalancedTuple = ((OLAPRowCycle) currentRow).getUnbalancedTuple();
						if (firstColumnOfThis != null) {
							ContextMember context = firstColumnOfThis.createContextMember();
							if (firstColumnOfThis.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE)) {
								GenerateContext generateContext = (GenerateContext) firstColumnOfThis.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
								context = generateContext.createContextMember(context);
							}
							if (currentRow.getFirstColumn().getHierarchy().equals(firstColumnOfThis.getHierarchy())) {
								ContextMember member = (ContextMember) unbalancedTuple.getMember(firstColumnOfThis.getTuplePosition());
								EdgeMappingUtils.setContextMember(context, member);
							} else {
								IMember[] members = unbalancedTuple.getMembers();
								members[firstColumnOfThis.getTuplePosition()] = context;
								unbalancedTuple = new Tuple(members);
							}
						}
						setUnbalancedTuple(unbalancedTuple);
					} else {
						setUnbalancedTuple(null);
					}
				}
				// The nested cycle rejected the tuple although its context column accepted a member that was never
				// rendered.
				if (!isTupleMappedToRow && isCurrentRowCycle && notRenderedContextColumn != null) {
					IMember previouslyAcceptedMember = notRenderedContextColumn.getCurrentMember();

					if (previouslyAcceptedMember != null) {
						StringBuilder discardingContextMember = new StringBuilder("We are about to discard context member: "); //$NON-NLS-1$
						discardingContextMember.append(previouslyAcceptedMember.getUniqueName());
						discardingContextMember.append("."); //$NON-NLS-1$
						// handle unbalanced leaf - the mapped tuple is taken from the discarded cycle.
						if (discardedCycle.getUnbalancedTuple() != null) {
							AbstractOLAPColumn.handlePendingUnbalancedLeaf(aTuple, discardedCycle, notRenderedContextColumn);
							ITuple mappedTuple = discardedCycle.getMappedTuple();
							this.setMappedTuple(mappedTuple);
							this.setLinkedRowRendered();
							return MAP_ROWS_SUCCEDD;
						}
						OLAPRowCycle notRenderedCycle = (OLAPRowCycle) notRenderedContextColumn.getParentRow();
						boolean mixedRuleType = (notRenderedContextColumn.getRulesType() == EdgeMappingRules.MUN_AND_LUN_TYPE) || (notRenderedContextColumn.getRulesType() == EdgeMappingRules.MUN_AND_HUN_TYPE);
						if (notRenderedCycle.isNestingSameHierarchy() && mixedRuleType) {
							String notRenderedUniqueName = notRenderedContextColumn.getCurrentMember().getUniqueName();
							if (EdgeMappingUtils.isCalculatedMemberUniqueName(notRenderedUniqueName)) {
								AbstractOLAPColumn.handleCalculationAddedToLevelSet(aTuple, discardedCycle, notRenderedContextColumn);
								this.setLinkedRowRendered();
								return MAP_ROWS_SUCCEDD;
							}
						}

						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, discardingContextMember.toString());
					}
				}
				// An unbalanced non-cycle row that already holds a mapped tuple has consumed the
				// pending state, so the root clears it throughout the tree.
				if (isTupleMappedToRow && currentRow.getFirstColumn().isUnbalanced() && !isCurrentRowCycle && currentRow.getMappedTuple() != null) {
					// Already mapped, use the mappedTuple
					this.getRootRowCycle().clearUnbalancedTuple();

				}

				// Advances the last mapped index to the tuple position of the row's last column,
				// so the next row must start at or right after it.
				if (isTupleMappedToRow && !isCurrentRowCycle) {
					this.getIterator().setIndexOfLastMappedMember(currentRow.getColumn(currentRow.getNumberOfColumns() - 1).getTuplePosition());
				}

				// A failed row with a lock-context action makes the next row be skipped (see
				// lockerTagNotSeen).
				if (!isTupleMappedToRow && currentRow.doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE)) {
					lockerTagNotSeen = true;
					continue;
				}
			}

			if (isTupleMappedToRow) {
				if (!isCurrentRowCycle) {
					((OLAPRow) currentRow).setHierarchyNomalizationFlag();
				}

				// A normalization cycle returns as soon as a nested row maps, skipping the
				// last-row done logic below. When the root holds a postponed input, the mapped
				// tuple is rebuilt with this cycle's context member at the context position,
				// either linked to the existing member or put in its place.
				if (isCurrentRowForHierNormalization()) {
					if (!isCurrentRowCycle && currentRow.isDone() && this.getNumberOfRows() > (rowIndex + 1)) {
						this.setNextRowIndex(rowIndex + 1);
					}
					if (this.getRootRowCycle().getstPostponedInputForHandlingPrevUnbalanced() != null) {
						ITuple mappedTuple = currentRow.getMappedTuple();
						ContextMember targetMember = (ContextMember) mappedTuple.getMember(firstColumnOfThis.getTuplePosition());
						ContextMember context = firstColumnOfThis.createContextMember();
						if (targetMember != null) {
							EdgeMappingUtils.setContextMember(context, targetMember);
						} else {
							IMember[] mappedMembers = mappedTuple.getMembers();
							mappedMembers[firstColumnOfThis.getTuplePosition()] = context;
							mappedTuple = new Tuple(mappedMembers);
						}
						this.setMappedTuple(mappedTuple);
					}
					this.setLinkedRowRendered();
					return MAP_ROWS_SUCCEDD;
				}

				// A nested cycle mapped while the parent cycle's context member changed, so it is
				// treated as never rendered.
				if (isCurrentRowCycle && contextColumnMapped && getParentRow().getFirstColumn() != null && getParentRow().getFirstColumn().hasMemberChanged()) {
					((OLAPRowCycle) currentRow).setEverRendered(false);
				}

				// After the last row maps, the cycle is done when that row is done and every
				// context column up the parent chain has applied all its MUN rules; otherwise it
				// is done only if the row and every one of those context columns are done.
				if (isLastRow) {
					boolean done = currentRow.isDone();
					boolean explicitMemberContextIsDone = true;
					// walk up the parentRow tree finding context members in the trees hierarchy.
					// We want to check "done" states
					AbstractOLAPRow currParentRow = this;
					// Stops at the first ancestor without a context column; each step reads that
					// ancestor's first column as an OLAPContextColumn.
					while (currParentRow.getFirstColumn() != null) {
						OLAPContextColumn currContextColumn = (OLAPContextColumn) currParentRow.getFirstColumn();
						done = done && currContextColumn.isDone();
						explicitMemberContextIsDone = explicitMemberContextIsDone && currContextColumn.isMUNTypeAndAllRulesHaveBeenApplied();
						currParentRow = currParentRow.getParentRow();
					}
					if (currentRow.isDone() && explicitMemberContextIsDone) {
						this.setDone(true);
					} else {
						this.setDone(done);
					}
					// The last row finished but the cycle did not, so the next map call restarts
					// from the first row.
					if (currentRow.isDone() && !this.isDone()) {
						this.stResetCycle = true;
					}
					// Two consecutive rows rendering measure details require a cycle reset.
					if (rowIndex > 0 && !isCurrentRowCycle && ((OLAPRow) currentRow).containsMeasureDetailColumn()) {
						AbstractOLAPRow previousRow = rows.get(rowIndex - 1);
						if (!previousRow.isCycle() && ((OLAPRow) previousRow).containsMeasureDetailColumn()) {
							this.stResetCycle = true;
						}
					}
				} else {
					// A finished row that is not the last moves the next pass to the following
					// row.
					if (currentRow.isDone() && this.getNumberOfRows() > (rowIndex + 1)) {
						this.setNextRowIndex(rowIndex + 1);
					}
				}
				// A top-level cycle only strips the row's unneeded members. A nested cycle first
				// links its context via applySameHierarchyContext and then replays the pending
				// relocation columns over a snapshot of the list, so columns added during the
				// replay wait for the next pass.
				ITuple mappedTuple = currentRow.getMappedTuple();
				if (mappedTuple != null) {
					this.setMappedTuple(mappedTuple);
					if (getParentRow() == null) // if this cycle is a top level cycle, we should remove the tupple members
												// from the row
					{
						removeTupleMembers(currentRow, mappedTuple);
						this.setLinkedRowRendered();
						return MAP_ROWS_SUCCEDD;
					} else {
						applySameHierarchyContext(currentRow);
						// Each pending column's row receives the current mapped tuple, runs its
						// actions and hands its result back, so the columns are applied one after
						// another on the same tuple.
						if (getColumnsWithPendingRelocNLCalc() != null) {
							List<AbstractOLAPColumn> pendingAction = new ArrayList<>();
							pendingAction.addAll(getColumnsWithPendingRelocNLCalc());
							for (AbstractOLAPColumn currColumn : pendingAction) {
								currColumn.getParentRow().setMappedTuple(getMappedTuple());
								currColumn.applyActions(5, 5);
								setMappedTuple(currColumn.getParentRow().getMappedTuple());
							}
						}
					}
				}

				// A done row no longer counts as linked-rendered once its tuple has been passed
				// on.
				if (currentRow.isDone()) {
					currentRow.setLinkedRowRendered(false);
				}
				this.setLinkedRowRendered();
				return MAP_ROWS_SUCCEDD;
			} else {
				// skip an unbalanced filler tag row when the context column is an unbalanced compensation
				if (contextColumnMapped && contextColOfThis.isUnbalancedCompensation() && currentRow.isFillerTagRow() == 1 && currentRow.getFirstColumn().isUnbalanced()) {
					// Steps past the filler-tag row from the index the walk began at, then reruns
					// the walk through DO_MAP_ROWS.
					setNextRowIndex(nextRowIndex + 1);
					return DO_MAP_ROWS;
				}
				// The rejection is recorded so that a restarted pass fails at this row instead of
				// trying it again.
				stNoMatchRowsForInTuple.addRejectedRowForTuple(aTuple, currentRow.getId());
				if (isLastRow) {
					// Clear the current members so that the cycle can start from a different position.
					currentRow.clearCurrentMembers();
					// Reported as success with a reset pending, so the outer context column moves
					// on to its next member.
					if (contextColumnMapped && isNestingSameHierarchy() && !isMultiHierarchy()) {
						// Bail out and let another context column advance in its context sets.
						this.stResetCycle = true;
						this.setLinkedRowRendered();
						return MAP_ROWS_SUCCEDD;
					}
					// The partial reset keeps the rejection record, so a restarted pass ends with
					// failure as soon as it reaches a row that has already rejected this tuple.
					if (stNoMatchRowsForInTuple.getNumberOfRejectedRows() != rows.size()) {
						// Some rows have not rejected this tuple yet: restart the cycle after a partial reset.
						partialResetCycle();
						return DO_MAP_ROWS;
					}
				}
				continue;
			}
		}
		// No row could map the tuple from nextRowIndex onward, so this cycle is exhausted for it.
		this.setDone(true);
		return MAP_ROWS_FAIL;
	}

	/**
	 * This method applies context members if next row is same in hierarchy.
	 * 
	 * @param row
	 *            The AbstractOLAPRow whose mapped tuple is completed with the context of this cycle.
	 */
	public void applySameHierarchyContext(AbstractOLAPRow row) {
		// Links this cycle's context member into the row's mapped tuple at the context column's
		// position, then strips members the row does not own. Returns early when the member at
		// that position already comes from this context, directly or through its chain of context
		// members; the chain walk stops at once when the row is in another hierarchy. A ragged
		// column under hierarchize without a current member leaves the tuple unchanged.
		ContextMember targetMember = null;
		ITuple mappedTuple = row.getMappedTuple();
		AbstractOLAPColumn firstColumnOfThis = getFirstColumn();
		if (firstColumnOfThis.getCurrentMember() == null && firstColumnOfThis.isRagged() && isUsingHierarchize()) {
			return;
		}
		AbstractOLAPColumn firstColumnOfRow = row.getFirstColumn();
		boolean firstColumnOfRowIsCM = (firstColumnOfRow.getRulesType() == EdgeMappingRules.CM_TYPE);
		// A calculated member row with a nested level calculation from another data item only applies its own
		// row actions.
		if (firstColumnOfRowIsCM && !firstColumnOfRow.isContextMember()) {
			// A calculated-member row with a relocating nested-level calculation from another data
			// item only runs its own row actions; a data item index of -1 on this cycle's column
			// disables this shortcut.
			boolean isNLCalcCase = false;
			for (int i = 1; i < row.getNumberOfColumns(); i++) {
				AbstractOLAPColumn column = row.getColumn(i);
				if (column.doesActionTypeApplies(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE)) {
					isNLCalcCase = true;
					break;
				}
			}
			if (isNLCalcCase) {
				if (firstColumnOfThis.getDataItemIndex() != firstColumnOfRow.getDataItemIndex() && firstColumnOfThis.getDataItemIndex() != -1) {
					if (!row.isCycle()) {
						((OLAPRow) row).applyRowActions(5, 5);
						mappedTuple = row.getMappedTuple();
						removeTupleMembers(row, mappedTuple);
					}
					return;
				}
			}
		}

		// The member at the context position is either a ContextMember or null; null leads to the
		// branch that writes the new context member straight into the tuple array.
		targetMember = (ContextMember) mappedTuple.getMember(firstColumnOfThis.getTuplePosition());
		boolean isSameHierNestedLevelsCase = row.getFirstColumn().getHierarchy().equals(firstColumnOfThis.getHierarchy());
		if (targetMember != null && isTheSameAsContextMemberOfThis(targetMember)) {
			if (!row.isCycle()) {
				((OLAPRow) row).applyRowActions(5, 5);
			}
			removeTupleMembers(row, mappedTuple);
			return;
		}
		ContextMember contextOftargetMember = null;
		// Follows the chain of context members; the column lookup result is only checked for null,
		// and an id of -1 anywhere in the chain is an internal error.
		while (targetMember != null && targetMember.getContextMember() != null) {
			if (!isSameHierNestedLevelsCase) {
				removeTupleMembers(row, mappedTuple);
				return;
			}
			contextOftargetMember = targetMember.getContextMember();
			int contextOftargetMemberId = contextOftargetMember.getOlapEdgeMappingColumnId();
			if (contextOftargetMemberId == -1) {
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, TARGET_MEMBER_COLUMN_EQ_XOLAP_EDGE_MAPPING_UNKNOWN_INT_VALUE);
			}
			AbstractOLAPColumn contextOftargetMemberColumn = getRootRowCycle().findColumnById(contextOftargetMemberId);

			if (contextOftargetMemberColumn != null && isTheSameAsContextMemberOfThis(targetMember.getContextMember())) {
				if (!row.isCycle()) {
					((OLAPRow) row).applyRowActions(5, 5);
				}
				removeTupleMembers(row, mappedTuple);
				return;
			}

			targetMember = contextOftargetMember;
		}

		// createContextMember may hand back the column's current member instance; that identity is
		// detected so that copy-context and the row actions below are not applied to it twice.
		ContextMember currentMemberOfThis = null;
		if (firstColumnOfThis.getCurrentMember().isContextMember()) {
			currentMemberOfThis = (ContextMember) firstColumnOfThis.getCurrentMember();
		}
		ContextMember aContextMember = firstColumnOfThis.createContextMember();
		if (aContextMember == null)
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "aContextMember == null"); //$NON-NLS-1$
		aContextMember = EdgeMappingUtils.applyRenamingActions(firstColumnOfThis, aContextMember);
		boolean isReusingContextMember = (currentMemberOfThis != null && currentMemberOfThis == aContextMember);
		if (!isReusingContextMember) {
			CopyContext copyContext = (CopyContext) firstColumnOfThis.getActionOfTypeForMUN(ActionTypeEnum.COPY_CONTEXT_TYPE, null);
			if (copyContext != null) {
				ContextMember contextToSet = copyContext.getContextMember();
				aContextMember.setContextMember(contextToSet);
			}
		}

		// A target member with a rowset gets the context attached; the first row column at the
		// same tuple position copies the context's names and captions when it uses
		// calculated-member rules.
		if (targetMember != null && targetMember.getRowset() != null) {
			targetMember.setContextMember(aContextMember);

			for (int k = 0; k < row.getNumberOfColumns(); k++) {
				AbstractOLAPColumn currColumn = row.getColumn(k);
				if (currColumn.getTuplePosition() == firstColumnOfThis.getTuplePosition()) {
					if (currColumn.getRulesType() == EdgeMappingRules.CM_TYPE) {
						if (targetMember.getBaseMember() instanceof Member) {
							Member basemember = (Member) targetMember.getBaseMember();
							basemember.setName(aContextMember.getBaseMember().getName());
							basemember.setCaption(aContextMember.getBaseMember().getCaption());

						}
						targetMember.setCalculatedMemberName(aContextMember.getCalculatedMemberName());
						targetMember.setCalculatedMemberCaption(aContextMember.getCalculatedMemberCaption());
					}
					break;
				}
			}
		} else {
			IMember[] tupleMembers = mappedTuple.getMembers();
			// no targetMembers coming back -
			tupleMembers[firstColumnOfThis.getTuplePosition()] = aContextMember;
		}

		if (!isReusingContextMember) {
			applyRowActions(3, 4);
		}

		// Finds the first row column with a relocation action and records whether its destination
		// slot in the mapped tuple is empty.
		boolean destinationMemberIsNull = false;
		RelocateNestedLevelCalculation rnlcAction = null;
		if (!row.isCycle()) {
			for (int k = 0; k < row.getNumberOfColumns(); k++) {
				AbstractOLAPColumn currColumn = row.getColumn(k);
				rnlcAction = (RelocateNestedLevelCalculation) currColumn.getActionOfTypeForMUN(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE, null);
				if (rnlcAction != null) {
					int to = rnlcAction.getTo();
					destinationMemberIsNull = mappedTuple.getMember(to) == null;
					break;
				}
			}
		}
		// A relocation not yet applied and with a filled destination is run now, and the row's
		// updated tuple is used afterwards.
		if (rnlcAction != null && !rnlcAction.isApplied() && !destinationMemberIsNull) { // the relocation is still pending
			((OLAPRow) row).applyRowActions(5, 5);
			mappedTuple = row.getMappedTuple();
		} else if (row.isCycle()) {
			boolean mappedTupleHasNullMember = false;
			IMember[] tupleMembers = mappedTuple.getMembers();
			for (IMember currMember : tupleMembers) {
				if (currMember == null) {
					mappedTupleHasNullMember = true;
					break;
				}
			}
			if (!mappedTupleHasNullMember) {
				// find the innermost column and apply the row actions of its row
				int innermostColumnId = ((ContextMember) tupleMembers[tupleMembers.length - 1]).getOlapEdgeMappingColumnId();
				if (innermostColumnId != -1) {
					AbstractOLAPColumn innermostColumn = findColumnById(innermostColumnId);
					if (innermostColumn != null && !innermostColumn.isContext()) {
						OLAPRow innermostRow = (OLAPRow) innermostColumn.getParentRow();
						innermostRow.applyRowActions(5, 5);
						ITuple innermostMappedTuple = innermostRow.getMappedTuple();
						if (innermostMappedTuple.getMembers().length < mappedTuple.getMembers().length) {
							IMember[] newTupleMembers = new IMember[innermostMappedTuple.getMembers().length];
							for (int k = 0; k < newTupleMembers.length; k++) {
								newTupleMembers[k] = mappedTuple.getMember(k);
							}
							ITuple newTuple = new Tuple(newTupleMembers);
							row.setMappedTuple(newTuple);
							this.setMappedTuple(newTuple);
							mappedTuple = newTuple;
						}
					}
				}
			}
		}
		removeTupleMembers(row, mappedTuple);
	}

	/**
	 * @param targetMember
	 * @return Returns true if the target member was produced by the context column of this cycle.
	 */
	private boolean isTheSameAsContextMemberOfThis(ContextMember targetMember) {
		// Resolves the member's column through the root cycle; context-member columns and
		// non-calculation normalization columns stand for the context column of their grandparent
		// row. Both ids are compared as int values, and an unknown or -1 id throws.
		AbstractOLAPColumn firstColumnOfThis = getFirstColumn();
		int targetMemberId = targetMember.getOlapEdgeMappingColumnId();
		AbstractOLAPColumn targetMemberColumn = null;
		if (targetMemberId == -1) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, TARGET_MEMBER_COLUMN_EQ_XOLAP_EDGE_MAPPING_UNKNOWN_INT_VALUE);
		}
		targetMemberColumn = getRootRowCycle().findColumnById(targetMemberId);
		if (targetMemberColumn == null) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "targetMemberColumn == null"); //$NON-NLS-1$
		}

		if (targetMemberColumn.isContextMember() || (targetMemberColumn.isHierarchyNormalization() && !targetMemberColumn.isCalculationCM())) {
			targetMemberId = targetMemberColumn.getParentRow().getParentRow().getFirstColumn().getId();
		}
		return (targetMemberId == firstColumnOfThis.getId().intValue());
	}

	/**
	 * Detach the non-relevant tuple members of the given row from mappedTuple and set the result as mapped tuple.
	 * 
	 * @param row
	 * @param mappedTuple
	 */
	private void removeTupleMembers(AbstractOLAPRow row, ITuple mappedTuple) {
		// Only non-cycle rows strip members, and only when this cycle already holds a mapped
		// tuple; otherwise the mapped tuple is left as it is.
		if (!row.isCycle() && getMappedTuple() != null) {
			mappedTuple = ((OLAPRow) row).removeTupleMembers(mappedTuple);
			this.setMappedTuple(mappedTuple);
		}
	}

	/**
	 * Clears per-tuple mapping results here and in every nested row before each new tuple.
	 */
	@Override
	protected void resetMapping() {
		super.resetMapping();
		for (AbstractOLAPRow row : rows) {
			row.resetMapping();
		}
	}

	public AbstractOLAPRow getRow(int index) {
		return rows.get(index);
	}

	public int getNumberOfRows() {
		return rows.size();
	}

	public int getRowIndex(AbstractOLAPRow row) {
		return rows.indexOf(row);
	}

	public void setCurrentRowIsForHierNormalization(boolean isHierNormalization) {
		this.stIsCurrentRowForHierNormalization = isHierNormalization;
	}

	private void resetNextRowIndex() {
		stNextRowIndex = 0;
	}

	public int getNextRowIndex() {
		return stNextRowIndex;
	}

	/**
	 * An index at or past rows.size() is an internal error; callers step forward only after
	 * checking that a following row exists.
	 */
	public void setNextRowIndex(int aNextRowIndex) {
		if (aNextRowIndex >= this.rows.size()) {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "aNextRowIndex >= this.rows.size()"); //$NON-NLS-1$
		}
		stNextRowIndex = aNextRowIndex;
	}

	/**
	 * Searches this cycle's own columns first, then nested rows in order. Meeting a row whose id
	 * is already in visited returns null at once, even if later rows were not searched.
	 */
	@Override
	public AbstractOLAPColumn findColumnById(Integer targetId, List<Integer> visited) {
		AbstractOLAPColumn targetColumn = super.findColumnById(targetId, visited);
		if (targetColumn != null) {
			return targetColumn;
		}
		for (AbstractOLAPRow row : rows) {
			if (visited.contains(row.getId())) {
				return null;
			}
			targetColumn = row.findColumnById(targetId, visited);
			if (targetColumn != null) {
				return targetColumn;
			}
		}
		return null;
	}

	/**
	 * This cycle itself is delegated to the base lookup; otherwise nested rows are searched first,
	 * stopping at a visited row, and the base lookup is the last fallback.
	 */
	@Override
	public AbstractOLAPRow findRowById(Integer targetId, List<Integer> visited, Integer boundary) {
		AbstractOLAPRow targetRow = null;

		if (getId().equals(targetId)) {
			return super.findRowById(targetId, visited, boundary);
		}

		for (AbstractOLAPRow row : rows) {
			if (visited.contains(row.getId())) {
				return null;
			}
			targetRow = row.findRowById(targetId, visited, boundary);
			if (targetRow != null) {
				return targetRow;
			}
		}

		targetRow = super.findRowById(targetId, visited, boundary);
		if (targetRow != null) {
			return targetRow;
		}
		return null;
	}

	@Override
	protected void getTabularMeasures(Set<RSAPIDataItem> tabularMeasures) {
		super.getTabularMeasures(tabularMeasures);
		for (AbstractOLAPRow row : rows) {
			row.getTabularMeasures(tabularMeasures);
		}
	}

	@Override
	public void getDataItemIdexesForSummary(int rowsetId, List<Integer> dataItemIdexes) {
		super.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);
		for (AbstractOLAPRow row : rows) {
			row.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);
		}
	}

	/**
	 * A full reset also clears the next row index, the reset flag, all actions and the rejection
	 * record of this and every nested cycle.
	 */
	@Override
	public void reset() {
		super.reset();
		resetCycle();
	}

	/*
	 * Full reset: partial reset plus forgetting the rows rejected for the current tuple.
	 */
	private void resetCycle() {
		// Unlike partialResetCycle, this also forgets which rows rejected the current tuple.
		partialResetCycle();
		stNoMatchRowsForInTuple.clear();
	}

	/*
	 * Reset the nested rows and actions so that the cycle can restart from its first row.
	 */
	private void partialResetCycle() {
		// Nested cycles reset their own index, flag and actions recursively before each row's own
		// partial reset. The rejection record is kept, which lets mapTupleToRows detect repeated
		// rejections after a restart.
		for (AbstractOLAPRow row : rows) {
			if (row.isCycle()) {
				((OLAPRowCycle) row).partialResetCycle();
			}
			row.partialReset();
		}
		for (IEdgeElementMappingAction action : actions) {
			action.reset();
		}
		this.resetNextRowIndex();
		this.stResetCycle = false;
	}

	public boolean isCurrentRowForHierNormalization() {
		return this.stIsCurrentRowForHierNormalization;
	}

	public boolean isNestingSameHierarchy() {
		return isNestingSameHierarchy;
	}

	public void setNestingSameHierarchy(boolean value) {
		isNestingSameHierarchy = value;
	}

	public boolean isUsingHierarchize() {
		return isUsingHierarchize;
	}

	/**
	 * Only cycles whose context column belongs to the given hierarchy change their flag, but the
	 * call always recurses, including through cycles without a context column.
	 */
	public void setUsingHierarchize(IHierarchy hierarchy, boolean value) {
		if (getFirstColumn() != null) {
			if (hierarchy.equals(getFirstColumn().getHierarchy())) {
				isUsingHierarchize = value;
			}
		}
		for (AbstractOLAPRow row : rows) {
			if (row.isCycle()) {
				((OLAPRowCycle) row).setUsingHierarchize(hierarchy, value);
			}
		}
	}

	/**
	 * Only looks at direct rows; detail rows inside nested cycles are not found here.
	 */
	public boolean containsDetailRows() {
		for (AbstractOLAPRow row : rows) {
			if (!row.isCycle() && ((OLAPRow) row).isDetailRow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reopens this cycle and every nested row so mapping can go over them again.
	 */
	@Override
	public void resetDone() {
		super.resetDone();
		for (AbstractOLAPRow row : rows) {
			row.resetDone();
		}
	}

	@Override
	public AbstractOLAPColumn findColumnById(Integer targetId) {
		AbstractOLAPColumn targetColumn = super.findColumnById(targetId);
		if (targetColumn != null) {
			return targetColumn;
		}
		for (AbstractOLAPRow row : rows) {
			targetColumn = row.findColumnById(targetId);
			if (targetColumn != null) {
				return targetColumn;
			}
		}
		return null;
	}

	/**
	 * Flags the columns that produced the members of the mapped tuple, and their context columns, as rendered.
	 * 
	 * @param mappedTuple
	 */
	public void flagRenderedColumns(ITuple mappedTuple) {
		// Valid only on a cycle without a context column and with a non-null tuple; anything else
		// traces the tree state and throws. Column ids are gathered from every context member in
		// tuple order.
		if (this.getFirstColumn() == null && mappedTuple != null) {
			List<Integer> mappedColumnIds = new ArrayList<Integer>();
			IMember[] members = mappedTuple.getMembers();
			for (int i = 0; i < members.length; i++) {
				if (members[i] == null) {
					// Assert since we shouldn't reach here
					this.getIterator().traceMappingTreeState();
					throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "members[i] == null"); //$NON-NLS-1$
				}
				if (members[i].isContextMember()) {
					ContextMember aContextMember = (ContextMember) members[i];
					List<Integer> ids = aContextMember.getOlapEdgeMappingColumnIds();
					mappedColumnIds.addAll(ids);
				}
			}
			AbstractOLAPColumn aColumn;
			List<Integer> pendingIds = null;
			// The first id is always processed; afterwards only ids listed in the result of the
			// previous column's flagRenderedColumns are, and a null result lets the next id
			// through.
			for (Integer mappedColumnId : mappedColumnIds) {
				if (pendingIds == null || pendingIds.contains(mappedColumnId)) {
					aColumn = this.findColumnById(mappedColumnId);
					if (aColumn == null) {
						continue;
					}
					// flag parent column as rendered
					if ((aColumn.getRulesType() == EdgeMappingRules.CM_TYPE || aColumn.getRulesType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE)) {
						// For calculated-member or replacement columns, the owning cycle's context
						// column is marked rendered and its row not removed; a missing context
						// column is allowed only when the grandparent row is the root cycle.
						AbstractOLAPColumn contextColumn = aColumn.getParentRow().getParentRow().getFirstColumn();
						if (contextColumn == null) {
							if (aColumn.getParentRow().getParentRow() != aColumn.getParentRow().getRootRowCycle()) {
								// Assert since we shouldn't reach here
								this.getIterator().traceMappingTreeState();
								throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "flagRenderedColumns failed!"); //$NON-NLS-1$
							}
						}
						if (contextColumn != null) {
							contextColumn.setRendered(true);
							contextColumn.getParentRow().setRemoved(false);
						}
					}
					pendingIds = aColumn.flagRenderedColumns(mappedColumnIds);
				}
			}
		} else {
			// Assert since we shouldn't reach here
			this.getIterator().traceMappingTreeState();
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "this.getFirstColumn() != null || this.getMappedTuple() == null"); //$NON-NLS-1$
		}
	}

	/**
	 * Rows are copied deeply and added with toTheEnd false, so the placement rules of addRow run
	 * again on the copy. The calculated member list is copied, the hierarchize flag reapplied,
	 * which also recurses into the copied nested cycles, and the parent node shared.
	 */
	@Override
	public AbstractOLAPEdgeElement copy(EdgeElementFactory edgeElementFactory, boolean setAbstractMDXSetProp) {
		OLAPRowCycle newOLAPRowCycle = (OLAPRowCycle) super.copy(edgeElementFactory, setAbstractMDXSetProp);
		if (newOLAPRowCycle.isCycle()) {
			newOLAPRowCycle.setRootRowCycle(getRootRowCycle());
		}
		// add rows duplicate to new OlapRowCycle
		for (AbstractOLAPRow row : rows) {
			newOLAPRowCycle.addRow((AbstractOLAPRow) row.copy(edgeElementFactory, setAbstractMDXSetProp), false);
		}

		if (calculatedMemberList != null) {
			newOLAPRowCycle.getCalculatedMemberMUNList().addAll(calculatedMemberList);
		}

		if (getFirstColumn() != null) {
			newOLAPRowCycle.setUsingHierarchize(getFirstColumn().getHierarchy(), isUsingHierarchize());
		}
		newOLAPRowCycle.setParentXNode(getParentXNode());
		return newOLAPRowCycle;
	}

	/**
	 * Rows are appended in their current order (toTheEnd true), so the copy keeps the same row
	 * order without running placement rules.
	 */
	@Override
	public AbstractOLAPEdgeElement exactCopy(EdgeElementFactory edgeElementFactory) {
		OLAPRowCycle newOLAPRowCycle = (OLAPRowCycle) super.exactCopy(edgeElementFactory);
		for (AbstractOLAPRow row : rows) {
			newOLAPRowCycle.addRow((AbstractOLAPRow) row.exactCopy(edgeElementFactory), true);
		}

		if (calculatedMemberList != null) {
			newOLAPRowCycle.getCalculatedMemberMUNList().addAll(calculatedMemberList);
		}

		if (getFirstColumn() != null) {
			newOLAPRowCycle.setUsingHierarchize(getFirstColumn().getHierarchy(), isUsingHierarchize());
		}
		newOLAPRowCycle.setParentXNode(getParentXNode());
		return newOLAPRowCycle;
	}

	/**
	 * Pairs this cycle's rows with the other cycle's rows by index, so the other cycle needs at
	 * least as many rows; a non-cycle argument leaves everything unchanged.
	 */
	@Override
	public void updateMissingAbstractMDXSetProp(AbstractOLAPEdgeElement abstractOLAPEdgeElement) {
		if (abstractOLAPEdgeElement.isRow() && ((AbstractOLAPRow) abstractOLAPEdgeElement).isCycle()) {
			super.updateMissingAbstractMDXSetProp(abstractOLAPEdgeElement);
			int rowIndex = -1;
			for (AbstractOLAPRow row : rows) {
				row.updateMissingAbstractMDXSetProp(((OLAPRowCycle) abstractOLAPEdgeElement).getRow(++rowIndex));
			}
		}
	}

	/**
	 * These rebuild and clean-up overrides run the base step on this cycle first, then on each
	 * nested row in list order.
	 */
	@Override
	public void rebuildMUNRules(EdgeElementFactory edgeElementFactory) {
		super.rebuildMUNRules(edgeElementFactory);
		for (AbstractOLAPRow row : rows) {
			row.rebuildMUNRules(edgeElementFactory);
		}
	}

	@Override
	public void rebuildMUNRulesForPowerCubeRootAliases() {
		super.rebuildMUNRulesForPowerCubeRootAliases();
		for (AbstractOLAPRow row : rows) {
			row.rebuildMUNRulesForPowerCubeRootAliases();
		}

	}

	@Override
	public void rebuildMUNRulesForNoMember() {
		super.rebuildMUNRulesForNoMember();
		for (AbstractOLAPRow row : rows) {
			row.rebuildMUNRulesForNoMember();
		}
	}

	@Override
	public void rebuildMUNRulesForReplacedRootMember(BaseMember replacedRootMember, AbstractMDXMember replacement, ActionFactory actionFactory) {
		super.rebuildMUNRulesForReplacedRootMember(replacedRootMember, replacement, actionFactory);
		for (AbstractOLAPRow row : rows) {
			row.rebuildMUNRulesForReplacedRootMember(replacedRootMember, replacement, actionFactory);
		}
	}

	@Override
	public void cleanDeletedMemberDescriptors() {
		super.cleanDeletedMemberDescriptors();
		for (AbstractOLAPRow row : rows) {
			row.cleanDeletedMemberDescriptors();
		}
	}

	/**
	 * Compares by identity, and returns false for an empty cycle.
	 */
	public boolean isLastRow(AbstractOLAPRow row) {
		if (rows.isEmpty())
			return false;
		return rows.get(rows.size() - 1) == row;
	}

	/**
	 * Uses the context column's hierarchy when there is one, else the first row's first column;
	 * null for a cycle with neither.
	 */
	public ICube getCube() {
		if (getFirstColumn() != null) {
			return getFirstColumn().getHierarchy().getDimension().getCube();
		} else if (!rows.isEmpty()) {
			return getRow(0).getFirstColumn().getHierarchy().getDimension().getCube();
		}
		return null;
	}

	/**
	 * @return Returns true if this cycle nests the same ragged hierarchy or any part of it requires an ancestors query.
	 */
	@Override
	public boolean isAncestorsQueryRequired() {
		// A cycle nesting the same ragged hierarchy needs an ancestors query by itself; otherwise
		// the base step and then any nested row decide.
		if ((getFirstColumn() != null) && this.isNestingSameHierarchy && getFirstColumn().getHierarchy().isRagged()) {
			return true;
		}

		if (super.isAncestorsQueryRequired()) {
			return true;
		}
		for (AbstractOLAPRow row : rows) {
			if (row.isAncestorsQueryRequired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All nested rows share one iterator instance, so its last mapped index and retry flag form
	 * one state for the whole tree.
	 */
	@Override
	public void setIterator(XOLAPEdgeMapping.OLAPEdgeMappingIterator anIterator) {
		super.setIterator(anIterator);
		for (AbstractOLAPRow row : rows) {
			row.setIterator(anIterator);
		}
	}

	/**
	 * The base step is not run for this cycle itself; only nested rows receive the remove action.
	 */
	@Override
	public void addRemoveAction(EdgeElementFactory edgeElementFactory) {
		for (AbstractOLAPRow row : rows) {
			row.addRemoveAction(edgeElementFactory);
		}
	}

	@Override
	public void setHierarchyNormalization(boolean value) {
		super.setHierarchyNormalization(value);
		for (AbstractOLAPRow row : rows) {
			row.setHierarchyNormalization(value);
		}

	}

	/**
	 * Created lazily and returned as the live list; copy and exactCopy add to it directly.
	 */
	public List<String> getCalculatedMemberMUNList() {
		if (calculatedMemberList == null) {
			calculatedMemberList = new ArrayList<String>();
		}
		return calculatedMemberList;
	}

	/**
	 * The getter call ensures the list exists before calculatedMemberList is used; duplicates are
	 * ignored.
	 */
	public void addCalculatedMemberMUN(String calcMUN) {
		if (!getCalculatedMemberMUNList().contains(calcMUN)) {
			calculatedMemberList.add(calcMUN);
		}
	}

	/**
	 * Fill a list of columns in edge ordering along the first row of each nested cycle.
	 * 
	 * @param path
	 * @return
	 */
	public List<AbstractOLAPColumn> getFirstPath(List<AbstractOLAPColumn> path) {
		// A null context column is added as null. Example: cycle C with context A whose row 0 is
		// cycle D with context B, whose row 0 has columns X and Y, gives [A, B, X, Y].
		path.add(this.getFirstColumn());
		AbstractOLAPRow row = this.getRow(0);
		if (row.isCycle()) {
			((OLAPRowCycle) row).getFirstPath(path);
		} else {
			for (int i = 0; i < row.getNumberOfColumns(); i++) {
				path.add(row.getColumn(i));
			}
		}
		return path;
	}

	/**
	 * Fill a list of columns in edge ordering along the last row of each nested cycle.
	 * 
	 * @param path
	 * @return
	 */
	public List<AbstractOLAPColumn> getLastPath(List<AbstractOLAPColumn> path) {
		// Mirrors getFirstPath along the last row of each cycle; every cycle on the path must have
		// at least one row.
		path.add(this.getFirstColumn());
		AbstractOLAPRow row = this.getRow(this.getNumberOfRows() - 1);
		if (row.isCycle()) {
			((OLAPRowCycle) row).getLastPath(path);
		} else {
			for (int i = 0; i < row.getNumberOfColumns(); i++) {
				path.add(row.getColumn(i));
			}
		}
		return path;
	}

	/**
	 * Propagates the root to every nested row, and nested cycles pass it further down.
	 */
	@Override
	public void setRootRowCycle(OLAPRowCycle aRootRowCycle) {
		this.rootRowCycle = aRootRowCycle;
		for (AbstractOLAPRow row : rows) {
			row.setRootRowCycle(aRootRowCycle);
		}
	}

	/**
	 * Transient state: the tuple built for a pending unbalanced mapping.
	 */
	public ITuple getUnbalancedTuple() {
		return stUnbalancedTuple;
	}

	/**
	 * @param aTuple
	 */
	protected void setUnbalancedTuple(ITuple aTuple) {
		stUnbalancedTuple = aTuple;
	}

	public ITuple getstPostponedInputForHandlingPrevUnbalanced() {
		return stPostponedInputForHandlingPrevUnbalanced;
	}

	/**
	 * @param cachedInputTuple
	 */
	public void setstPostponedInputForHandlingPrevUnbalanced(ITuple cachedInputTuple) {
		stPostponedInputForHandlingPrevUnbalanced = cachedInputTuple;
	}

	/**
	 * Clear unbalanced for current node and all nested cycles.
	 */
	protected void clearUnbalancedTuple() {
		// Clears the pending unbalanced tuple here and in every nested cycle, but not in plain
		// rows.
		setUnbalancedTuple(null);
		for (AbstractOLAPRow row : rows) {
			if (row.isCycle())
				((OLAPRowCycle) row).clearUnbalancedTuple();
		}
	}

	/**
	 * The context column is asked first and then rows in order; the first value other than -1
	 * wins, and -1 means no row knows the measures position.
	 */
	public int getMeasuresFinalTuplePosition() {
		int measureTuplePosition = -1;
		AbstractOLAPColumn contextColumn = this.getFirstColumn();
		if (contextColumn != null) {
			measureTuplePosition = contextColumn.getMeasuresFinalTuplePosition();
			if (measureTuplePosition != -1)
				return measureTuplePosition;
		}
		for (AbstractOLAPRow row : rows) {
			measureTuplePosition = row.getMeasuresFinalTuplePosition();
			if (measureTuplePosition != -1) {
				return measureTuplePosition;
			}
		}
		return measureTuplePosition;
	}

	/**
	 * Identity match; returns null when the row is absent or is the last one.
	 */
	public AbstractOLAPRow getNextSiblingRow(AbstractOLAPRow abstractOLAPRow) {
		boolean isNext = false;
		for (AbstractOLAPRow row : rows) {
			if (isNext) {
				return row;
			}
			if (row == abstractOLAPRow) {
				isNext = true;
			}
		}
		return null;
	}

	/**
	 * Identity match; returns null for the first row or for a row not in this cycle.
	 */
	public AbstractOLAPRow getPreviousSiblingRow(AbstractOLAPRow abstractOLAPRow) {
		AbstractOLAPRow previousRow = null;
		for (AbstractOLAPRow row : rows) {
			if (row == abstractOLAPRow) {
				return previousRow;
			}
			previousRow = row;
		}
		return null;
	}

	/**
	 * Nested cycles are called with true, so only the outermost call can reset its own context
	 * column; nested context columns keep their indexes while their plain rows are reset.
	 */
	public void resetNextMemberListIndexes(boolean skipContextColumnOfThis) {
		if (skipContextColumnOfThis == false)
			super.resetNextMemberListIndexes();
		for (AbstractOLAPRow row : rows) {
			if (row.isCycle())
				((OLAPRowCycle) row).resetNextMemberListIndexes(true);
			else
				row.resetNextMemberListIndexes();
		}
	}

	/**
	 * Collects descriptors depth first: this cycle's own, then each nested row's in order.
	 */
	@Override
	public void colleactMUNDescriptors(List<EdgeMappingRules.MemberDescriptor> munDescriptorList) {
		super.colleactMUNDescriptors(munDescriptorList);
		for (AbstractOLAPRow row : rows) {
			row.colleactMUNDescriptors(munDescriptorList);
		}
	}

	@Override
	public void removeCogMDXGroupFromAbstractOLAPColumns() {
		super.removeCogMDXGroupFromAbstractOLAPColumns();
		for (AbstractOLAPRow row : rows) {
			row.removeCogMDXGroupFromAbstractOLAPColumns();
		}
	}

	/**
	 * Builds nothing when any own column lacks a current member, leaving the previous value
	 * unchanged. Otherwise each column's renamed context member goes at its tuple position in an
	 * array of numOfMembers, with other slots null. Example: 4 members and the context column at
	 * position 1 gives [null, ctx, null, null].
	 */
	public void mapUnbalancedTuple(int numOfMembers) {
		for (AbstractOLAPColumn currColumn : columns) {
			if (currColumn.getCurrentMember() == null) {
				return;
			}
		}
		IMember[] mappedMembers = null;
		mappedMembers = new IMember[numOfMembers];
		for (AbstractOLAPColumn currColumn : columns) {
			ContextMember aContextMember = currColumn.createContextMember();
			aContextMember = EdgeMappingUtils.applyRenamingActions(currColumn, aContextMember);
			mappedMembers[currColumn.getTuplePosition()] = aContextMember;
		}
		ITuple mappedTuple = new Tuple(mappedMembers);
		this.setUnbalancedTuple(mappedTuple);
	}

	/**
	 * Any direct row with a filler-tag value other than 0, whether 1 or -1, counts; nested cycles
	 * are not searched.
	 */
	public boolean isNestingAFillerTag() {
		for (AbstractOLAPRow currRow : rows) {
			if (currRow.isFillerTagRow() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A remove action on this cycle answers at once; otherwise every direct plain row needs a
	 * remove action and every nested cycle must qualify recursively, so an empty cycle counts as
	 * removed.
	 */
	public boolean areAllRowsRemoved() {
		if (doesActionTypeApplies(ActionTypeEnum.REMOVE_TYPE)) {
			return true;
		}

		for (int index = 0; index < this.getNumberOfRows(); index++) {
			AbstractOLAPRow currRow = this.getRow(index);
			if (currRow.isCycle()) {
				if (!((OLAPRowCycle) currRow).areAllRowsRemoved()) {
					return false;
				}
			} else {
				if (!currRow.doesActionTypeApplies(ActionTypeEnum.REMOVE_TYPE)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isCycle() {
		return true;
	}

	/**
	 * Clears the current members stored in this cycle and in all its nested rows and cycles.
	 */
	@Override
	public void clearCurrentMembers() {
		// Clears current members in this cycle and in every nested row and cycle, so a later pass
		// starts without earlier members.
		super.clearCurrentMembers();
		for (int k = 0; k < this.getNumberOfRows(); k++) {
			this.getRow(k).clearCurrentMembers();
		}
	}

	/**
	 * Creates a deterministic representation of a olap row cycle object as a set of key -> value String properties for
	 * the purpose of determining if two cycle rows should be checksum equivalent.
	 */
	@Override
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		// Nested rows are encoded in list order with their class names, so the same rows in a
		// different order give a different checksum string.
		SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
		if (this.isNestingSameHierarchy()) {
			propertiesMap.put("isNestingSameHierarchy", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (this.isUsingHierarchize()) {
			propertiesMap.put("isUsingHierarchize", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (this.isRowsAddedBaseOnEdgePosition()) {
			propertiesMap.put("rowsAddedBaseOnEdgePosition", Boolean.TRUE.toString()); //$NON-NLS-1$
		}
		if (rows != null && !rows.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (AbstractOLAPRow row : rows) {
				sb.append(row.getClass().getSimpleName());
				sb.append(row.getCheckSumPropertiesMap().toString());
			}
			propertiesMap.put("rows", sb.toString());
		}
		return propertiesMap;
	}
}
