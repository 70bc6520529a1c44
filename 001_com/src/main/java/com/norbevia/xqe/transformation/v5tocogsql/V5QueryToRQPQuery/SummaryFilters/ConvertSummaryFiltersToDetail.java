/*
 * Rewrites a summary filter, or a detail filter applied after auto-aggregation, into a detail
 * filter of the query that contains it. The aggregates it needs are computed in that query's
 * subquery for summary filters. apply first replaces each outermost aggregate in the filter with a
 * reference to a data item computed in that subquery. It then retargets the filter's remaining
 * data item references to the subquery, moves the filter expression into the query's detail filter
 * list and detaches the original filter node. passesNodeCondition limits this to filters held in a
 * summary filter list of a query that is not its own lowest-level summary query.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class ConvertSummaryFiltersToDetail extends RQPTransformation
{
	public ConvertSummaryFiltersToDetail()
	{
		this.mName = "ConvertSummaryFiltersToDetail";
		this.mPassNumbers = new int[] { 83 };
		this.mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER,
				V5NodeTypeEnum.DETAILFILTER };
		this.mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The query that owns the filter keeps the rewritten condition as a detail filter, while
		// its summary-filter subquery supplies the computed aggregates.
		RQPQuery aggrRecomputeQuery = RQPNode.getRQPQuery(node);
		IXQEQueryNode filterExpression = node.getChild(0);
		RQPQuery subQueryForSummaryFilters = aggrRecomputeQuery
				.getSubqueryForSummaryFilters();

		// Aggregates are replaced first, so the reference pass below sees the filter with its
		// aggregates already swapped for data item references.
		pushAggregatesIntoSubQueryForSummaryFilter(environment, node,
				subQueryForSummaryFilters);

		List<IXQEQueryNode> rqpDataItemRefs = filterExpression
				.getDescendantsOfTypeOrdered(
						RQPNodeTypeEnum.RQPDATAITEMREF, false);
		for (IXQEQueryNode rqpDataItemRef : rqpDataItemRefs)
		{
			RQPDataItemRef rqpDI = (RQPDataItemRef) rqpDataItemRef;

			// References that already point into the summary-filter subquery need no change.
			if (rqpDI.getQueryName().equals(subQueryForSummaryFilters.getName()))
				continue;

			RQPDataItem refDI = rqpDI.getReferencedItem();

			// Items marked "aggrOnSharedDim" are left as they are. Items whose expression, or
			// referenced expression, holds an aggregate are repointed at a data item of the
			// subquery.
			if ((refDI != null)
					&& (refDI.getPropertyValue("aggrOnSharedDim") == null)) {
				if (ExpressionAnalyzer.exprOrRefExprHasAggregate(refDI)) {
					RQPDataItem dataItemInRQ0 = null;
					// An item that already lives in the subquery is referenced directly; otherwise
					// the subquery supplies a data item for the reference.
					if (refDI.getParentRQPQuery() == subQueryForSummaryFilters)
						dataItemInRQ0 = refDI;
					else {
						dataItemInRQ0 = subQueryForSummaryFilters
								.getRQPDataItem(environment, rqpDI,
										rqpDI.getName());
					}
					RQPDataItemRef aggrRecomputeDI = RQPDataItemRef.create(
							environment, dataItemInRQ0);
					rqpDI.exchange(aggrRecomputeDI);
				}
				else
				{
					RQPDataItem parentDI = subQueryForSummaryFilters
							.findProjection(rqpDI.getName());

					// With no projection of that name in the subquery, a data item is obtained
					// there and referenced. Otherwise only the reference's query name changes, so
					// it resolves to the matching subquery projection.
					if ((parentDI == null)
							|| (subQueryForSummaryFilters.getName().equals(rqpDI
									.getQueryName())))
					{
						RQPDataItem dataItemInRQ0 = subQueryForSummaryFilters
								.getRQPDataItem(environment, rqpDI,
										rqpDI.getName());
						RQPDataItemRef aggrRecomputeDI = RQPDataItemRef.create(
								environment, dataItemInRQ0);
						rqpDI.exchange(aggrRecomputeDI);
					}
					else rqpDI.setQueryName(subQueryForSummaryFilters.getName());
				}
			}
		}
		// The expression moves under the owning query's detail filter list, and the emptied filter
		// node is then removed from the summary filter list.
		filterExpression.detach();
		aggrRecomputeQuery.addToDetailFilterList(environment, filterExpression);

		node.detach();
	}

	private void pushAggregatesIntoSubQueryForSummaryFilter(
			PlanningEnvironment environment, IXQEQueryNode filterExpression,
			RQPQuery subQueryForSummaryFilter)
	{
		List<IXQEQueryNode> topAggregates = getTopAggregates(filterExpression);

		for (IXQEQueryNode aggregate : topAggregates)
		{
			// A rank in a summary filter whose argument draws on more than one fact query is made
			// distinct before it is moved into the subquery.
			if ((aggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
					&& (((V5AggregateFunction) aggregate).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_RANK))
			{
				if (comeFromSummaryFilterInvolvingMultiFact(aggregate,
						subQueryForSummaryFilter.getParentRQPQuery()))
					((V5AggregateFunction) aggregate).setDistinct(true);
			}

			// The aggregate's subtype name is the preferred name for the subquery data item that
			// will compute it.
			String preferredName = V5AggregateFunctionSubtype
					.getName(((V5AggregateFunction) aggregate).getSubType());

			RQPDataItem proj = subQueryForSummaryFilter.getRQPDataItem(
					environment, aggregate, preferredName);

			RQPDataItemRef aggrRecomputeDI = RQPDataItemRef.create(environment,
					proj);
			aggregate.exchange(aggrRecomputeDI);
		}
	}

	/**
	 * True only when the aggregate sits under a summary filter list and its first child refers to
	 * more than one fact query. rootQuery is not consulted.
	 */
	private boolean comeFromSummaryFilterInvolvingMultiFact(
			IXQEQueryNode aggregate, RQPQuery rootQuery)
	{
		if (aggregate
				.getAncestorOfType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST) == null)
			return false;

		if (!CreateRQPSubqueryForSummaryFilters.exprInvolvesMultiFacts(aggregate.getChild(0)))
		{
			return false;
		}

		return true;
	}

	/**
	 * Keeps only aggregates that have no summary, analytic or moving/running function as an
	 * ancestor. Nested aggregates travel inside their outer aggregate when it is replaced, so
	 * replacing them separately is not needed.
	 */
	private List<IXQEQueryNode> getTopAggregates(IXQEQueryNode expr)
	{
		IXQEQueryNode[] aggregates = ExpressionAnalyzer
				.getAggregateNodes(expr);
		List<IXQEQueryNode> topAggs = new ArrayList();
		int[] types = {
				V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
				V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
				V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
		for (IXQEQueryNode agg : aggregates)
		{
			if (agg.getAncestorOfTypes(types) == null)
			{
				topAggs.add(agg);
			}
		}

		return topAggs;
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}
		XQETrace xqeTrace = environment.getTrace();

		// Three gates apply in turn: the filter must sit in a summary filter list, its query must
		// not be its own lowest-level summary query, and a detail filter must be flagged as
		// post-auto-aggregation.
		if (node.getParent().getType() != RQPNodeTypeEnum.RQPSUMMARYFILTERLIST)
		{
			traceNodeCondition(false,
					"The summary filter is not in the scope of a RQPQuery.",
					xqeTrace);
			return false;
		}

		RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
		RQPQuery lowestLevelSummaryQuery = rqpQuery
				.getLowestLevelSummaryQuery();
		if (rqpQuery == lowestLevelSummaryQuery)
		{
			traceNodeCondition(false,
					"Summary filters from the lowest scope are not converted to detail.",
					xqeTrace);
			return false;
		}

		if (node.getType() == V5NodeTypeEnum.DETAILFILTER)
		{
			boolean postAutoAggregation = ((V5DetailFilter) node)
					.getPostAutoAggregation();
			if (!postAutoAggregation)
			{
				traceNodeCondition(false,
						"Not a Summary Filter, Detail Filter with PostAutoAggregation is false.",
						xqeTrace);

				return false;
			}
		}

		traceNodeCondition(true,
				"The summary filter will be converted to a detail filter in parent query.",
				xqeTrace);

		return true;
	}
}
