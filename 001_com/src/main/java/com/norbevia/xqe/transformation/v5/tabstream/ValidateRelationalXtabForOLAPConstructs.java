/*
 * Validates crosstab (non-list) result definitions whose source needs a tabular stream and whose
 * query is tabular or relational-style. OLAP-construct data items on edges and OLAP filters must
 * have expressions that rest only on the non-OLAP edge items; group body sorts and report-summary
 * subgroups are checked separately. passesNodeCondition scans with action 0 and is true on any
 * violation when the definition is not yet marked mixed. apply marks the definition mixed and
 * rescans with action bits 1 and optionally 2, handing each offending node to
 * MixedDMRRelUtil.applyActions.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

final public class ValidateRelationalXtabForOLAPConstructs extends
		Transformation {

	public ValidateRelationalXtabForOLAPConstructs() {
		
		mName = "Validate relational crosstab for OLAP constructs.";
		// Registered for pass 2 on query result definition nodes, earlier than the list check's
		// pass 14.
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };

	}

	@Override
	public void apply(IXQEQueryNode qrd, PlanningEnvironment env) {

		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) qrd;
		V5Query v5Query = v5QRD.getV5Query();

		// When caption cleanup returns true, nothing is marked and no actions run.
		if (MixedDMRRelUtil.cleanUpCaptionOnRelational(v5Query)) {
		    return;
		}
		
		// Marking mixed makes passesNodeCondition skip the scan and return false on a later visit
		// of this node.
		v5QRD.setMixedDMRRelational(Boolean.TRUE);
		v5QRD.setPropertyValue("checkOLAPFuncOnRelDone", Boolean.TRUE);
		
		// Action is 1, or 3 when denyOLAPFuncOnRelInXtab is true; the scan's boolean result is not
		// used here.
		int action = 1;
		if (MixedDMRRelUtil.denyOLAPFuncOnRelInXtab(env)) {
		   action = action | 2;
		}
			
		hasOLAPConstructs(env, v5QRD, v5Query, action);
	
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode qrd, PlanningEnvironment env) {

		XQETrace t = env.getTrace();
		
		boolean status = false;
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) qrd;
		V5Query v5Query = v5QRD.getV5Query();
		V5Source v5Source = v5Query.getV5Source();
		// needTabularStream must be exactly Boolean.TRUE (reference comparison), so a missing
		// property or a null source rules the node out.
		if (!v5QRD.isList()
				&& v5Source != null
				&& Boolean.TRUE == v5Source
						.getPropertyValue("needTabularStream")
				&& (v5Query.isTabular() || v5Query.isRelStyle())) {

			Boolean mixed = v5QRD.isMixedDMRRelational();
			if (mixed == null || mixed != Boolean.TRUE) {
				status = hasOLAPConstructs(env, v5QRD, v5Query, 0);   		
			}
		}
			
		if (status) {
		    traceNodeCondition(status, "need to throw error because relatioanl crosstab uses OLAP constructs.", t);
		} else {
            traceNodeCondition(status, "relatioanl crosstab does not use OLAP constructs .", t);
		}
		
		return status;
	}

	protected boolean hasOLAPConstructs(PlanningEnvironment env,V5QueryResultDefinition v5QRD, V5Query v5Query, int action) {
		
		boolean hasOLAP = MixedDMRRelUtil.checkSlicers(v5Query.getV5Slicers(), action, env);
		
		// Names of value-set items that are not OLAP constructs; OLAP expressions and filters are
		// valid only if they reference nothing outside this set.
		HashSet<String> itemsToLevelMeasure = new HashSet<String>();
		HashSet<V5DataItem> itemsWithOLAPConstructs = new HashSet<V5DataItem>();
		// A TreeSet visits OLAP items in name order and counts an item once even when several
		// value sets reference it.
		TreeSet<String> orderedItemsWithOLAP = new TreeSet<String>();

		collectToLevelMeasureItemsAndOLAPConstructItems(v5QRD, v5Query,
				itemsToLevelMeasure, itemsWithOLAPConstructs, orderedItemsWithOLAP);

		V5Selection selection = v5Query.getV5Selection();
		for (String dataItemName : orderedItemsWithOLAP) {

			V5DataItem dataItem = selection
					.getDataItemByRefName(dataItemName);
			// Report-summary items only get the within-set warning check and are skipped; they are
			// validated later by reportSummaryHasNonFactChildren.
			if (MixedDMRRelUtil.isReportSummaryDataItem(v5QRD, dataItem)) {
				MixedDMRRelUtil.checkthrowWarningReportSummaryWithinSet(env, dataItem);
				continue;
			}

			MixedDMRRelUtil.applyActions(action, env, dataItem);

		 	// Example: with edge items {Year, Revenue}, an OLAP item whose expression reaches only
		 	// the data item Revenue passes, but one that contains a bound query item reference
		 	// fails and sets hasOLAP.
		 	if (!validateExpressionWithOLAPConstruct(dataItem.getChild(0), itemsToLevelMeasure)) {
				hasOLAP = true;
			}
		}
		
		IXQEQueryNode[] detailFilters = v5Query.getV5DetailFilters();
		for (IXQEQueryNode aFilter : detailFilters) {
			V5DetailFilter detailFilter = (V5DetailFilter) aFilter;
			if (detailFilter.isOLAPConstruct()) {
				MixedDMRRelUtil.applyActions(action, env, detailFilter);
				if (!validateExpressionWithOLAPConstruct(
						detailFilter.getChild(0), itemsToLevelMeasure)) {
					hasOLAP = true;
				}
			}
		}
		
		IXQEQueryNode[] summaryFilters = v5Query.getV5SummaryFilters();
		for (IXQEQueryNode aSumFilter : summaryFilters) {
			V5SummaryFilter summaryFilter = (V5SummaryFilter) aSumFilter;
			if (summaryFilter.isOLAPConstruct()) {
				MixedDMRRelUtil.applyActions(action, env, summaryFilter);
				if (!validateExpressionWithOLAPConstruct(
						summaryFilter.getChild(0), itemsToLevelMeasure)) {
					hasOLAP = true;
				}
			}
		}	
				
		// These two checks run unconditionally after the filter scans, and either one can set the
		// result on its own.
		if (groupBodySortHasOLAPConstructs(v5QRD, v5Query)) {
			hasOLAP = true;
		}
		if (reportSummaryHasNonFactChildren(v5QRD, v5Query,
			itemsToLevelMeasure)) {
			hasOLAP = true;
		}		
								
		return hasOLAP;
	}

	protected void collectToLevelMeasureItemsAndOLAPConstructItems(
			V5QueryResultDefinition v5QRD, V5Query v5Query,
			HashSet<String> itemsToLevelMeasure,
			HashSet<V5DataItem> itemsWithOLAPConstructs,
			TreeSet<String> orderedItemsWithOLAP) {

		V5Selection selection = v5Query.getV5Selection();

		// Every value set below the definition is visited, at any depth.
		IXQEQueryNode[] valueSets = v5QRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET,
				false);
		for (IXQEQueryNode valueSet : valueSets) {

			String refDataItemName = ((V5ValueSet) valueSet)
					.getRefDataItemProperty();
			V5DataItem dataItem = selection
					.getDataItemByRefName(refDataItemName);
			if (dataItem.isOLAPConstruct()) {
				itemsWithOLAPConstructs.add(dataItem);
				orderedItemsWithOLAP.add(refDataItemName);
			} else {
				itemsToLevelMeasure.add(refDataItemName);
			}
		}
	}

	/**
	 * True when the expression tree rests only on allowed items. A data item named in the set is
	 * accepted without looking below it. Bound query-item, SQL query-item and model-identifier
	 * references, and bound data-item references that are query ref items, reject the whole tree.
	 * Every other node, including leaves with no children, is accepted when all its children are.
	 */
	protected boolean validateExpressionWithOLAPConstruct(IXQEQueryNode expr,
			HashSet<String> itemsToLevelMeasure) {
		switch (expr.getType()) {
		case V5NodeTypeEnum.DATAITEM:
			if (itemsToLevelMeasure.contains(((V5DataItem) expr)
					.getNameProperty())) {
				return true;
			}
			break;

		case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
			if (((V5BoundDataItemReference) expr).isQueryRefItem()) {
				return false;
			}
			break;
		
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE:
		case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
			return false;
		}

		// The first invalid child ends the walk; a node with no children is accepted.
		IXQEQueryNode[] children = expr.getChildren();
		for (IXQEQueryNode child : children) {
			if (!validateExpressionWithOLAPConstruct(child, itemsToLevelMeasure)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Examines every value set whose group body sort names at least one item and keeps going after
	 * a hit.
	 */
	protected boolean groupBodySortHasOLAPConstructs(
			V5QueryResultDefinition v5QRD, V5Query v5Query) {

		boolean hasOLAP = false;
		
		V5Selection selection = v5Query.getV5Selection();

		IXQEQueryNode[] valueSets = v5QRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		
		for(IXQEQueryNode valueSet : valueSets){
			
			TreeSet<String> itemsInBodySort = new TreeSet<String>();
			TabStreamUtil.collectItemsInGroupBodySort(valueSet, itemsInBodySort);
			if(itemsInBodySort.isEmpty()){
				continue;
			}
			
			String refDataItemName = ((V5ValueSet)valueSet).getRefDataItemProperty();
			V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);
			
			// The value set counts as a report summary when TabStreamUtil finds a detail edge
			// group for it.
			boolean isReportSummary = TabStreamUtil.getReportSummaryDetailEdgeGroup((V5ValueSet)valueSet, dataItem, null) != null;
			// Report-summary and fact value sets are judged by the items in their group bodies;
			// any other value set fails if its own item or any sorted item is an OLAP construct.
			if(isReportSummary || TabStreamUtil.isFactItem(dataItem)){
				if(checkGroupBodyForReportSummayOrFact(isReportSummary, (V5ValueSet)valueSet, selection)){
					hasOLAP = true;
				}
			}else{
				
				if(dataItem.isOLAPConstruct()){
					hasOLAP = true;
				}
				
				for(String itemName : itemsInBodySort){
					V5DataItem item = selection.getDataItemByRefName(itemName);
					if(item.isOLAPConstruct()){
						hasOLAP = true;
					}
				}
			}			
		}
		
		return hasOLAP;
	}
	
	/**
	 * Gathers the item refs from the value set's group bodies. Any OLAP construct among them
	 * fails. For a fact value set that is not a report summary, any fact item also fails.
	 */
	protected boolean checkGroupBodyForReportSummayOrFact(boolean isReportSummary, V5ValueSet valueSet, V5Selection selection){
		
		HashSet<String> itemsInBody = new HashSet<String>();
		IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
		for(IXQEQueryNode aBody : groupBodys) {
			V5GroupBody groupBody = (V5GroupBody) aBody;
			IXQEQueryNode[] refItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
			for(IXQEQueryNode aItem : refItems) {
				V5DataItemRef ref = (V5DataItemRef) aItem;
				String refName = ref.getDataItemRefProperty();
				itemsInBody.add(refName);
			}
		}
		
		// No group body refs means nothing to check.
		if(itemsInBody.isEmpty()){
			return false;
		}
		
		for(String itemName : itemsInBody){
			V5DataItem item = selection.getDataItemByRefName(itemName);
			if(item.isOLAPConstruct()){
				return true;
			}
			
			if(!isReportSummary && TabStreamUtil.isFactItem(item)){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * First walks each edge's edge-group tree and returns true at the first failing report-summary
	 * group. Then it checks each non-summary OLAP value set collected on the way against its
	 * sibling edge groups.
	 */
	protected boolean reportSummaryHasNonFactChildren(
			V5QueryResultDefinition v5QRD, V5Query v5Query,
			HashSet<String> levelAndMeasureItems) {

		V5Selection selection = v5Query.getV5Selection();

		// Keeps only the fact items of the non-OLAP edge items; these are what report-summary
		// subgroups may reference.
		HashSet<String> measureItems = new HashSet<String>();
		for (String itemName : levelAndMeasureItems) {
			V5DataItem dataItem = selection
					.getDataItemByRefName(itemName);
			if (TabStreamUtil.isFactItem(dataItem)) {
				measureItems.add(itemName);
			}
		}
		
		ArrayList<IXQEQueryNode> olapValueSets = new ArrayList<IXQEQueryNode>(); // Gather potential problem ValueSets as we recurse below
		
		IXQEQueryNode[] edges = v5QRD.getChildrenOfType(V5NodeTypeEnum.EDGE);
		
		for(IXQEQueryNode edge : edges) {
		
			if (checkEdgeGroupForOLAP(edge, selection, measureItems, olapValueSets)) {
				return true;
			}
		}  
		
		for (IXQEQueryNode vs : olapValueSets) {
			
			String refDataItem = ((V5ValueSet)vs).getRefDataItemProperty();
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);
			
			/* The value set's parent is its edge group. Collect the items
			   referenced by the sibling ordered edge groups and validate
			   this item's expression against them. */
			IXQEQueryNode parentGrp = vs.getParent(); 
			// Siblings are the grandparent's edge groups other than the value set's own group.
			// Example: groups A (OLAP item X), B (Y) and C (Z) under one parent mean X's
			// expression may reference only Y and Z.
			IXQEQueryNode parentOfparentGrp  = parentGrp.getParent();
			IXQEQueryNode[] siblings = parentOfparentGrp.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
			HashSet<String> itemsToRef = new HashSet<String>();
			for(IXQEQueryNode s : siblings) {
				if(s != parentGrp) {		   		 
					V5ValueSet valueSet = (V5ValueSet)s.getFirstChildByType(V5NodeTypeEnum.VALUESET);
					String refDI = valueSet.getRefDataItemProperty();
					itemsToRef.add(refDI);
				}
			}
			if (!validateExpressionWithOLAPConstruct(v5DataItem.getChild(0), itemsToRef)) {
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Depth-first walk of the edge-group tree. OLAP groups that are report summaries are decided
	 * at once by hasNonFactChildren. Other OLAP value sets are appended to olapValueSets for the
	 * caller.
	 */
	protected boolean checkEdgeGroupForOLAP(IXQEQueryNode node, V5Selection selection, 
			                                HashSet<String> measureItems, ArrayList<IXQEQueryNode> olapValueSets) {
		
		if(node.getType() == V5NodeTypeEnum.EDGEGROUP) {
			
			V5ValueSet valueSet = (V5ValueSet)node.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			String refDataItem = valueSet.getRefDataItemProperty();
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);
			if(v5DataItem.isOLAPConstruct()){
				
				if(TabStreamUtil.getReportSummaryDetailEdgeGroup(valueSet, v5DataItem, null) != null){
					// This returns even when the answer is false, so groups below a report-summary
					// group are never walked here; only hasNonFactChildren examines them.
					return hasNonFactChildren(selection, node, measureItems);
				} else { 
					/* These edgegroups are potential problems; the list is
					   processed after recursing. With a top level (report summary)
					   dimension, we look at its subgroups in hasNonFactChildren(). */
					olapValueSets.add(valueSet); 
				}
			}
		}

		// The walk stops as soon as any descendant reports a failure.
		IXQEQueryNode[] children = node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		for(IXQEQueryNode aChild : children) {
			if (checkEdgeGroupForOLAP(aChild, selection, measureItems, olapValueSets)) {
				return true;
			}			
		}
		return false;
	}

	/**
	 * Looks only at the group's direct edge-group children. An OLAP child must rest only on the
	 * fact items from measureItems. A non-OLAP child must be a fact item. A child with edge groups
	 * of its own fails outright.
	 */
	protected boolean hasNonFactChildren(V5Selection selection,
			IXQEQueryNode group, HashSet<String> measureItems) {

		IXQEQueryNode[] edgeGroups = group.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		if(edgeGroups.length == 0){ 
			/* A group without child edge groups (e.g. a report summary
			 * with default members) is accepted here. */ 
			return false;
		}

		for (IXQEQueryNode child : edgeGroups) {
			
			V5ValueSet valueSet = (V5ValueSet)child.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			String refDataItem = valueSet.getRefDataItemProperty();
			V5DataItem v5DataItem = selection.getDataItemByRefName(refDataItem);
			if(v5DataItem.isOLAPConstruct()){				
				if(!validateExpressionWithOLAPConstruct(v5DataItem.getChild(0), measureItems)) {
					return true;
				}			
			}else if(!TabStreamUtil.isFactItem(v5DataItem)){
				return true;
			}
			
			// Nesting deeper than one level below the report summary is rejected regardless of
			// what the deeper groups contain.
			IXQEQueryNode[] childchildEdgeGroups = child.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
			if(childchildEdgeGroups.length > 0){
				return true;
			}
		}
		return false;
	}

}
