/*
 * Redirects references to a data item of the summary-filter subquery so that they go through that
 * subquery. When the data item's own query is summarized, every reference to it in the enclosing
 * query's projection list, and in that query's other summarized subqueries, is swapped for a
 * reference to a data item obtained from the subquery. Otherwise each prefiltered aggregate in the
 * data item gets a data item in the subquery, and the matching aggregate of the same-named outer
 * projection is replaced by a reference to it. Aggregates on analytic or moving/running detail
 * expressions are first pushed into the default tabular query. passesNodeCondition admits a node
 * only when this rewrite has something to act on.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class PushPrefilteredAggsToSubqueryForSummaryFilters extends RQPTransformation
{

	public PushPrefilteredAggsToSubqueryForSummaryFilters()
	{
		mName = "PushPrefilteredAggsToSubqueryForSummaryFilters";
		// Registers the rewrite for pass 84 and only for RQP data items; passesNodeCondition
		// narrows the candidates further.
		mPassNumbers = new int[]
		{84};
		mTypes = new int[]
		{RQPNodeTypeEnum.RQPDATAITEM};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		RQPQuery summaryQuery = RQPNode.getRQPQuery(node);
		RQPQuery rqpSubquery = summaryQuery.getParentRQPQuery();

		// rqpSubquery is the parent of the data item's query, and parentRQPQuery is the nearest
		// enclosing query above it, whose references are the ones redirected.
		RQPQuery parentRQPQuery = (RQPQuery) rqpSubquery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		if(summaryQuery.isSummarizedQuery())
		{
			RQPDataItem inRQPDataItem = (RQPDataItem) node;

			IXQEQueryNode[] refsToRQ = parentRQPQuery.getProjectionList().getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
			for (IXQEQueryNode r : refsToRQ)
			{
				RQPDataItemRef ref = (RQPDataItemRef) r;
				if (ref.isReferenceTo(inRQPDataItem))
					createReferenceInRQ0Subquery(environment, rqpSubquery, ref);
			}

			IXQEQueryNode subqueryList = parentRQPQuery.getSubqueryList();
			for (int i = 0; i < subqueryList.getNumberChildren(); i++)
			{
				RQPQuery subquery = (RQPQuery) subqueryList.getChild(i);
				// Only the other summarized subqueries of the outer query are scanned; the data
				// item's own query is excluded, and a subquery without a projection list is
				// skipped.
				if (subquery.getProjectionList() != null && subquery.isSummarizedQuery() && subquery != summaryQuery)
				{
					IXQEQueryNode[] moreRefsToRQ = subquery.getProjectionList().getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
					for (IXQEQueryNode r : moreRefsToRQ)
					{
						RQPDataItemRef ref = (RQPDataItemRef) r;
						if (ref.isReferenceTo(inRQPDataItem))
							createReferenceInRQ0Subquery(environment, rqpSubquery, ref);
					}
				}
			}
		}
		else
		{
			
			RQPDataItem inRQPDataItem = (RQPDataItem) node;
			// Aggregates are paired by position: the i-th aggregate found in the inner data item
			// is replaced by the i-th aggregate of the outer projection that has the same name.
			RQPDataItem rqpDataItemInOuterQuery = parentRQPQuery.findProjection(inRQPDataItem.getName());
			IXQEQueryNode[] aggregatesInRQ0 = ExpressionAnalyzer.getAggregateNodes(inRQPDataItem);
			IXQEQueryNode[] aggregatesInOuterQuery = ExpressionAnalyzer.getAggregateNodes(rqpDataItemInOuterQuery);
			
			for (int i = 0; i < aggregatesInRQ0.length; i++)
			{
				V5AggregateFunction aggregate = (V5AggregateFunction) aggregatesInRQ0[i];

				if (aggregate.getPrefilter())
				{
					// For a plain prefiltered aggregate, a subquery data item is obtained under
					// the inner item's name, and the outer aggregate is exchanged for a reference
					// to it.
					if (!RQPUtilities.containsAnalyticOrMovingRunningOnDetailExpr(aggregate))
					{
						RQPDataItem dataItemInSubquery = rqpSubquery.getRQPDataItem(environment, aggregate, inRQPDataItem.getName());
						RQPDataItemRef refToDataItemInSubquery = RQPDataItemRef.create(environment, dataItemInSubquery);
						aggregatesInOuterQuery[i].exchange(refToDataItemInSubquery);
					}
					else
					{
						// An analytic or moving/running prefiltered aggregate is pushed to the
						// tabular query with distinct rewriting allowed (false), unless it already
						// sits in that query, in which case nothing is changed.
						if (RQPNode.getRQPQuery(aggregate) != rqpSubquery.getDefaultTabularQuery())
						{
							RQPDataItem dataItemInSubquery = rqpSubquery.getRQPDataItem(environment, aggregate, inRQPDataItem.getName());
							RQPDataItemRef refToDataItemInSubquery = RQPDataItemRef.create(environment, dataItemInSubquery);
							PushSummaryFilterContainingDetailValueToTabularQuery.pushAggregateToTabularQuery(node, environment, rqpSubquery, rqpSubquery.getDefaultTabularQuery(), false, aggregate);
							aggregatesInOuterQuery[i].exchange(refToDataItemInSubquery);
						}
					}
				}
			}
			
		}
	}

	/**
	 * Obtains a data item in the subquery for the reference under the reference's own name, then
	 * replaces the original reference in place with a new reference to that item.
	 */
	private void createReferenceInRQ0Subquery(PlanningEnvironment environment, RQPQuery rqpSubquery, RQPDataItemRef ref)
	{
		RQPDataItem dataItemInSubquery = rqpSubquery.getRQPDataItem(environment, ref, ref.getName());
		RQPDataItemRef refToDataItemInSubquery = RQPDataItemRef.create(environment, dataItemInSubquery);
		ref.exchange(refToDataItemInSubquery);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Checks run in order and the first failure stops: base condition, not already tabular,
		// inside a subquery for summary filters, some summary filter list under the root, and a
		// prefiltered aggregate in the node.
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}
		XQETrace xqeTrace = environment.getTrace();
		RQPQuery summaryQuery = RQPNode.getRQPQuery(node);
		if (summaryQuery.isTabularQuery())
		{
			traceNodeCondition(false, "Prefiltered aggregate already pushed to tabular query.", xqeTrace);
			return false;
		}
		RQPQuery rqpQuery = summaryQuery.getParentRQPQuery();
		if (!rqpQuery.isSubqueryForSummaryFilters())
		{
			traceNodeCondition(false, "Only RQPDataItem in subquery for summary filters are considered.", xqeTrace);
			return false;
		}
		if (!queryContainsSummaryFilters(summaryQuery.getRootRQPQuery()))
		{
			traceNodeCondition(false, "The are no summary filters.", xqeTrace);
			return false;
		}
		if (!projectionContainsPrefilteredAggregate(node))
		{
			traceNodeCondition(false, "There are no pre-filtered aggregates.", xqeTrace);
			return false;
		}
		// For summarized queries apply only redirects references, so the node must be referenced
		// from the outer projection list or from another summarized subquery, which mirrors the
		// two loops in apply.
		if (summaryQuery.isSummarizedQuery())
		{
			if (parentRQPQueryContainsReferenceTo(rqpQuery, (RQPDataItem) node))
				return true;
			if (subqueryInParentRQPQueryContainsReferenceTo(rqpQuery, summaryQuery, (RQPDataItem) node))
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Returns true at the first aggregate that carries the prefilter flag, and false when the node
	 * has no aggregates.
	 */
	private boolean projectionContainsPrefilteredAggregate(IXQEQueryNode node)
	{
		IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(node);

		for (IXQEQueryNode a : aggregates)
		{
			V5AggregateFunction aggregate = (V5AggregateFunction) a;
			if (aggregate.getPrefilter())
				return true;
		}
		return false;
	}

	/**
	 * @return true if the projection list of the parent rqp query references the data item
	 */
	private boolean parentRQPQueryContainsReferenceTo(RQPQuery rqpQuery, RQPDataItem rqpDataItem)
	{
		RQPQuery parentRQPQuery = (RQPQuery) rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		IXQEQueryNode[] refsToRQ = parentRQPQuery.getProjectionList().getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		for (IXQEQueryNode r : refsToRQ)
		{
			RQPDataItemRef ref = (RQPDataItemRef) r;
			if (ref.isReferenceTo(rqpDataItem))
				return true;
		}
		return false;
	}

	private boolean queryContainsSummaryFilters(RQPQuery rootRQPQuery)
	{
		IXQEQueryNode[] summaryFilterLists = rootRQPQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST, false);
		// A null or empty result counts as having no summary filters.
		return (summaryFilterLists != null && summaryFilterLists.length > 0);
	}

	/**
	 * Performs the same scan of the other summarized subqueries as apply, and returns at the first
	 * reference to the data item.
	 */
	private boolean subqueryInParentRQPQueryContainsReferenceTo(RQPQuery rqpQuery, RQPQuery summaryQuery, RQPDataItem rqpDataItem)
	{
		RQPQuery parentRQPQuery = (RQPQuery) rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		IXQEQueryNode subqueryList = parentRQPQuery.getSubqueryList();
		for (int i = 0; i < subqueryList.getNumberChildren(); i++)
		{
			RQPQuery subquery = (RQPQuery) subqueryList.getChild(i);
			if (subquery.isSummarizedQuery() && subquery != summaryQuery)
			{
				RQPProjectionList projectionList = subquery.getProjectionList();
				if (projectionList != null)
				{
					IXQEQueryNode[] refsToRQ = projectionList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
					for (IXQEQueryNode r : refsToRQ)
					{
						RQPDataItemRef ref = (RQPDataItemRef) r;
						if (ref.isReferenceTo(rqpDataItem))
							return true;
					}
				}
			}
		}
		return false;
	}
}
