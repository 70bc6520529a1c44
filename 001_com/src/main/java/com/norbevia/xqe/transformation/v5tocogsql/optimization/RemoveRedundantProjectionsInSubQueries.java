package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This transformation removes redundant dataitem within a sub-query.
 * <p>
 * Pass Numbers: 123 <br>
 * Type: RQPQuery <br>
 * Mode: Bottom-Up
 * </p>
 */
public class RemoveRedundantProjectionsInSubQueries extends RQPTransformation {
	public RemoveRedundantProjectionsInSubQueries() {
		mName = "Remove redundant projections in sub-queries";
		mPassNumbers = new int[] { 123 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY };
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	/**
	 * Applies the rewrite. 
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment ) {
		
		final RQPQuery rqpQuery =(RQPQuery) node;  
		final RQPProjectionList projectionList = rqpQuery.getProjectionList();
		// data item references of each outer query, fetched once per query
		Map<RQPQuery, List<IXQEQueryNode>> queryRefs = new TreeMap<RQPQuery, List<IXQEQueryNode>>();
		
		// Detaching later duplicates shrinks the list, so the bound is reread each pass; index i
		// always keeps the first of a group of equal expressions.
		for (int i = 0; i < projectionList.getNumberChildren(); i++) {
			RQPDataItem projection = (RQPDataItem) projectionList.getChild(i);
			// Only positions after i are compared, so the earliest projection survives and the
			// later ones are merged into it.
			List<RQPDataItem> redundantProjections = getRedundantProjectionsOf(i, projectionList);  
			if(redundantProjections.size() > 0 ) {
				// References must be renamed before the duplicates are detached, since the match
				// goes by the duplicates' names.
				updateReferencesInOuterQuery(projection, redundantProjections, queryRefs);
				removeOrUpdateGroupingItems(projection, redundantProjections);
				removeRedundantProjections(redundantProjections);
			}
		}
	}

	/**
	 * Deletes all redundant projections 
	 */
	private void removeRedundantProjections(List<RQPDataItem> redundantProjections) {
		for (RQPDataItem redundantProjection : redundantProjections) {
			redundantProjection.detach();
		}
	}
	
	/**
	 * Updates all references in the outer query that point to the redundantProjections to 
	 * point to projection.name. The references of each outer query are cached in queryRefs.
	 */
	private void updateReferencesInOuterQuery(RQPDataItem projection, List<RQPDataItem> redundantProjections, Map<RQPQuery, List<IXQEQueryNode>> queryRefs) {
		RQPQuery currentQuery = RQPNode.getRQPQuery(projection);	
		RQPQuery parentRQPQuery = null;
		// For type 801017 the outer query is found by ancestor type rather than through the parent
		// query.
		if(currentQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {
			parentRQPQuery = (RQPQuery) currentQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		} else {
			parentRQPQuery = currentQuery.getParentRQPQuery();
		}
		String					projectionName		= projection.getName();
		// Outer references are fetched once per outer query and reused; renaming a reference does
		// not change the cached list, only the names in it.
		List<IXQEQueryNode> 	refs				= queryRefs.get(parentRQPQuery);
		if(refs == null) {
			refs = parentRQPQuery.getDataItemRefs();
			queryRefs.put(parentRQPQuery, refs);
		}
		String curQueryName = currentQuery.getName();
		for(IXQEQueryNode ref : refs) {
			RQPDataItemRef rqpRef = (RQPDataItemRef) ref;
			// Only references into this sub-query are renamed; a same-named item of another query
			// is left alone.
			if(curQueryName.equals(rqpRef.getQueryName())) {
				String refName = rqpRef.getName();
				for(RQPDataItem redundantProjection : redundantProjections) {
					if(redundantProjection.getName().equals(refName)) {
						rqpRef.setName(projectionName);
					}
				}			
			}
		}
	}	
	
	/**
	 * Removes or modifies grouping items in the current query depending
	 * if projection is a grouping item.
	 */
	private void removeOrUpdateGroupingItems(RQPDataItem projection, List<RQPDataItem> redundantProjections) {	
		RQPQuery current = RQPNode.getRQPQuery(projection);
		IXQEQueryNode[] groupingItems = current.getGroupingItems();
		// no grouping items, nothing to update
		if(groupingItems == null) {
			return;
		}		
		// the grouping item for projection; if there is none, the first grouping item
		// of a redundant projection is renamed to projection.name and becomes it
		RQPDataItemSelfRef projectionGroupingItem = getGroupingItem(projection, groupingItems);
		for( RQPDataItem item : redundantProjections ) {
			String pname = item.getName();
			List<RQPDataItemSelfRef> itemsToRemove = new ArrayList<RQPDataItemSelfRef>();
			for( IXQEQueryNode ditem : groupingItems) {
				RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)ditem;
				if  ( selfRef.getName().equals(pname) ) { 
					//mark grouping item for removal
					itemsToRemove.add(selfRef);					
				}
			}
			// keep one grouping item for projection, detach the rest
			for( RQPDataItemSelfRef ditem : itemsToRemove) {
				// If the projection already has its grouping item, duplicates of it are dropped;
				// otherwise the first one found is renamed and kept, and any later ones are
				// dropped. For example, with projection A and duplicates B and C both grouped, and
				// A not grouped, B's entry becomes A and C's is detached.
				if(projectionGroupingItem != null) {
					ditem.detach();
				} else {
					ditem.setName(projection.getName());
					projectionGroupingItem = ditem;
				}		
			}			
		}		
	}
	
	/**
	 * @return the matching grouping item for the projection passed in.
	 */
	private RQPDataItemSelfRef getGroupingItem(RQPDataItem projection, IXQEQueryNode[] groupingItems) {
		RQPDataItemSelfRef groupingItemProjection = null;
		//fetch the matching grouping item for projection
		for( IXQEQueryNode item : groupingItems ) {
			RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) item;
			if(selfRef.getName().equals(projection.getName())) {
				groupingItemProjection = selfRef;
				break;
			}
		}
		return groupingItemProjection;
	}
	
	
	/**
	 * Gets the list of redundant projections in the query for the given projection.
	 * 
	 * @return the later projections with the same expression as the one at pos
	 */
	private List<RQPDataItem> getRedundantProjectionsOf(int pos, RQPProjectionList projectionList) {
			
		List<RQPDataItem> redundantProjections = new ArrayList<RQPDataItem>();
		
		RQPDataItem inputProjection = (RQPDataItem) projectionList.getChild(pos);
		
		for (int i = pos+1; i < projectionList.getNumberChildren(); i++) {
			RQPDataItem rqpProjection = (RQPDataItem) projectionList.getChild(i);
						
			// The second argument to isSameExpression is false for every pair compared here.
			if (inputProjection.getExpression().isSameExpression(rqpProjection.getExpression(), false))
			{
				redundantProjections.add(rqpProjection);
			} 
		}
		
		return redundantProjections;
	}
	
	/**
	 * @param node to be tested
	 * @return true if projectionList contains duplicates
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		final XQETrace xqeTrace = environment.getTrace();
		final RQPQuery rqpQuery = (RQPQuery) node;
		// only sub-queries are handled
		if (rqpQuery.getRootRQPQuery() == rqpQuery) {
			traceNodeCondition(false, "This query is not a sub-query.", xqeTrace);
			return false;
		}
		final RQPProjectionList projectionList = rqpQuery.getProjectionList();
		//If the projectionList is null or number children == 0, there ain't much to do
		if (projectionList == null || projectionList.getNumberChildren() == 0) {
			traceNodeCondition(false, "This query has empty projection list.", xqeTrace);
			return false;
		}
		
		// Stops at the first projection that has a later duplicate; apply repeats the full scan.
		for (int i = 0; i < projectionList.getNumberChildren(); i++) {	
			if(getRedundantProjectionsOf(i, projectionList).size() > 0) {
				traceNodeCondition(true, "Sub-query has redundant projections.", xqeTrace);
				return true;
			}	
		}
		traceNodeCondition(false, "Sub-query does not have redundant projections.", xqeTrace);
		return false;
		
	}
}
