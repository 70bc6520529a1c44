package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.List;

public class JoinSummaryQueries extends RQPTransformation {
	public JoinSummaryQueries() {
		mName = "Join RQPSummaryQuery nodes"; //$NON-NLS-1$
		mPassNumbers = new int[] { 126 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		if (!super.passesNodeCondition(node, environment))
			return false;

		XQETrace xqeTrace = environment.getTrace();

		// A root query with more than one subquery of type 801017 is left unjoined.
		if (node.getType() == RQPNodeTypeEnum.RQPQUERY && ((RQPQuery) node).getSubqueryList() != null && ((RQPQuery) node).getSubqueryList().getNumberChildrenOfType(RQPNodeTypeEnum.RQPQUERY) > 1) {
			traceNodeCondition(false, "The root query of multi-fact query can not join with other sub-queries", xqeTrace); //$NON-NLS-1$
			return false;
		}

		RQPQuery rqpQuery = (RQPQuery) node;

		// get list of subqueries to join
		List<RQPQuery> subqueriesToJoin = rqpQuery.getSubqueriesToJoin();

		if (subqueriesToJoin.size() > 1) {

			// get subquery that references project of lowest grouping
			RQPQuery lowestLevelSummaryQueryReferencedInParentQuery = getLowestLevelSummaryQueryReferenced(rqpQuery);
			// Same fallback as in apply, so the condition and the joins pick the same anchor
			// query.
			if (lowestLevelSummaryQueryReferencedInParentQuery == null)
				lowestLevelSummaryQueryReferencedInParentQuery = rqpQuery.getLowestLevelSummaryQuery();

			for (int i = 0; i < subqueriesToJoin.size(); i++) {
				RQPQuery queryToJoin = subqueriesToJoin.get(i);

				// True as soon as any subquery differs from the chosen lowest level one; if only
				// that one is listed, joining would join it to itself.
				if (queryToJoin != lowestLevelSummaryQueryReferencedInParentQuery) {
					traceNodeCondition(true, "This query gets its data from more than one subquery that can return multiple rows, so they'll be joined.", xqeTrace); //$NON-NLS-1$
					return true;
				}
			}

			traceNodeCondition(false, "Only lowestLevelSummaryQuery, must not be joined to self.", xqeTrace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(false, "This query does not need to join any subqueries.", xqeTrace); //$NON-NLS-1$
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPQuery rqpQuery = (RQPQuery) node;
		Governors govs = rqpQuery.getGovernors();

		// get in-scope query that has lowest grouping
		RQPQuery lowestLevelSummaryQueryReferencedInParentQuery = getLowestLevelSummaryQueryReferenced(rqpQuery);
		if (lowestLevelSummaryQueryReferencedInParentQuery == null)
			lowestLevelSummaryQueryReferencedInParentQuery = rqpQuery.getLowestLevelSummaryQuery();

		// get list of subqueries to join
		List<RQPQuery> subqueriesToJoin = rqpQuery.getSubqueriesToJoin();

		for (int i = 0; i < subqueriesToJoin.size(); i++) {
			RQPQuery queryToJoin = subqueriesToJoin.get(i);

			// Use the lowest level query for join. We can't join a subquery to itself.
			if (queryToJoin == lowestLevelSummaryQueryReferencedInParentQuery)
				continue;

			// Analytic and type 801025 subqueries are joined on their matching projections; other
			// summarized ones on shared group-by items, and the rest get no filter.
			if (queryToJoin.isAnalyticSubquery() || queryToJoin.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
				addFiltersForCommonGroupingColumns(environment, rqpQuery, queryToJoin, lowestLevelSummaryQueryReferencedInParentQuery);
			else if (queryToJoin.isSummarizedQuery())
				addFiltersForCommonGroupingColumns(environment, rqpQuery, lowestLevelSummaryQueryReferencedInParentQuery, (RQPSummaryQuery) queryToJoin, govs);
		}
	}

	private void addFiltersForCommonGroupingColumns(PlanningEnvironment environment, RQPQuery rqpQuery, RQPQuery lowestLevelSummaryQuery, RQPSummaryQuery summaryQuery, Governors govs) {

		if (!summaryQuery.hasGroupBy())
			return;

		// Get common grouping items from lowest level summary query and current query
		ArrayList<RQPNode> groupingItemsLowestLevelSummaryQuery = new ArrayList<RQPNode>();
		ArrayList<RQPNode> groupingItemsSummaryQuery = new ArrayList<RQPNode>();

		IXQEQueryNode groupByListSQ = summaryQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		IXQEQueryNode[] columnsToJoinOn = getColumnsToJoinOn(lowestLevelSummaryQuery);

		// Each group-by item pairs with the first matching join column only, so the two lists stay
		// index-aligned for the filter loop below.
		for (int i = 0; i < groupByListSQ.getNumberChildren(); i++) {
			RQPDataItem groupingItemSQ = ((RQPDataItemSelfRef) groupByListSQ.getChild(i)).getRefProjection();

			for (int j = 0; j < columnsToJoinOn.length; j++) {
				RQPNode groupingItemLowestLevelSQ = (RQPNode) columnsToJoinOn[j];

				if (RQPSummaryQuery.isSameGroupingColumnExpression(groupingItemSQ, groupingItemLowestLevelSQ)) {
					groupingItemsLowestLevelSummaryQuery.add(groupingItemLowestLevelSQ);
					groupingItemsSummaryQuery.add(groupingItemSQ);
					break;
				}
			}
		}

		// EQUAL_ALL_NOTNULL keeps plain equality unless some pair has both sides nullable, e.g.
		// one nullable pair switches every filter to IS NOT DISTINCT FROM; with no governors the
		// null-safe form is used.
		int nItem = 0;
		boolean bUseEqualOperator = false;
		if (govs != null) {
			if (govs.getSummaryQueryJoinOperator() == Governors.JoinOperator.EQUAL)
				bUseEqualOperator = true;
			else if (govs.getSummaryQueryJoinOperator() == Governors.JoinOperator.EQUAL_ALL_NOTNULL) {
				bUseEqualOperator = true;
				for (nItem = 0; nItem < groupingItemsSummaryQuery.size(); nItem++) {
					if (isNullable(groupingItemsLowestLevelSummaryQuery.get(nItem)) && isNullable(groupingItemsSummaryQuery.get(nItem))) {
						bUseEqualOperator = false;
						break;
					}
				}
			}
		}
		for (nItem = 0; nItem < groupingItemsSummaryQuery.size(); nItem++)
			addIsNotDistinctFromFilter(environment, rqpQuery, lowestLevelSummaryQuery, summaryQuery, groupingItemsSummaryQuery.get(nItem), groupingItemsLowestLevelSummaryQuery.get(nItem), bUseEqualOperator);
	}

	private void addFiltersForCommonGroupingColumns(PlanningEnvironment environment, RQPQuery rqpQuery, RQPQuery queryToJoin, RQPQuery lowestLevelSummaryQuery) {

		IXQEQueryNode tabQueryProjectionList = queryToJoin.getProjectionList();
		IXQEQueryNode[] columnsToJoinOn = getColumnsToJoinOn(lowestLevelSummaryQuery);

		for (int i = 0; i < columnsToJoinOn.length; i++) {
			RQPNode groupingItemLowestLevelSQ = (RQPNode) columnsToJoinOn[i];

			for (int j = 0; j < tabQueryProjectionList.getNumberChildren(); j++) {
				RQPNode tabQueryProjectionItem = (RQPNode) tabQueryProjectionList.getChild(j);

				if (RQPSummaryQuery.isSameGroupingColumnExpression(groupingItemLowestLevelSQ, tabQueryProjectionItem)) {
					// Analytic joins always use IS NOT DISTINCT FROM so that nulls on both sides
					// still match.
					addIsNotDistinctFromFilter(environment, rqpQuery, lowestLevelSummaryQuery, queryToJoin, tabQueryProjectionItem, groupingItemLowestLevelSQ, false);
					break;
				}
			}
		}
	}

	private void addIsNotDistinctFromFilter(PlanningEnvironment environment, RQPQuery rqpQuery, RQPQuery lowestLevelSummaryQuery, RQPQuery query2, RQPNode query1Item, RQPNode query2Item, boolean bUseEqualOperator) {
		// get ref to sub-query that is not core
		RQPNode refLowestLevelSQ = null;
		RQPDataItemRef refSQ = RQPDataItemRef.create(environment, query2.getName(), query1Item.getName());

		// When the current query is itself the lowest level one, its side is a self-reference, and
		// a filter comparing a projection with its own expression is skipped.
		if (rqpQuery == lowestLevelSummaryQuery) {
			refLowestLevelSQ = RQPDataItemSelfRef.create(environment, query2Item.getName());

			// if expressions are the same, then it was already added for the root query - do not put it for the non-core.
			RQPDataItem refProjection = rqpQuery.findProjection(query2Item.getName());
			if (refProjection.getExpression().isSameExpression(refSQ, false))
				return;
		} else
			refLowestLevelSQ = RQPDataItemRef.create(environment, lowestLevelSummaryQuery.getName(), query2Item.getName());

		// add restriction
		if (bUseEqualOperator) {
			SQLComparison sqlNode = (SQLComparison) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOMPARISON);
			sqlNode.setSubType(SQLComparison.SubType.EQUAL);
			sqlNode.addChild(refSQ);
			sqlNode.addChild(refLowestLevelSQ);
			rqpQuery.addToDetailFilterList(environment, sqlNode);
		} else {
			SQLIsDistinctFrom isNotDistinctFrom = (SQLIsDistinctFrom) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLISDISTINCTFROM);
			// Negated IS DISTINCT FROM gives IS NOT DISTINCT FROM, which treats two nulls as
			// equal, unlike EQUAL.
			isNotDistinctFrom.setNegated(true);
			isNotDistinctFrom.addChild(refSQ);
			isNotDistinctFrom.addChild(refLowestLevelSQ);
			rqpQuery.addToDetailFilterList(environment, isNotDistinctFrom);
		}
	}

	/**
	 * Return the columns to be joined on: the grouping items for a summarized query, otherwise the items of its
	 * projection list.
	 * 
	 * @return array of columns that are groups or attrs.
	 */
	IXQEQueryNode[] getColumnsToJoinOn(RQPQuery lowestLevelQuery) {
		if (lowestLevelQuery.isSummarizedQuery())
			return ((RQPSummaryQuery) lowestLevelQuery).getGroupingItems();
		RQPProjectionList projList = lowestLevelQuery.getProjectionList();
		return projList.getChildren();
	}

	/**
	 * Return the summary query among the subqueries to join of the given query whose grouping list contains the
	 * grouping lists of all the other summary queries to join.
	 * 
	 * @param query
	 *            RQPQuery whose subqueries to join are examined.
	 * @return summary query with lowest level summary, or null if there is none
	 */
	public static RQPQuery getLowestLevelSummaryQueryReferenced(RQPQuery query) {
		// Get list of subqueries to join
		List<RQPQuery> subqueriesToJoin = query.getSubqueriesToJoin();

		// Get list of summary queries to join.
		List<RQPQuery> summaryQueriesToJoin = new ArrayList<RQPQuery>();
		for (RQPQuery subQuery : subqueriesToJoin) {
			if (subQuery.isSummarizedQuery())
				summaryQueriesToJoin.add(subQuery);
			// If any sub-query is referenced in a summary filter then do not change
			// which sub-query will be treated as low level query in root query.
			else if (subQuery.isSubqueryForSummaryFilters())
				return null;
		}

		// The lowest level summary query is the one whose group-by list
		// contains the group-by lists of all the other summary queries.
		for (RQPQuery subQuery : summaryQueriesToJoin) {
			// The first summary query whose group-by list contains every other one's wins; the
			// order of getSubqueriesToJoin settles ties.
			if (RQPQuery.allOtherSummaryQueriesGroupByListSubsetOf((RQPSummaryQuery) subQuery, summaryQueriesToJoin))
				return subQuery;
		}

		// not all subquery's grouping lists are a subset of another - no single subquery is referenced
		return null;
	}

	/**
	 * Treats anything as nullable unless a data item, directly or through one self-reference or
	 * one data item reference, is marked not nullable; a missing property means nullable.
	 */
	public static boolean isNullable(IXQEQueryNode expr) {
		boolean isNullable = true;
		if(expr.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF )
		{
			expr = ((RQPDataItemSelfRef) expr).getRefProjection();
		}
		if (expr.getType() != RQPNodeTypeEnum.RQPDATAITEM)
			return isNullable;
		
		RQPDataItem item = (RQPDataItem) expr;

		Boolean bIsNullable = item.getIsNullableProperty();
		if (bIsNullable != null)
			return bIsNullable;

		// Get data item expression.
		expr = item.getExpression();
		if (expr.getType() != RQPNodeTypeEnum.RQPDATAITEMREF)
			return isNullable;

		// Get referenced item
		item = ((RQPDataItemRef) expr).getReferencedItem();
		bIsNullable = item.getIsNullableProperty();
		if (bIsNullable == null || bIsNullable.booleanValue())
			return isNullable;

		return !isNullable;
	}
	
}
