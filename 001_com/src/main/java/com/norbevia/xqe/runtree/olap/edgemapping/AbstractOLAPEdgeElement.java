/*
 * Defines the shared behaviour of an OLAP edge-mapping element, which is a row or a column as
 * reported by isRow and isColumn, and holds an ordered list of mapping actions. capture reads the
 * element's id and its actions from an XML element, building each action by name through the
 * factory from the planning environment. During mapping, applyActions runs the actions one
 * precedence level at a time. applyAction checks for each action that this element is a valid row
 * or column target, updates this element or its neighbouring rows and columns, and returns a
 * result code; the failure code stops the run. The element can also dump itself to a trace, copy
 * itself through the factory, and persist or restore its id, done flag, actions and parent row.
 */
package com.norbevia.xqe.runtree.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.AddGroupbodyMeasureValue;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.IEdgeElementMappingAction;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LinkSuppression;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LockContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.Remove;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ResetIsCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class AbstractOLAPEdgeElement implements IXQEPersist {


	/**
	 * These names are shared by persist and restore, so renaming one changes the persisted form
	 * and breaks reading back data written under the old name.
	 */
	public static final String ATTRIBUTE_EDGE_ELEMENT_ID = "edgeElementId";
	public static final String ATTRIBUTE_ST_DONE = "stDone";
	public static final String ELEMENT_ACTIONS = "actions";
	public static final String ELEMENT_PARENT_ROW = "parentRow";
	
	/**
	 * Comes from the "elementId" XML attribute in capture, from setId, or from restore; dump
	 * throws while it is null.
	 */
	Integer edgeElementId;
	/**
	 * List order matters: applyActions runs actions of the same precedence in this order.
	 */
	protected List<IEdgeElementMappingAction> actions = new ArrayList<IEdgeElementMappingAction>(1);
	protected AbstractOLAPRow parentRow = null;	
	protected boolean stDone = false;	
	/**
	 * Shared by reference with copies made by copy and exactCopy; it is not persisted.
	 */
	private XOLAPEdgeMapping.OLAPEdgeMappingIterator iterator = null;

	/**
	 * Keeps the text after the last '.', so a class named "a.b.OLAPRow" yields "OLAPRow"; copy
	 * uses this text as the factory key and dump uses it as the trace element name.
	 */
	public String getEdgeElementName() {
		String name = this.getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		return name;
	}

	public Integer getId() {
		return edgeElementId;
	}
	
	public void setId(Integer ruleId) {
		this.edgeElementId = ruleId;
	}
	
	public AbstractOLAPRow getParentRow() {
		return parentRow;
	}
	
	public void setParentRow(AbstractOLAPRow aParentRow) {
		parentRow = aParentRow;
	}

	/**
	 * Throws IllegalStateException when the "elementId" attribute is absent, and a non-numeric
	 * value fails in Integer.parseInt. Only children named "actions" are read. A second "actions"
	 * child throws only if the first one added at least one action.
	 */
	@SuppressWarnings("unchecked")
	public void capture(PlanningEnvironment env, Element inputEdgeElement, int edgeOrdinal) {
		Attribute attribute = inputEdgeElement.attribute("elementId");
		if (attribute != null) {
			edgeElementId = Integer.parseInt(attribute.getValue());
			List<Element> childList = inputEdgeElement.elements();
			ListIterator<Element> listIterator = childList.listIterator();
			while (listIterator.hasNext()) {
				Element anElement = listIterator.next();
				String elementName = anElement.getName();
				if (elementName.equals(ELEMENT_ACTIONS)) {
					if(! actions.isEmpty())
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "!actions.isEmpty()");
					captureActions(env, anElement, edgeOrdinal);
				}
			}
		}
		else
			throw new IllegalStateException();
	}

	/**
	 * Each child's element name selects the action type; names for which the factory returns null
	 * are skipped without error. Actions are appended directly, so addAction's owner assignment is
	 * not made here.
	 */
	@SuppressWarnings("unchecked")
	private void captureActions(PlanningEnvironment env, Element inputActions, int edgeOrdinal) {
		List<Element> childList = inputActions.elements();
		ListIterator<Element> listIterator = childList.listIterator();
		EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();
		ActionFactory actionFactory = edgeElementFactory.getActionFactory();

		while (listIterator.hasNext()) {
			Element anElement = listIterator.next();
			String actionName = anElement.getName();
			IEdgeElementMappingAction action = actionFactory.createActionByName(actionName);
			if(action != null) {
				action.capture(env, anElement, edgeOrdinal);
				actions.add(action);
			}
		}
	}

	/**
	 * The isDone attribute is written only when the flag is true. The subclass hooks run in a
	 * fixed order: extra attributes before the actions block, and extra elements after it.
	 */
	public void dump(XQETrace trace) {
		if (this.getId() == null)
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "this.getId() == null");
		trace.beginElement(this.getEdgeElementName(), -1);
		trace.attribute("elementId", this.getId());
		if (isDone())
			trace.attribute("isDone", isDone());
		dumpExtraAttibutes(trace);
		if (! actions.isEmpty()) {
			trace.beginElement("actions", -1);
			Iterator<IEdgeElementMappingAction> iterator = actions.iterator();
			while (iterator.hasNext()) {
				IEdgeElementMappingAction anAction = iterator.next();
				anAction.dump(trace);
			}
			trace.endElement();
		}
		dumpExtraElements(trace);
		trace.endElement();
	}

	/**
	 * Empty hooks that let subclasses add to dump output without overriding dump itself.
	 */
	public void dumpExtraAttibutes(XQETrace aTrace) {
		return;
	}
	
	public void dumpExtraElements(XQETrace aTrace) {
		return;
	}
	
	/**
	 * Both are false at this level; applyAction checks them before each cast to a row or column,
	 * so a subclass must override the right one.
	 */
	public boolean isRow() {
		return false;
	}
	
	public boolean isColumn() {
		return false;
	}
	
	public boolean isDone() {
		return stDone;
	}
	
	public void setDone(boolean done) {
		stDone = done;
	}
	
	public void resetDone() {
		stDone = false;
	}

	public abstract boolean accept(ITuple currentChildTuple, boolean resetForNewParent);

	public abstract boolean map(ITuple currentChildTuple);

	/**
	 * Look for a column with a specified id by traversing up the row (starting at the specified row) and
	 * looking for a column with the specified Id. The search stops when the topRow has been searched or
	 * the first column has been found.
	 * 
	 * @param targetId
	 * @param startRow
	 * @param visited
	 * @return
	 */
	protected AbstractOLAPColumn findColumnById(Integer targetId, AbstractOLAPRow startRow, List<Integer> visited) {
		AbstractOLAPColumn targetColumn = null;
		
		// Walks the parent chain, so the first row up from startRow that finds the id wins; the
		// result is null once the root row's parent (null) is reached. The same visited list is
		// passed to every row.
		for (AbstractOLAPRow currRow = startRow; currRow != null; currRow = currRow.getParentRow()) {
			targetColumn = currRow.findColumnById(targetId, visited);
			if (targetColumn != null)
				break;
		}
		return targetColumn;
	}
	
	/**
	 * Returns null here; subclasses may override.
	 * 
	 * @param targetId
	 * @return
	 */
	protected AbstractOLAPColumn findColumnById(Integer targetId) {
		// Searching by id alone is not possible at this level because there is no start row.
		return null;
	}

	/**
	 * Look for a row with a specified id by traversing up the row from the row (startRow) onwards. The traversal
	 * stop when a row with the specified Id is found.
	 * 
	 * @param targetId
	 * @param startRow
	 * @param visited
	 * @param boundary
	 * @return
	 */
	protected AbstractOLAPRow findRowById(Integer targetId, AbstractOLAPRow startRow, List<Integer> visited, Integer boundary) {
		AbstractOLAPRow targetRow = null;
		
		// Same upward walk as findColumnById, with boundary forwarded unchanged to each row's own
		// search.
		for (AbstractOLAPRow currRow = startRow; currRow != null; currRow = currRow.getParentRow()) {
			targetRow = currRow.findRowById(targetId, visited, boundary);
			if (targetRow != null)
				return targetRow;
		}
		return targetRow;
	}
	
	/**
	 * Both bounds are checked against the first and last entries of PRECEDENCE_VALUES, and
	 * maxPrecedence is inclusive. For actions with precedences [2,1,2] and the range 1..2, the
	 * action at index 1 runs first, then those at index 0 and 2. The result code of every action
	 * that runs is collected in order, and a failure code ends both loops. If minPrecendence
	 * exceeds maxPrecedence, the list comes back empty.
	 */
	protected List<Integer> applyActions(int minPrecendence, int maxPrecedence) {
		List<Integer> actionResults = new ArrayList<Integer>();
		int actionResult;
		
		if (minPrecendence < ActionTypeEnum.PRECEDENCE_VALUES[0] || 
		    maxPrecedence > ActionTypeEnum.PRECEDENCE_VALUES[ActionTypeEnum.PRECEDENCE_VALUES.length - 1])
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "minPrecendence < MIN || maxPrecedence > MAX");
		else {
			boolean stop = false;
			for (int currPrecedence = minPrecendence; currPrecedence < (maxPrecedence + 1); ++currPrecedence) {		
				for (IEdgeElementMappingAction anAction : actions) {
					if (anAction.getPrecedence() != currPrecedence)
						continue;
					actionResult = applyAction(anAction);					
					// Results are boxed through the shared integer pool rather than autoboxed.
					actionResults.add(XQEIntegerPool.getInteger(actionResult));
					// a result of 0 stops any further action processing
					if (actionResult == ActionTypeEnum.ACTION_FAILURE_TYPE) {						
						stop = true;
						break;
					}
				}
				if (stop)
					break;
			}
		}
		return actionResults;
	}
	
	public boolean hasActions() {
		return (! actions.isEmpty());
	}
	
	/**
	 * True as soon as any action has the given type; an empty list gives false.
	 */
	public boolean doesActionTypeApplies(int actionType) {
		for (IEdgeElementMappingAction anAction : actions)
			if (anAction.getType() == actionType)
				return true;
		
		return false;		
	}
	
	/**
	 * Among actions of the given type, a null member returns the first action with no target. A
	 * non-null member returns the first action whose target equals its unique name. An untargeted
	 * action is kept as the fallback, and a second untargeted one met before any match throws. For
	 * example, [untargeted A, target "m"] with member "m" returns the second action, and with
	 * member "x" returns A.
	 */
	public IEdgeElementMappingAction getActionOfTypeForMUN(int actionType, IMember aMember) {
		IEdgeElementMappingAction defaultAction = null;
		
		for (IEdgeElementMappingAction anAction : actions) {
			if (anAction.getType() == actionType) {
				String mun = null;
				
				if(aMember != null)
					mun = aMember.getUniqueName();
				
				if (anAction.getTargetUniqueName() == null && mun == null)
					return anAction;
				if (anAction.getTargetUniqueName() == null && mun != null) {
					if (defaultAction != null)
						throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "defaultAction!");
					defaultAction = anAction;
				}
				else
					if (anAction.getTargetUniqueName().equals(mun))
						return anAction;
			}
		}
		return defaultAction;
	}
	
	/**
	 * Returns null, not an empty list, for a null or empty name and when nothing matches;
	 * otherwise it lists every action whose target equals mun, in list order.
	 */
	public List<IEdgeElementMappingAction> getActionsForMUN(String mun) {
		List<IEdgeElementMappingAction> actionsForMUN = null;
		
		if( mun == null || mun.length() == 0)
			return actionsForMUN;
		
		for (IEdgeElementMappingAction anAction : actions) {
			if(anAction.getTargetUniqueName() != null && anAction.getTargetUniqueName().length() > 0 && anAction.getTargetUniqueName().equals(mun)) {
				if(actionsForMUN == null)
					actionsForMUN = new ArrayList<IEdgeElementMappingAction>();
				actionsForMUN.add(anAction);
			}
		}
		return actionsForMUN;
	}
	
	/**
	 * Applies a single action to this element and returns the action result code.
	 * 
	 * @param anAction
	 * @return
	 */
	protected int applyAction(IEdgeElementMappingAction anAction) {
		int actionType = anAction.getType();
		switch (actionType) {
		// Only for rows. The code returned depends on whether the linked row was rendered:
		// LINK_SUPPRESSION_TYPE if it was, otherwise SUPPRESS_TYPE.
		case ActionTypeEnum.LINK_SUPPRESSION_TYPE: {
			if (this.isColumn())										
				throwInvalidTargetForEdgeMappingAction(anAction);	
			AbstractOLAPRow thisRow = (AbstractOLAPRow) this;
			LinkSuppression linkSuppression = (LinkSuppression) anAction;						
			linkSuppression.validate();
			if (thisRow.linkedRowWasRendered())
				return ActionTypeEnum.LINK_SUPPRESSION_TYPE;
			else
				return ActionTypeEnum.SUPPRESS_TYPE;
		}
		// Only reports the code; nothing on this element changes here.
		case ActionTypeEnum.REMOVE_TYPE: {			
			return ActionTypeEnum.REMOVE_TYPE;			
		}
		// Only for columns, which must have a current member. That member is replaced by one the
		// action builds from it. A null result returns the failure code, which halts the remaining
		// actions.
		case ActionTypeEnum.GENERATE_CONTEXT_TYPE: {
			if (this.isRow())										
				throwInvalidTargetForEdgeMappingAction(anAction);	
			AbstractOLAPColumn thisColumn = (AbstractOLAPColumn) this;
			if (thisColumn.getCurrentMember() == null)
				throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "thisColumn.getCurrentMember() == null");
			GenerateContext generateContext = (GenerateContext) anAction;
			ContextMember aContextMember = generateContext.createContextMember((ContextMember)thisColumn.getCurrentMember());
			if (aContextMember == null){
				return ActionTypeEnum.ACTION_FAILURE_TYPE;
			}
			thisColumn.setCurrentMember(aContextMember);
			return ActionTypeEnum.GENERATE_CONTEXT_TYPE;						 			
		}
		// These types are internal errors if they reach this point.
		case ActionTypeEnum.RENAME_V5_TYPE: {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ActionTypeEnum.RENAME_V5_TYPE!");
		}
		case ActionTypeEnum.RENAME_MUN_TYPE: {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ActionTypeEnum.RENAME_MUN_TYPE!");
		}
		case ActionTypeEnum.COPY_CONTEXT_TYPE: {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "COPY_CONTEXT_TYPE!");
		}
		// Requires a non-cycle row whose parent is an OLAPRowCycle. The sibling at pos + 1 must be
		// an OLAPRowCycle whose first column is the OLAPContextColumn with the action's target id.
		// That column gets a locked value of 0 and is marked not rendered. A different structure
		// fails in the casts.
		case ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE: {
			if (this.isColumn())										
				throwInvalidTargetForEdgeMappingAction(anAction);	
			AbstractOLAPRow thisRow = (AbstractOLAPRow) this;		
			if (thisRow.isCycle())
				throwInvalidTargetForEdgeMappingAction(anAction);					
			LockContextColumn lockContextColumn = (LockContextColumn) anAction;			
			Integer targetId = lockContextColumn.getTargetId();
			OLAPRowCycle rowCycle = (OLAPRowCycle)thisRow.getParentRow();			
			int pos = rowCycle.indexOf(thisRow);
			OLAPRowCycle targetRowCycle = (OLAPRowCycle)rowCycle.getRow(pos + 1);
			if (!((OLAPContextColumn)targetRowCycle.getFirstColumn()).getId().equals(targetId))
				throwInvalidTargetForEdgeMappingAction(anAction);
			((OLAPContextColumn)targetRowCycle.getFirstColumn()).setLocked(0);
			((OLAPContextColumn)targetRowCycle.getFirstColumn()).setRendered(false);
			return ActionTypeEnum.LOCK_CONTEXT_COLUMN_TYPE;
		}
		// Only for columns. The tuple is read from the parent row, or from the parent cycle when
		// that cycle is not the root row cycle. The relocated tuple is written back to the parent
		// row, and in the non-root case to the cycle as well, so both stay equal.
		case ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE: {			
			if (this.isRow())										
				throwInvalidTargetForEdgeMappingAction(anAction);	
			OLAPRow parentOLAPRow = (OLAPRow)this.getParentRow();
			OLAPRowCycle parentCycle = (OLAPRowCycle)parentOLAPRow.getParentRow();
			RelocateNestedLevelCalculation relocateNLC = (RelocateNestedLevelCalculation) anAction;
			relocateNLC.validate();			
			ITuple aMappedTuple = parentOLAPRow.getMappedTuple();
			if (parentCycle != parentOLAPRow.getRootRowCycle())
				aMappedTuple = parentCycle.getMappedTuple();
			ITuple newMappedTuple = relocateNLC.relocatedNestedLevelCalculationMember(aMappedTuple);			
			parentOLAPRow.setMappedTuple(newMappedTuple);
			if (parentCycle != parentOLAPRow.getRootRowCycle())
				parentCycle.setMappedTuple(newMappedTuple);						
			return ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE;
		}		
		case ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE: {
			throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "INSERT_CROSSTAB_SPACER_TYPE!");
		}
		// Only for non-context columns; the column must be an OLAPColumn for the cast to succeed.
		case ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE: {
			if (this.isRow())								
				throwInvalidTargetForEdgeMappingAction(anAction);	
			AbstractOLAPColumn thisColumn = (AbstractOLAPColumn) this;						
			if (thisColumn.isContext())								
				throwInvalidTargetForEdgeMappingAction(anAction);					
			AddGroupbodyMeasureValue addValue = (AddGroupbodyMeasureValue) anAction;			
			addValue.createContextValue((OLAPColumn)thisColumn);						
			return ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE;			
		}		
		// Only for columns; the current member must be a ContextMember.
		case ActionTypeEnum.RESET_IS_CALCULATION_TYPE: {	
			if (this.isRow())												
				throwInvalidTargetForEdgeMappingAction(anAction);
			ResetIsCalculation resetIsCalculation = (ResetIsCalculation)anAction;
			AbstractOLAPColumn thisColumn = (AbstractOLAPColumn)this;
			resetIsCalculation.resetIsCalculation((ContextMember)thisColumn.getCurrentMember());
			return ActionTypeEnum.RESET_IS_CALCULATION_TYPE;
		}
		}
		return ActionTypeEnum.ACTION_FAILURE_TYPE;
	}

	/**
	 * Always throws. It reports the action name and this element's name and id under
	 * DEC_InvalidTargetForEdgeMappingAction, a message key separate from the internal-error key
	 * used elsewhere.
	 */
	private void throwInvalidTargetForEdgeMappingAction(IEdgeElementMappingAction anAction){		
		StringBuilder strinIdOfThis = EdgeMappingUtils.createNodeIdString(getEdgeElementName(), getId());
		throw new XQERuntimeException(XQEMessageKeys.DEC_InvalidTargetForEdgeMappingAction,  anAction.getName(), strinIdOfThis.toString());		
	}

	protected abstract  void getTabularMeasures(Set<RSAPIDataItem> tabularMeasures);

	/**
	 * Collects the data item indexes used for summaries.
	 * 
	 * @param inDataItemIndex
	 * @param allDataItemIndexesColl
	 */
	protected abstract void getDataItemIdexesForSummary(int inDataItemIndex, List<Integer> allDataItemIndexesColl);

	/**
	 * Resets the stDone to false and calls reset on its actions.
	 */
	public void reset() {
		// Clears the done flag before resetting actions, so both states return to their initial
		// values together.
		setDone(false);
		for (IEdgeElementMappingAction anAction : actions)
			anAction.reset();
	}
	
	/**
	 * At this level it does the same work as reset.
	 */
	public void partialReset() {
		setDone(false);		
		for (IEdgeElementMappingAction anAction : actions)
			anAction.reset();		
	}

	/**
	 * Renders the whole dump into an in-memory writer and returns it as text, which also serves
	 * toString-style debugging.
	 */
	public String dumpToString() {
		XQETrace aTrace = new XQETrace();
		aTrace.setNodeIDGenerator(null); // no ids
		aTrace.setTraceLevelAll();
		aTrace.setIndentString(" "); // 1 space for indent
		StringWriter aStringWriter = new StringWriter();
		aTrace.addStream(aStringWriter);
		this.dump(aTrace);

		return aStringWriter.toString();	
	}
	
	/**
	 * Builds a fresh instance from the simple class name and copies the actions and the iterator.
	 * The id, done flag and parent row are not carried over.
	 */
	public AbstractOLAPEdgeElement copy(EdgeElementFactory edgeElementFactory, boolean setAbstractMDXSetProp) {
		AbstractOLAPEdgeElement abstractOLAPEdgeElement = edgeElementFactory.createEdgeElementByName(getEdgeElementName());		
		copyActions(edgeElementFactory, abstractOLAPEdgeElement);		
		abstractOLAPEdgeElement.setIterator(this.getIterator());
		return abstractOLAPEdgeElement;			
	}
	
	/**
	 * Like copy, but it also carries over the id.
	 */
	public AbstractOLAPEdgeElement exactCopy(EdgeElementFactory edgeElementFactory) {
		AbstractOLAPEdgeElement abstractOLAPEdgeElement = edgeElementFactory.createEdgeElementByName(getEdgeElementName());		
		copyActions(edgeElementFactory, abstractOLAPEdgeElement);
		abstractOLAPEdgeElement.setIterator(this.getIterator());
		abstractOLAPEdgeElement.setId(this.getId());
		abstractOLAPEdgeElement.setIterator(this.getIterator());
		return abstractOLAPEdgeElement;			
	}
	
	/**
	 * Goes through addAction, so each copied action's owner becomes the target element rather than
	 * this one.
	 */
	public void copyActions(EdgeElementFactory edgeElementFactory, AbstractOLAPEdgeElement abstractOLAPEdgeElement) {
		for (IEdgeElementMappingAction anAction : actions)
			abstractOLAPEdgeElement.addAction(anAction.copy(edgeElementFactory));
	}
	
	public void exactCopyActions(EdgeElementFactory edgeElementFactory, AbstractOLAPEdgeElement abstractOLAPEdgeElement) {
		for (IEdgeElementMappingAction anAction : actions)
			abstractOLAPEdgeElement.addAction(anAction.exactCopy(edgeElementFactory));
	}
	
	/**
	 * Empty hook at this level.
	 */
	public void updateMissingAbstractMDXSetProp(AbstractOLAPEdgeElement sibling) {
	}
	
	/**
	 * Formats the name and id the same way as the invalid-target error message.
	 */
	public String toString() {
		return EdgeMappingUtils.createNodeIdString(getEdgeElementName(), getId()).toString();
	}

	public XOLAPEdgeMapping.OLAPEdgeMappingIterator getIterator() {
		return iterator;
	}

	public void setIterator(XOLAPEdgeMapping.OLAPEdgeMappingIterator iterator) {
		this.iterator = iterator;
	}

	/**
	 * Sets the owner after adding, so the action can reach the element it belongs to.
	 */
	public void addAction(IEdgeElementMappingAction anAction) {
		actions.add(anAction);
		anAction.setOwner(this);
	}
	public void removeAction(IEdgeElementMappingAction anAction) {
		actions.remove(anAction);
	}

	/**
	 * Adds at most one remove action: nothing is added if any remove action is already present.
	 */
	public void addRemoveAction(EdgeElementFactory edgeElementFactory) {
		ActionFactory actionFactory = edgeElementFactory.getActionFactory();
		// action type 7 is the remove action
		if (! doesActionTypeApplies(ActionTypeEnum.REMOVE_TYPE)) {
			Remove remv = (Remove) actionFactory.createActionByType(ActionTypeEnum.REMOVE_TYPE);
			addAction(remv);
		}
	}
		
	/**
	 * Produces either an empty map or a single "actions" entry. That entry joins each action's
	 * simple class name with the string form of its own checksum map, in list order, so reordering
	 * actions changes the value.
	 */
	public SortedMap<String, String> getCheckSumPropertiesMap() {
		SortedMap<String, String> propertiesMap = new TreeMap<String, String>();
		StringBuilder sb = new StringBuilder();
		if(actions != null && !actions.isEmpty()) {
			for (IEdgeElementMappingAction anAction : actions) {
				sb.append(anAction.getClass().getSimpleName() );
				sb.append(anAction.getCheckSumPropertiesMap().toString());
			}
			propertiesMap.put("actions", sb.toString());
		}
		return propertiesMap;
	}
		
	// IXQEPersist interface
	
	public void persist(XQEPersistContext ctx, String optionalName) {
		// When beginElement returns false, no properties are written and endElement is not called.
		if (ctx.beginElement(this, optionalName, -1)) {
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	
	public void persistAttributeProperties(XQEPersistContext ctx) {
		// Writes the id and the done flag as attribute properties; restoreAttributeProperty reads
		// them back under the same names.
		ctx.property(ATTRIBUTE_EDGE_ELEMENT_ID, edgeElementId); 
		ctx.property(ATTRIBUTE_ST_DONE, Boolean.valueOf(stDone)); 
	}
			
	/**
	 * The actions list and the parent row become element properties, each written only when
	 * non-null.
	 */
	public void persistElementProperties(XQEPersistContext ctx) {
		if (actions != null)
			ctx.elementProperty(ELEMENT_ACTIONS, actions);
		if (parentRow != null)
			ctx.elementProperty(ELEMENT_PARENT_ROW , parentRow);
	}

	/**
	 * Attributes are restored before children.
	 */
	public void restore(XQERestoreContext ctx, Element theElement) {
		restoreAttributes(ctx, theElement);
		restoreChildren(ctx, theElement);
	} 
	
	public void restoreAttributes(XQERestoreContext ctx, Element theElement) {
		Attribute att;
		int size = theElement.attributeCount();
		for (int i = 0; i < size; i++) {			
			att =  theElement.attribute(i); 
			restoreAttributeProperty(ctx, att, theElement); 				
		}	
	}
	
	/**
	 * Attributes with other names are ignored. The casts rely on the context yielding an Integer
	 * for the id and a Boolean for the done flag.
	 */
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element theElement) {
		String  attName = att.getName();
		if (attName.equals(ATTRIBUTE_EDGE_ELEMENT_ID)) {
			Object val = ctx.attributeValue(att);
			edgeElementId = (Integer)val;
		} 
		else if (attName.equals(ATTRIBUTE_ST_DONE)) {
			Object val = ctx.attributeValue(att);
			stDone = ((Boolean)val).booleanValue();
		}	
	}
	
	/**
	 * Children with an empty namespace URI are skipped; only namespaced children are treated as
	 * persisted properties.
	 */
	protected void restoreChildren(XQERestoreContext ctx, Element theElement) {
		List<Element> childList = theElement.elements();	
		int nChildren = childList.size();
		for (int i = 0; i < nChildren; i++) {
			Element child = childList.get(i);
			if (! (child.getNamespace().getURI().isEmpty())) {
				restoreElementProperty(ctx, child, theElement);
			}
		}		
	} 
	
	@SuppressWarnings("unchecked")
	protected void restoreElementProperty(XQERestoreContext ctx, Element theElement, Element inputElement) {
	    String pname = theElement.attributeValue("pname");
        if (pname.equals(ELEMENT_ACTIONS)) {
        	Object val = ctx.elementValue(theElement);
            actions = (List<IEdgeElementMappingAction>)val;
        }
        else if (pname.equals(ELEMENT_PARENT_ROW)) {
        	Object val = ctx.elementValue(theElement);
        	parentRow= (AbstractOLAPRow)val;
        }        
    }

}
