package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Marks an ungrouped query as DISTINCT when its lowest level summary query's grouping columns are not all projected,
 * or when an analytic subquery is involved.
 */
public class GenerateDistinctForOuterQuery extends RQPTransformation {

	public GenerateDistinctForOuterQuery() {
		mName = "GenerateDistinctForOuterQuery"; //$NON-NLS-1$
		mPassNumbers = new int[] { 119 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPQuery query = (RQPQuery) node;
		query.setDistinct(true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace xqeTrace = environment.getTrace();
		RQPQuery rqpQuery = (RQPQuery) node;

		// Autosummary=false on the root query turns this off even for nested queries.
		RQPQuery rootQuery = ((RQPQuery) node).getRootRQPQuery();
		if (rootQuery.isAutoSummaryFALSE()) {
			traceNodeCondition(false, "Autosummary=false", xqeTrace); //$NON-NLS-1$
			return false;
		}

		RQPGroupByList groupByList = rqpQuery.getGroupByList();
		// A query with a non-empty group by already returns one row per group, so DISTINCT would
		// change nothing.
		if (groupByList != null && groupByList.getNumberChildren() > 0) {
			traceNodeCondition(false, "No need for distinct in a grouped query", xqeTrace); //$NON-NLS-1$
			return false;
		}

		// The summary query chosen for joining is preferred over the query's own lowest level
		// summary query, so both transformations examine the same subquery.
		RQPQuery llSQ = JoinSummaryQueries.getLowestLevelSummaryQueryReferenced(rqpQuery);
		if (llSQ == null)
			llSQ = rqpQuery.getLowestLevelSummaryQuery();
		if (llSQ == null) {
			traceNodeCondition(false, "There is no lowest level Summary for this root query", xqeTrace); //$NON-NLS-1$
			return false;
		}
		// A subquery that only serves summary filters is stepped past to its own lowest level
		// summary, which may be null.
		if (llSQ.isSubqueryForSummaryFilters())
			llSQ = llSQ.getLowestLevelSummaryQuery();
		if (llSQ == null) {
			traceNodeCondition(false, "There is no lowest level Summary for this Summary Filter query", xqeTrace); //$NON-NLS-1$
			return false;
		}
		// With an analytic subquery DISTINCT is always added, even when every grouping column is
		// projected.
		if (!projectingAnalyticSubquery(rqpQuery, llSQ)) {
			// check if group by items are projected, no need for outer distinct in that case.
			if (((RQPSummaryQuery) llSQ).groupColumnsArePresentInProjections(rqpQuery)) {
				traceNodeCondition(false, "All the data items in Group By are projected", xqeTrace); //$NON-NLS-1$
				return false;
			}
		}

		traceNodeCondition(true, "Generate the Distinct to the root Query.", xqeTrace); //$NON-NLS-1$

		return true;
	}

	/**
	 * Returns true if the lowest level summary query or any subquery of the top query is an analytic subquery.
	 */
	private boolean projectingAnalyticSubquery(RQPQuery topQuery, RQPQuery llSQ) {
		if (llSQ.isAnalyticSubquery())
			return true;
		IXQEQueryNode[] subQueries = topQuery.getSubqueryList().getChildren();
		for (IXQEQueryNode subQuery : subQueries) {
			RQPQuery rqpSubQuery = (RQPQuery) subQuery;
			if (rqpSubQuery.isAnalyticSubquery())
				return true;
		}
		return false;
	}
}
