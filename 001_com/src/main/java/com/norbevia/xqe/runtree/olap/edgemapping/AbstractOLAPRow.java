/*
 * Holds the ordered list of columns shared by plain rows and row cycles in an OLAP edge-mapping
 * tree, plus per-row state: the tuple mapped to the row, the suppressed, removed and
 * linked-row-rendered flags, and the ids of rows linked to it. Rows are built from an input XML
 * element by capture, which creates columns through the edge element factory and adds them with
 * addColumn. addColumn enforces the one-column-per-hierarchy rule and orders columns by tuple
 * position. Most other operations, such as accept, reset, action application and rule rebuilding,
 * fan out over the columns in list order. Copying and the persist/restore pairs carry the row
 * flags, and the persist and restore methods must use matching property names.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This is a base class that holds definitions common to OLAPRow and OLAPRowCycle.
 */
abstract public class AbstractOLAPRow extends AbstractOLAPEdgeElement {

	private static final String ATTRIBUTE_HAS_RAGGED_COMPENSATION = "hasRaggedCompensation";
	private static final String ATTRIBUTE_HAS_UNBALANCED_COMPENSATION = "hasUnbalancedCompensation";
	/**
	 * Used only as the parameter of the internal error raised when addColumn meets a second column
	 * for an already present hierarchy.
	 */
	private static final String TWO_COLUMNS_WITH_SAME_HIER = "column.getHierarchy().equals(aColumn.getHierarchy())";
	
	/**
	 * Column order matters: searches for the first or last rowset, accept, and the checksum all
	 * walk this list in order.
	 */
	protected List<AbstractOLAPColumn>	columns						= new ArrayList<AbstractOLAPColumn>();
	private ITuple						stMappedTuple				= null;
	private boolean						isMultiHierarchy			= false;
	private boolean						isTag						= false;
	/**
	 * Filler-tag values are stored as a plain int; this class only compares against
	 * IS_NOT_FILLER_TAG_ROW, so any other value counts as a filler row in dumps and checksums.
	 */
	public static final int				IS_FILLER_TAG_ROW 			= 1;
	public static final int				IS_NOT_FILLER_TAG_ROW		= 0;
	public static final int				IS_FILLER_TAG_ROW_REPLACEMENT	= -1;
	private int							isFillerTagRow				= IS_NOT_FILLER_TAG_ROW;
	private boolean						hasRaggedCompensation		= false;
	private boolean						hasUnbalancedCompensation	= false;
	/**
	 * Package-private and set through setRootRowCycle; flag propagation, rule rebuilding and
	 * linked-row searches read it.
	 */
	OLAPRowCycle						rootRowCycle				= null;
	private boolean						stSuppressed				= false;
	private boolean						stRemoved					= false;
	/**
	 * Stays null until a first link is added, so readers must handle null; holds row ids, not row
	 * objects.
	 */
	protected List<Integer>				rowsLinkedToThis			= null;

	private boolean						stLinkedRowRendered			= false;
	
	@Override
	public void reset() {
		super.reset();
		// Reset attached tuple
		setMappedTuple(null);
		for(AbstractOLAPColumn column : columns)
			column.reset();
		setSuppressed(false);
		setRemoved(false);
	}

	@Override
	public void partialReset() {
		super.partialReset();
		// Reset attached tuple
		setMappedTuple(null);
		for(AbstractOLAPColumn column : columns)
			column.partialReset();
		setSuppressed(false);
		setRemoved(false);
	}

	@Override
	public boolean isRow() {
		return true;
	}

	/**
	 * Returns false at this level; wasRendered and applyRowActions cast to OLAPRowCycle or OLAPRow
	 * depending on this answer.
	 */
	public boolean isCycle() {
		return false;
	}

	public int indexOf(AbstractOLAPColumn column) {
		return columns.indexOf(column);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputRow, int edgeOrdinal) {
		super.capture(env, inputRow, edgeOrdinal);
		Attribute attribute = inputRow.attribute("isTag");
		if (attribute != null)
			setTag(true);
		attribute = inputRow.attribute("isFillerTagRow");
		if (attribute != null) 
			setFillerTagRow(Integer.parseInt(attribute.getValue()));
		attribute = inputRow.attribute("isMultiHierarchy");
		if (attribute != null)
			setMultiHierarchy(true);
		// Columns are appended with toTheEnd set, so they keep the order of the XML children.
		List<AbstractOLAPColumn> columnList = captureColumns(env, inputRow, edgeOrdinal);
		for (AbstractOLAPColumn column : columnList) {
			this.addColumn(column, true);
			column.setParentRow(this);
		}
	}

	/**
	 * A second column for the same hierarchy is accepted only when both have the same rules type,
	 * that type is CM_TYPE, and the new column is unbalanced with unbalanced compensation; it then
	 * takes the old column's slot. Because the replaced column is then found by indexOf, the
	 * method returns before the ordering step. Any other duplicate throws an internal error.
	 */
	public void addColumn(AbstractOLAPColumn aColumn, boolean toTheEnd) {
		for (AbstractOLAPColumn column : columns) {
			// 2 columns belonging to the same hierarchy are allowed ONLY in the context of
			// unbalanced compensation (which consolidate the 2 columns)
			if (column.getHierarchy().equals(aColumn.getHierarchy())) {
				if ((column.getRulesType() == aColumn.getRulesType())
					&& (aColumn.getRulesType() == EdgeMappingRules.CM_TYPE)
					&& (aColumn.isUnbalanced())
					&& (aColumn.isUnbalancedCompensation())){
					// OK replacing 2 columns for the same HIER by one
					columns.set(columns.indexOf(column), aColumn);
				} else
					throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					TWO_COLUMNS_WITH_SAME_HIER);
			}
		}
		// Checked before the new column is added, so the second column makes the row
		// multi-hierarchy; a replacement in a one-column row sets it too.
		if (!columns.isEmpty()) {
			setMultiHierarchy(true);
		}
		aColumn.setParentRow(this);
		// The row compensation flags are only ever turned on here, never cleared, even when a
		// replacement removes the column that caused them.
		if (aColumn.isRaggedCompensation())
			setHasRaggedCompensation(true);
		if (aColumn.isUnbalancedCompensation())
			setHasUnbalancedCompensation(true);
		if (columns.indexOf(aColumn) > -1)
			return; // The column is already there
		if (columns.isEmpty() || toTheEnd)
			columns.add(aColumn);
		else {
			
			if(aColumn.getRowset() == null) {
				// This adds the "ephemeral" columns at the beginning of the row
				columns.add(0, aColumn);
				return;
			}
			// Inserts before the first column with a strictly greater tuple position: with
			// positions [0, 2, 5], a column at 3 lands at index 2, giving [0, 2, 3, 5]; a column
			// at 2 goes after the existing 2.
			int tuplePostion = aColumn.getTuplePosition();
			for (int i=0; i < columns.size(); i++) {
				AbstractOLAPColumn currColumn = columns.get(i);
				int currtuplePostion = currColumn.getTuplePosition();
				if (currtuplePostion > tuplePostion) {
					columns.add(i, aColumn);
					return;
				}
			}
			// No existing column has a greater position, so the column goes at the end.
			columns.add(aColumn);
		}
	}
	
	/**
	 * Removes at most one column, the first found with the same tuple position, then lets
	 * addColumn place the new one by position; if none matches, this is a plain ordered insert.
	 */
	public void insertColumn(AbstractOLAPColumn aColumn, int tuplePostion) {
		AbstractOLAPColumn columnToReplace = null;
		for (int i=0; i < columns.size(); i++) {
			AbstractOLAPColumn currColumn = columns.get(i);
			int currtuplePostion = currColumn.getTuplePosition();
			if (currtuplePostion == tuplePostion) {
				columnToReplace = currColumn;
				break;
			}
		}
		if (columnToReplace != null) 
			columns.remove(columnToReplace);
		addColumn(aColumn, false);		
	}

	public int getNumberOfColumns() {
		return columns.size();
	}

	public AbstractOLAPColumn getColumn(int pos) {
		return columns.get(pos);
	}

	/**
	 * Reads the element's children in order. Children whose names the factory does not map to an
	 * element are skipped, and the scan stops at the first child that is itself a row, so only the
	 * leading column children are taken.
	 */
	public static List<AbstractOLAPColumn> captureColumns(PlanningEnvironment env, Element inputElement, int edgeOrdinal) {
		List<AbstractOLAPColumn> columnList = new ArrayList<AbstractOLAPColumn>();
		List<Element> childList = inputElement.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();
		while (listIterator.hasNext()) {
			AbstractOLAPEdgeElement column;
			Element anElement = listIterator.next();
			String elementName = anElement.getName();
			column = edgeElementFactory.createEdgeElementByName(elementName);
			if (column == null)
				continue;
			if (column.isRow())
				break;
			column.capture(env, anElement, edgeOrdinal);
			columnList.add((AbstractOLAPColumn) column);
		}
		return columnList;
	}

	@Override
	public void dumpExtraAttibutes(XQETrace trace) {		
		if (this.isTag()) 
			trace.attribute("isTag", this.isTag());		
		if (this.isFillerTagRow() != IS_NOT_FILLER_TAG_ROW) 
			trace.attribute("isFillerTagRow", this.isFillerTagRow());		
		if (this.isMultiHierarchy()) 
			trace.attribute("isMultiHierarchy", this.isMultiHierarchy());		
		if (this.getMappedTuple() != null) 
			trace.attribute("tuple", EdgeMappingUtils.tupleToString(this.getMappedTuple()));
		if(this.wasSuppressed())
			trace.attribute("suppressed", this.wasSuppressed());
		if(this.wasRemoved())
			trace.attribute("removed", this.wasRemoved());
		if(this.getRowsLinkedToThis() != null)
			trace.attribute("rowsLinkedToThis", this.getRowsLinkedToThis().toString());
		if(this.linkedRowWasRendered())
			trace.attribute("linkedRowWasRendered", this.linkedRowWasRendered());
	}

	@Override
	public void dumpExtraElements(XQETrace trace) {
		for(AbstractOLAPColumn column : columns) 
			column.dump(trace);
	}

	/**
	 * Clears only the tuple; unlike reset, the suppressed and removed flags and the columns are
	 * left as they are.
	 */
	protected void resetMapping() {
		setMappedTuple(null);
	}

	/**
	 * Returns null for an empty row, so callers must check before using the result.
	 */
	public AbstractOLAPColumn getFirstColumn() {
		if (this.columns.isEmpty())
			return null;
		else
			return columns.get(0);
	}
	/**
	 * @return the rowset of the first column that is not context nor synthetic
	 */
	public RSAPIEdgeRowset getFirstRowset() {
		if (this.columns.isEmpty())
			return null;
		else {
			for(AbstractOLAPColumn column : columns) {
				if (column.isContextMember())
					continue;
				if (column.getRowset() != null) 
					return column.getRowset();
			}
		}
		return null;
	}
	/**
	 * @return the index of first real measure (not synthetic)
	 */
	public int getFirstDataItemIndex() {
		// Uses the same selection as getFirstRowset, so the index belongs to the column whose
		// rowset that method would return; -1 when no column qualifies.
		if (this.columns.isEmpty())
			return -1;
		else {
			for(AbstractOLAPColumn column : columns) {
				if (column.isContextMember())
					continue;
				if (column.getRowset() != null) 
					return column.getDataItemIndex();
			}
		}
		return -1;
	}

	/**
	 * Looks only at non-context columns whose group is a CogMDX group, and returns the edge
	 * position of the first such group; -1 if none.
	 */
	public int getFirstPositionWithinEdge() {
		if (this.columns.isEmpty())
			return -1;
		else {
			for(AbstractOLAPColumn column : columns) {
				if (column.isContextMember())
					continue;
				if (column.getCogMDXGroup() != null && column.getCogMDXGroup().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) 
						return ((CogMDXGroup)column.getCogMDXGroup()).getPositionWhitinMDXEdge();
			}
		}
		return -1;
	}

	/**
	 * Mirror of getFirstRowset, scanning from the last column back, skipping context members and
	 * columns without a rowset.
	 */
	public RSAPIEdgeRowset getLastRowset() {
		if (this.columns.isEmpty())
			return null;
		for(int i = this.columns.size() - 1; i >= 0; i--) {
			AbstractOLAPColumn column = this.columns.get(i);
			if (column.isContextMember())
				continue;
			if (column.getRowset() != null) 
				return column.getRowset();
		}
		return null;
	}

	public ITuple getMappedTuple() {
		return this.stMappedTuple;
	}

	/**
	 * Mapping a non-null tuple brings the row back into play by clearing suppressed and removed;
	 * setting null leaves both flags untouched.
	 */
	protected void setMappedTuple(ITuple aTuple) {
		this.stMappedTuple = aTuple;
		if (aTuple != null) {
			setSuppressed(false);
			setRemoved(false);
		}
	}

	// Going down the tree only
	public AbstractOLAPColumn findColumnById(Integer targetId, List<Integer> visited) {
		// The row's own id goes into the visited list first. Meeting a column id that is already
		// there ends the whole search with null rather than skipping that column.
		visited.add(getId());
		for (AbstractOLAPColumn column : columns) {
			Integer id = column.getId();
			// We cut at a cycle
			if (visited.contains(id))
				return null;
			visited.add(id);
			if (id.equals(targetId))
				return column;
		}
		return null;
	}
	
	// Going down the tree only
	public AbstractOLAPRow findRowById(Integer targetId, List<Integer> visited, Integer boundary) {
		// Checks this row only: with target 7 and boundary 9, a row with id 9 is still returned,
		// so callers must compare the returned id with the target.
		visited.add(getId());
		if (getId().equals(targetId))
			return this;
		if (getId().equals(boundary))
			return this;
		return null;
	}

	@Override
	protected void getTabularMeasures(Set<RSAPIDataItem> tabularMeasures) {
		for (AbstractOLAPColumn column : this.columns)
			column.getTabularMeasures(tabularMeasures);		
	}
	
	@Override
	public void getDataItemIdexesForSummary(int rowsetId, List<Integer> dataItemIdexes) {
		for (AbstractOLAPColumn column : this.columns)
			column.getDataItemIdexesForSummary(rowsetId, dataItemIdexes);					
	}
	
	public boolean isSummaryRow(){
		// Check if at least one column is a summary column.
		for (AbstractOLAPColumn currColumn : this.columns) {
			if(currColumn.isSummaryColumn()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void resetDone() {
		super.resetDone();
		for(AbstractOLAPColumn column : columns) 
			column.resetDone();
	}
	
	/**
	 * Works on a copy of the ids and returns those no column of this row matched; a row without a
	 * parent returns them all with nothing flagged. For CM and NLC replacement columns whose row
	 * sits below a row other than the root cycle, that parent row's first column is also flagged
	 * rendered and its row un-removed. The scan stops once every id is matched.
	 */
	public List<Integer> flagRenderedColumns(List<Integer> ids) {
		List<Integer> pendingIds = new ArrayList<Integer>();
		pendingIds.addAll(ids);
		if (getParentRow() == null)
			return pendingIds;
		for(AbstractOLAPColumn column : columns) {
			boolean flagTheContext = column.getRulesType() == EdgeMappingRules.CM_TYPE
										|| column.getRulesType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE;
			if (flagTheContext)
				if(column.getParentRow().getParentRow() != column.getParentRow().getRootRowCycle()) {
					AbstractOLAPColumn contextColumn = column.getParentRow().getParentRow().getFirstColumn();
					contextColumn.setRendered(true);
					contextColumn.getParentRow().setRemoved(false);
				}
			if (pendingIds.contains(column.getId())) {
				column.setRendered(true);
				column.getParentRow().setRemoved(false); // Make sure that the parent row is not removed
				pendingIds.remove(column.getId());
			}
			if (pendingIds.isEmpty())
				break;
		}
		return pendingIds;
	}
	
	@Override
	public AbstractOLAPColumn findColumnById(Integer targetId) { // Going down the tree only
		for (AbstractOLAPColumn column : columns) {
			if (column.findColumnById(targetId) != null) 
				return column;
		}
		return null;
	}
	
	// Gets the column at the given tuple position, or null if there is none
	public AbstractOLAPColumn findColumnOfTuplePosition(int tuplePosition) {
		for (AbstractOLAPColumn column : columns) {
			if (column.getTuplePosition() == tuplePosition)
				return column;
		}
		return null;
	}
		
	public boolean wasRendered() {
		// A plain row counts as rendered when any column was rendered, ignoring CM-type
		// context-member columns; cycles use their own wasEverRendered instead.
		if(!this.isCycle()) {
			for (AbstractOLAPColumn column : columns) {
				if (column.getRulesType() == EdgeMappingRules.CM_TYPE && column.isContextMember())
					continue;
				if (!column.wasRendered())
					continue;
				if (!column.wasRendered())
					continue;
				return true;
			}
			return false;
		}
		else
			return ((OLAPRowCycle)this).wasEverRendered();
	}

	public boolean  isMultiHierarchy() {
		return isMultiHierarchy;
	}

	protected void setMultiHierarchy(boolean value) {
		this.isMultiHierarchy = value;
	}

	public boolean isTag() {
		return isTag;
	}

	public void setTag(boolean value) {
		this.isTag = value;
	}
	
	@Override
	public AbstractOLAPEdgeElement copy(EdgeElementFactory edgeElementFactory, boolean setAbstractMDXSetProp) {
		AbstractOLAPRow newAbstractOLAPRow = (AbstractOLAPRow)super.copy(edgeElementFactory, setAbstractMDXSetProp);
		for (AbstractOLAPColumn column : columns) {
			AbstractOLAPColumn newAbstractOLAColumn = (AbstractOLAPColumn)column.copy(edgeElementFactory, setAbstractMDXSetProp);
			newAbstractOLAPRow.addColumn(newAbstractOLAColumn, true);
			// Reinstate the reference between the copied column's CogMDXGroup and the new row
			if (setAbstractMDXSetProp && newAbstractOLAColumn.getCogMDXGroup() != null)
				newAbstractOLAColumn.getCogMDXGroup().setAbstractOLAPRow(newAbstractOLAPRow);
		}
		newAbstractOLAPRow.setMultiHierarchy(isMultiHierarchy());
		newAbstractOLAPRow.setFillerTagRow(isFillerTagRow());
		newAbstractOLAPRow.setHasRaggedCompensation(hasRaggedCompensation());
		newAbstractOLAPRow.setHasUnbalancedCompensation(hasUnbalancedCompensation());
		newAbstractOLAPRow.setTag(isTag());
		newAbstractOLAPRow.setRowsLinkedToThis(getRowsLinkedToThis());
		return newAbstractOLAPRow;
	}

	@Override
	public AbstractOLAPEdgeElement exactCopy(EdgeElementFactory edgeElementFactory) {
		// Same as copy, except that every copied column's group is pointed back at the new row,
		// with no option to skip it.
		AbstractOLAPRow newAbstractOLAPRow = (AbstractOLAPRow)super.exactCopy(edgeElementFactory);
		for (AbstractOLAPColumn column : columns) {
			AbstractOLAPColumn newAbstractOLAColumn = (AbstractOLAPColumn)column.exactCopy(edgeElementFactory);
			newAbstractOLAPRow.addColumn(newAbstractOLAColumn, true);
			// Reinstate the reference between the copied column's CogMDXGroup and the new row
			if (newAbstractOLAColumn.getCogMDXGroup() != null)
				newAbstractOLAColumn.getCogMDXGroup().setAbstractOLAPRow(newAbstractOLAPRow);
		}
		newAbstractOLAPRow.setMultiHierarchy(isMultiHierarchy());
		newAbstractOLAPRow.setFillerTagRow(isFillerTagRow());
		newAbstractOLAPRow.setHasRaggedCompensation(hasRaggedCompensation());
		newAbstractOLAPRow.setHasUnbalancedCompensation(hasUnbalancedCompensation());
		newAbstractOLAPRow.setTag(isTag());
		newAbstractOLAPRow.setRowsLinkedToThis(getRowsLinkedToThis());
		return newAbstractOLAPRow;
	}
	
	@Override
	public void updateMissingAbstractMDXSetProp(AbstractOLAPEdgeElement abstractOLAPEdgeElement) {
		// Pairs columns by index with the given row's columns, so that row needs at least as many
		// columns or getColumn throws; a non-row argument is ignored.
		if (abstractOLAPEdgeElement.isRow()) { // Expected to be true
			int columnIndex = -1;
			for (AbstractOLAPColumn column : columns) {
				column.updateMissingAbstractMDXSetProp(((AbstractOLAPRow)abstractOLAPEdgeElement).getColumn(++columnIndex));
			}
		}
	}

	/**
	 * Each column rebuilds its rules against this row's root row cycle, so that cycle should be
	 * set first.
	 */
	public void rebuildMUNRules(EdgeElementFactory edgeElementFactory) {
		for(AbstractOLAPColumn column : columns)
			column.rebuildMUNRules(this.getRootRowCycle(), edgeElementFactory);
	}

	public void rebuildMUNRulesForPowerCubeRootAliases() {
		for(AbstractOLAPColumn column : columns)
			column.rebuildMUNRulesForPowerCubeRootAliases();
	}

	public void rebuildMUNRulesForNoMember() {
		for(AbstractOLAPColumn column : columns)
			column.rebuildMUNRulesForNoMember();
	}
	
	public void rebuildMUNRulesForReplacedRootMember(BaseMember replacedRootMember, AbstractMDXMember replacement, ActionFactory actionFactory) {
		for(AbstractOLAPColumn column : columns)
			column.rebuildMUNRulesForReplacedRootMember(replacedRootMember, replacement, actionFactory);
	}

	public void cleanDeletedMemberDescriptors() {
		for(AbstractOLAPColumn column : columns)
			column.cleanDeletedMemberDescriptors();
	}

	public List<Integer> applyRowActions(int minPrecendence, int maxPrecedence) {
		// Non-cycle rows are cast to OLAPRow here. Column actions are skipped when that row uses
		// hierarchy normalization, but the row's own actions always run, and only their result is
		// returned.
		if (isCycle() || !((OLAPRow)this).isHierarchyNormalization()) {
			for (AbstractOLAPColumn currColumn : this.columns) {
					currColumn.applyActions(minPrecendence, maxPrecedence);
			}
		}
		return applyActions(minPrecendence, maxPrecedence);
	}

	public boolean isAncestorsQueryRequired() {
		// Verifying if one of the member in row requires "Ancestors" query.
		for (AbstractOLAPColumn currColumn : this.columns) {
			// The first column with a generate-context action makes the row need the ancestors
			// query.
			if (currColumn.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE)) {
				return true;
			}
		}
		return false;
	}
	
    @Override
    public void setIterator(XOLAPEdgeMapping.OLAPEdgeMappingIterator anIterator) {
    	// Each column's generate-context action, when present, also gets the iterator, so it sees
    	// the same iteration as its column.
    	super.setIterator(anIterator);
    	for (AbstractOLAPColumn currColumn : this.columns) {
    		currColumn.setIterator(anIterator);
    		GenerateContext generateContext = (GenerateContext)currColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
    		if (generateContext != null)
    			generateContext.setIterator(anIterator);
    	}
    }

   	public int isFillerTagRow() {
   		return this.isFillerTagRow;
   	}

   	public void setFillerTagRow(int value) {
   		this.isFillerTagRow = value;
   	}

	public void setHierarchyNormalization(boolean value) {
		// Context-member columns keep their current setting.
		for (AbstractOLAPColumn currColumn : this.columns) {
			if (currColumn.isContextMember()) 
				continue;
			currColumn.setHierarchyNormalization(value);
		}
	}
	
	public OLAPRowCycle getRootRowCycle() {
		return rootRowCycle;
	}

	public void setRootRowCycle(OLAPRowCycle aRootRowCycle) {
		this.rootRowCycle = aRootRowCycle;
	}

	/**
	 * -1 at this level.
	 */
	public int getMeasuresFinalTuplePosition() {
		return -1;
	}

	public void replaceColumn(AbstractOLAPColumn oldColumn, AbstractOLAPColumn newColumn) {
		// Both columns must already share a tuple position, or an internal error is thrown.
		// insertColumn also drops any other column still at that position.
		if(oldColumn.getTuplePosition() != newColumn.getTuplePosition())
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
											"oldColumn.getTuplePosition() != newColumn.getTuplePosition()?");
		this.removeColumn(oldColumn);
		this.insertColumn(newColumn, newColumn.getTuplePosition());
	}

	public void removeColumn(AbstractOLAPColumn oldColumn) {
		this.columns.remove(oldColumn);
	}

	public boolean acceptSkippingCMRules(ITuple aTuple) {
		// Ignores CM and NLC replacement columns and always calls accept with modifyState false,
		// so no column state changes; an empty row accepts every tuple.
		for (AbstractOLAPColumn column : this.columns) {
			if ((column.getRules().getType() == EdgeMappingRules.CM_TYPE) || (column.getRules().getType() == EdgeMappingRules.NLC_REPLACEMENT_TYPE))
				continue;
			if (!column.accept(aTuple, false))
				return false;
		}
		return true;
	}
	
	@Override
	public boolean accept(ITuple aTuple, boolean modifyState) {
		// Stops at the first column that rejects, so with modifyState true the columns after it
		// keep their old state; an empty row accepts.
		for (AbstractOLAPColumn column : this.columns) {
			if (!column.accept(aTuple, modifyState))
				return false;
		}
		return true;
	}

	public boolean hasRaggedCompensation() {
		return hasRaggedCompensation;
	}

	public void setHasRaggedCompensation(boolean value) {
		this.hasRaggedCompensation = value;
	}
	
	public boolean hasUnbalancedCompensation() {
		return hasUnbalancedCompensation;
	}
	
	public void setHasUnbalancedCompensation(boolean value) {
		this.hasUnbalancedCompensation = value;
	}

	public boolean wasSuppressed() {
		return stSuppressed;
	}
	
	public void setSuppressed(boolean value) {
		this.stSuppressed = value;
	}
	
	public boolean wasRemoved() {
		return stRemoved;
	}

	public void setRemoved(boolean value) {
		this.stRemoved = value;
	}
	
	public void resetNextMemberListIndexes() {
		for (AbstractOLAPColumn column : columns)
			column.resetNextMemberListIndex();
	}

	public void colleactMUNDescriptors(List<EdgeMappingRules.MemberDescriptor> munDescriptorList) {
		for (AbstractOLAPColumn column : columns) {
			// If a plain rules-type-0 column has no descriptor list and its row applies action
			// type 5, that column is skipped and collection goes on with the next column.
			if (column.getRules().getType() == EdgeMappingRules.HUN_TYPE
					&& column.getRules().getMemberDescriptorList() == null
					&& column.getParentRow().doesActionTypeApplies(ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE))
				continue;
			// Calculated members and descriptors without a MUN are left out of the collected list.
			for (EdgeMappingRules.MemberDescriptor descriptor : column.getRules().getMemberDescriptorList()) {
				if (descriptor.isCalculation())
					continue;
				if (descriptor.getMUN() != null)// it HAS to be != null to be considered valid
					munDescriptorList.add(descriptor);
			}
		}
	}
	
	public void removeCogMDXGroupFromAbstractOLAPColumns() {
		for (AbstractOLAPColumn column : columns) {
			column.setCogMDXGroup(null);
		}
	}
	
	public void clearCurrentMembers() {
		for (int k=0; k<this.getNumberOfColumns(); k++) {
			this.getColumn(k).setCurrentMember(null);
		}
	}
	
	@Override
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		// Only non-default row flags are added. Column order and each column's simple class name
		// feed the columns entry, so reordering or swapping column types changes the checksum.
		SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
		if (this.isTag()) 
			propertiesMap.put("isTag", Boolean.TRUE.toString());	
		if (this.isFillerTagRow() != IS_NOT_FILLER_TAG_ROW) 
			propertiesMap.put("isFillerTagRow", XQEIntegerPool.getInteger(isFillerTagRow()).toString());
		if (this.isMultiHierarchy()) 
			propertiesMap.put("isMultiHierarchy", Boolean.TRUE.toString());
		if (columns != null && !columns.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (AbstractOLAPColumn column : columns) {
				sb.append(column.getClass().getSimpleName());
				sb.append(column.getCheckSumPropertiesMap().toString());
			}
		    propertiesMap.put("columns", sb.toString());
		}
		return propertiesMap;
	}

	public List<Integer> getRowsLinkedToThis() {
		return rowsLinkedToThis;
	}


	/**
	 * Takes effect only when the row has no list yet: a later call, or a null argument, leaves the
	 * current list in place. The incoming ids are copied into a new list.
	 */
	public void setRowsLinkedToThis(List<Integer> aRowsLinkedToThis) {
		if (aRowsLinkedToThis != null && rowsLinkedToThis == null) {
			rowsLinkedToThis = new ArrayList<Integer>();
			rowsLinkedToThis.addAll(aRowsLinkedToThis);
		}
	}
	
	public void addRowLinkedToThis(AbstractOLAPRow aRowLinkedToThis) {
		// A null row is ignored; the same id can be added more than once.
		if (aRowLinkedToThis == null) 
			return;
		if (rowsLinkedToThis == null) {
			rowsLinkedToThis = new ArrayList<Integer>();
		}
		rowsLinkedToThis.add(aRowLinkedToThis.getId());
	}

	public boolean linkedRowWasRendered() {
		return stLinkedRowRendered;
	}

	public void setLinkedRowRendered(boolean aLinkedRowRendered) {
		this.stLinkedRowRendered = aLinkedRowRendered;
	}
	
	/**
	 * For each linked id, searches up from the parent row (the grandparent for a cycle not
	 * directly under the root cycle), then falls back to a search from the root cycle. The visited
	 * list is cleared per target so one search cannot hide rows from the next.
	 */
	protected void setLinkedRowRendered() {
		AbstractOLAPRow targetRow;
		List<Integer> linkedToThis = getRowsLinkedToThis();
		if (linkedToThis != null) {
			AbstractOLAPRow aParentRow = getParentRow();
			if (this.isCycle() && aParentRow != getRootRowCycle())
				aParentRow = aParentRow.getParentRow();
			List<Integer> visited = new ArrayList<Integer>();
			for (Integer targetId : linkedToThis) {
				targetRow = findRowById(targetId, aParentRow, visited, targetId); // This will stop at the node with boundary ID
				if (targetRow == null)  { // Otherwise search from the root row cycle
					targetRow = findRowById(targetId, getRootRowCycle(), visited, null);
				}
				if (targetRow != null)
					targetRow.setLinkedRowRendered(true);
				visited.clear();
			}
		}
	}

	@Override
	public void persistAttributeProperties(XQEPersistContext ctx) {
		// These names must match the ones restoreAttributeProperty checks; the tuple, columns and
		// linked ids go out as element properties instead.
		super.persistAttributeProperties(ctx);
		ctx.property("isMultiHierarchy", Boolean.valueOf(isMultiHierarchy));
		ctx.property("isTag", Boolean.valueOf(isTag));
		ctx.property("isFillerTagRow", Integer.valueOf(isFillerTagRow));
		ctx.property(ATTRIBUTE_HAS_RAGGED_COMPENSATION, Boolean.valueOf(hasRaggedCompensation));
		ctx.property(ATTRIBUTE_HAS_UNBALANCED_COMPENSATION, Boolean.valueOf(hasUnbalancedCompensation));
		ctx.property("suppressed", Boolean.valueOf(stSuppressed));	
		ctx.property("removed", Boolean.valueOf(stRemoved));	
		ctx.property("linkedRowWasRendered", Boolean.valueOf(stLinkedRowRendered));	
	}

	@Override
	public void persistElementProperties(XQEPersistContext ctx) {
		if(stMappedTuple != null)
			ctx.elementProperty("tuple", stMappedTuple);
		if(columns != null)
			ctx.elementProperty("columns", columns);
		if(rowsLinkedToThis != null)
			ctx.elementProperty("rowsLinkedToThis", rowsLinkedToThis);
	}
	
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
		
		String attName = att.getName();
		// Each value is cast to the type persistAttributeProperties wrote for that name; unknown
		// names are passed to the superclass.
		if (attName.equals("isMultiHierarchy")) {
			Object val = ctx.attributeValue(att);
			this.isMultiHierarchy = ((Boolean)val).booleanValue();
		} else if (attName.equals("isTag")) {
			Object val = ctx.attributeValue(att);
			this.isTag = ((Boolean)val).booleanValue();
		} else if (attName.equals("isFillerTagRow")) {
			Object val = ctx.attributeValue(att);
			this.isFillerTagRow = ((Integer)val).intValue();
		} else if (attName.equals(ATTRIBUTE_HAS_RAGGED_COMPENSATION)) {
			Object val = ctx.attributeValue(att);
			this.hasRaggedCompensation = ((Boolean)val).booleanValue();
		} else if (attName.equals(ATTRIBUTE_HAS_UNBALANCED_COMPENSATION)) {
			Object val = ctx.attributeValue(att);
			this.hasUnbalancedCompensation = ((Boolean)val).booleanValue();
		} else if (attName.equals("suppressed")) {
			Object val = ctx.attributeValue(att);
			this.stSuppressed = ((Boolean)val).booleanValue();
		} else if (attName.equals("removed")) {
			Object val = ctx.attributeValue(att);
			this.stRemoved = ((Boolean)val).booleanValue();
		} else if (attName.equals("linkedRowWasRendered")) {
			Object val = ctx.attributeValue(att);
			this.stLinkedRowRendered = ((Boolean)val).booleanValue();
		} else {
			super.restoreAttributeProperty(ctx, att, node);
		}
	}
	
    @SuppressWarnings("unchecked")
	@Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    	
    	// Names other than columns, rowsLinkedToThis and tuple are ignored. The column list is
    	// replaced as a whole and no parent row is set on the restored columns here.
    	String pname =  node.attributeValue("pname");
    	
		if (pname.equals("columns")) {
			Object val = ctx.elementValue(node);
			this.columns = (List<AbstractOLAPColumn>)val;
		} else if (pname.equals("rowsLinkedToThis")) {
			Object val = ctx.elementValue(node);
			this.rowsLinkedToThis = (List<Integer>)val;
		} else if (pname.equals("tuple")) {
			Object val = ctx.elementValue(node);
			this.stMappedTuple = (ITuple)val;
		} 
    }
}
