/*
 * Builds a bridge query's projections and subqueries. addProjectionFrom adds a new data item to
 * this query's projection list; the item's only child is a reference to an item in another query.
 * addItemInSubQuery finds the named subquery, or creates it if missing. A new subquery is a
 * summary query when the source item sits in a summary query, and a footer query otherwise. The
 * item is then projected into that subquery as a deepCopyNode result under a unique name, and an
 * optional copied grouping item is added.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;

public class RQPBridgeQuery extends RQPQuery {
	
	RQPBridgeQuery() {
	}

	public int getType() {
		return RQPNodeTypeEnum.RQPBRIDGEQUERY;
	}
	
	
	/**
	 * The bridge item is named nameInBridge, and its only child points to itemInBase within
	 * queryInBase, so reading the bridge column means resolving that reference.
	 */
	public void addProjectionFrom(PlanningEnvironment planEnv, String nameInBridge, String queryInBase, String itemInBase) {
		RQPProjectionList projList = getProjectionList();
		RQPDataItem dataItem = RQPDataItem.create(planEnv, nameInBridge);
		RQPDataItemRef dataItemRef = RQPDataItemRef.create(planEnv, queryInBase, itemInBase);
		dataItem.addChild(dataItemRef);
		projList.addChild(dataItem);
	}
	
	
	
	public void addItemInSubQuery(PlanningEnvironment planEnv, String subQueryName, RQPDataItem item, RQPDataItemSelfRef summaryGroupingItem) {
		RQPQuery dataItemQuery = RQPNode.getRQPQuery(item);
		// The item's own query type matters only when the subquery is created; an existing
		// subquery with this name is reused whatever its type.
		boolean summaryQuery = (dataItemQuery.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY);
		RQPQuery subQuery = getSubquery(subQueryName);
		if (subQuery == null) {
			if (summaryQuery) {
				subQuery = (RQPSummaryQuery)createQueryAndAddToSubqueryList(planEnv, RQPNodeTypeEnum.RQPSUMMARYQUERY, false);
			} else {
				subQuery = (RQPFooterQuery)createQueryAndAddToSubqueryList(planEnv, RQPNodeTypeEnum.RQPFOOTERQUERY, false);
			}
			subQuery.setName(subQueryName);
		} 
		// The original item stays in its own query. The node factory's copy is renamed so it
		// cannot clash with items already projected in a reused subquery.
		RQPDataItem dataItemCopy = (RQPDataItem)planEnv.getNodeFactory().deepCopyNode(item);
		String uniqueName = RQPNameGenerator.generateUniqueRQPDataItemName(subQuery, item.getName());
		dataItemCopy.setName(uniqueName);
		subQuery.addToProjectionList(planEnv, dataItemCopy);
		
		if (summaryGroupingItem != null) {
			// The grouping item is also added as a deepCopyNode result, not the caller's node, and
			// only when one is passed.
			RQPDataItemSelfRef summaryGroupingItemCopy = (RQPDataItemSelfRef)planEnv.getNodeFactory().deepCopyNode(summaryGroupingItem);
			subQuery.addToGroupByList(planEnv, summaryGroupingItemCopy);
		}
	}	
}
