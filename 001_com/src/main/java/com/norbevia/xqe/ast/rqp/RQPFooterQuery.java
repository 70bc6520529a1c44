package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

public class RQPFooterQuery extends RQPSummaryQuery {

	RQPFooterQuery() {}
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPFOOTERQUERY;
	}

	/**
	 * the method returns all the dataitems within the footer query whose expression
	 * contains no aggregate and that are not grouping items.
	 */
	public List<IXQEQueryNode> getRollupsHavingOnlyRefItems() {
		List<IXQEQueryNode> refItems = new ArrayList<IXQEQueryNode>();
		// With no projection list, the result is an empty list, never null.
		IXQEQueryNode projectionList = getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if (projectionList != null) {
			for (IXQEQueryNode footerProjection : projectionList.getChildren()) {
				RQPDataItem projection = (RQPDataItem)footerProjection;
				// Child 0 is taken as the projection's expression, so every projection must have
				// at least one child.
				if (!RQPUtilities.hasAggregateInExpression(projection.getChild(0)) && !isAGroupingItem(projection)) {
					refItems.add(footerProjection);
				}
			}
		}
		return refItems;
	}

	public List<IXQEQueryNode> getRollupsHavingOnlyRefItemsProperty() {
		// This returns the stored list and not a copy. It is null until the setter has been
		// called.
		return (List<IXQEQueryNode>) getPropertyValue(PROP_ROLLUPS_HAVING_ONLY_REFITEMS);
	}

	public void setRollupsHavingOnlyRefItemsProperty(List<IXQEQueryNode> refItems) {
		setPropertyValue(PROP_ROLLUPS_HAVING_ONLY_REFITEMS, refItems);
	}

	private boolean isAGroupingItem(RQPDataItem projection) {
		String projectionName = projection.getName();
		// Grouping items are matched to projections by name only, and every group-by child must be
		// a self ref.
		IXQEQueryNode groupByList = (RQPGroupByList)this.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByList != null && groupByList.getNumberChildren() != 0) {
			for (int j = 0; j < groupByList.getNumberChildren(); j++) {
				RQPDataItemSelfRef groupingItem = (RQPDataItemSelfRef)groupByList.getChild(j);
				if (groupingItem.getName().equals(projectionName)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Factory method for creating RQPFooterQuery.
	 * A grouping column is created in the footer query for each of the grouping items.
	 * 
	 * @param environment Used to create the footer query and to copy the grouping expressions
	 * @param rootQuery the query the footer query is created from
	 * @param groupingItems are the dataitems used to group this footer.
	 * @param v5ValueSet the value set stored on the footer query
	 * @return the footer query with grouping items.
	 */
	public static RQPFooterQuery create(
			PlanningEnvironment environment, 
			RQPQuery rootQuery,
			List<V5DataItem> groupingItems,
			V5ValueSet v5ValueSet) {

		// start building this node
		RQPFooterQuery footerQuery = rootQuery.createFooterQuery(environment);
		
		// the last grouping item gives the footer level
		if (groupingItems != null) {
			for (V5DataItem groupingItem : groupingItems) {
				IXQEQueryNode groupingItemExpr = null;
				// The aggregate expression is used only for auto-summary queries where the item
				// has analytic or moving/running detail expressions, or a calculated aggregate.
				// All other items group on their detail expression.
				if (groupingItem.isAggregate() && 
					rootQuery.isAutoSummaryTRUE() &&
					(RQPUtilities.containsAnalyticOrMovingRunningOnDetailExpr(groupingItem) ||
						groupingItem.isAggregate("calculated"))) {
					groupingItemExpr = groupingItem.getAggregateExpression();						
				} else {
					groupingItemExpr = groupingItem.getDetailExpression();
				}
				footerQuery.createGroupingColumn(
						environment,
						groupingItem.getNameProperty(),
						environment.getNodeFactory().deepCopyNode(groupingItemExpr));
			}
			// An empty list leaves the level unset, so getFooterLevel returns null.
			if (groupingItems.size() > 0) {
				footerQuery.setPropertyValue(PROP_LEVEL, groupingItems.get(groupingItems.size() -1).getNameProperty());
			}
		}

		// store off the value set that was used to generate the dataitem
		footerQuery.setV5ValueSet(v5ValueSet);
		
		return footerQuery;
	}

	public String getFooterLevel() {
		return (String) getPropertyValue(PROP_LEVEL);
	}
	
	public void setFooterLevel(String footerV5ValueSetName) {
		setPropertyValue(PROP_LEVEL, footerV5ValueSetName);
	}
	
	public V5ValueSet getV5ValueSet() {
		return (V5ValueSet) getPropertyValue(PROP_OBJ_V5VALUESET);
	}

	public void setV5ValueSet(V5ValueSet v5ValueSet) {
		setPropertyValue(PROP_OBJ_V5VALUESET, v5ValueSet);
	}

	public final static String PROP_LEVEL = "aggregateLevel";

	// the v5valueset is the object used to create the footer.
	public final static String PROP_OBJ_V5VALUESET = "v5ValueSetObject";

	// holds the list of projections stored by setRollupsHavingOnlyRefItemsProperty.
	public final static String PROP_ROLLUPS_HAVING_ONLY_REFITEMS = "rollupsHavingOnlyRefItems";

}
