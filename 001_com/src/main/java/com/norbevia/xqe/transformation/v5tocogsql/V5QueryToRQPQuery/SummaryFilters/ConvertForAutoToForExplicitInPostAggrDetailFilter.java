/*
 * Adds explicit grouping to the aggregates of summary filters that were converted from detail
 * filters, so each aggregate is computed per the query's grouping rather than by automatic
 * grouping. apply first gathers the projected data items that define that grouping, then gives
 * each value summary function without a for clause a new for clause built from those items. The
 * "detailContext" property links the steps: it marks the summary filter list as needing work, and
 * on non-grouping data items it holds the V5DataItem whose detail context is copied into the
 * clause. Both markers are removed afterwards.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;

public class ConvertForAutoToForExplicitInPostAggrDetailFilter extends
		RQPTransformation
{

	public ConvertForAutoToForExplicitInPostAggrDetailFilter()
	{
		mName = "ConvertForAutoToForExplicitInPostAggrDetailFilter";
		mPassNumbers = new int[] { 20 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Clearing the marker that passesNodeCondition requires means this node is rejected if it
		// is offered to the transformation again.
		node.removeProperty("detailContext");
		RQPSummaryFilterList summaryFilterList = (RQPSummaryFilterList)node;
		RQPQuery rqpQuery = summaryFilterList.getParentRQPQuery();
		RQPProjectionList projList = rqpQuery.getProjectionList();

		// Grouping items, plus non-grouping items that carry a detail context, kept in
		// projection-list order; this order becomes the order of the for-clause entries.
		ArrayList<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
		for (int i = 0; i < projList.getNumberChildren(); i++)
		{
			IXQEQueryNode proj = projList.getChild(i);
			if (proj.getType() == RQPNodeTypeEnum.RQPDATAITEM)
			{
				RQPDataItem rqpDI = (RQPDataItem) proj;
				if (rqpDI.isGroupingItem()) groupingItems.add(rqpDI);
				else
				{
					Object o = rqpDI.getPropertyValue("detailContext");
					if (o != null) groupingItems.add(rqpDI);
				}
			}
		}

		IXQEQueryNode[] filters = node
				.getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTER);
		for (IXQEQueryNode filter : filters)
		{
			Boolean filterConvertedFromDetail = (Boolean) filter
					.getPropertyValue("convertedFromDetail");
			// A missing "convertedFromDetail" property counts as false, so only filters flagged as
			// converted from detail are changed.
			if (filterConvertedFromDetail != null && filterConvertedFromDetail
					.booleanValue())
			{
				IXQEQueryNode[] aggrFuncs = filter
						.getDescendantsOfType(
								V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
								false);
				for (IXQEQueryNode aggr : aggrFuncs)
				{
					V5ValueSummaryFunction summaryFunc = (V5ValueSummaryFunction)aggr;

					// Summary functions that already have a for clause keep their own grouping;
					// only those relying on automatic grouping get the derived clause.
					if (summaryFunc.getForClause() == null)
						createExplicitForClause(environment, summaryFunc,
								groupingItems);
				}
			}
		}

		// The markers can only be removed here, because createExplicitForClause still reads
		// "detailContext" from these items while it builds each clause.
		for (RQPDataItem rqpDI : groupingItems)
		{
			if (rqpDI.isGroupingItem()) continue;

			rqpDI.removeProperty("detailContext");
		}
	}

	/**
	 * Builds a new aggregate break clause under summaryFunc, with one deep-copied expression per
	 * grouping item: the item's own expression for grouping items, otherwise the detail context of
	 * the V5DataItem stored in its "detailContext" property. With an empty groupingItems list the
	 * clause is added with no children.
	 */
	protected void createExplicitForClause(PlanningEnvironment env,
			V5ValueSummaryFunction summaryFunc,
			ArrayList<RQPDataItem> groupingItems)
	{
		V5AggregateBreakClause forClause = (V5AggregateBreakClause)env
				.getNodeFactory().createNode(
						V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);

		summaryFunc.addChild(forClause);

		for (RQPDataItem rqpDI : groupingItems)
		{
			IXQEQueryNode expr = null;
			if (rqpDI.isGroupingItem()) expr = env.getNodeFactory()
					.deepCopyNode(rqpDI.getExpression());
			else
			{
				V5DataItem v5DataItem = (V5DataItem)rqpDI
						.getPropertyValue("detailContext");
				expr = env.getNodeFactory().deepCopyNode(
						v5DataItem.getDetailContext(env));
			}
			forClause.addChild(expr);
		}
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(node, environment)) return false;

		XQETrace trace = environment.getTrace();

		// Only summary filter lists carrying a "detailContext" property qualify; apply removes
		// that property.
		Object f = node.getPropertyValue("detailContext");
		if (f == null)
		{
			traceNodeCondition(false, "not required.", trace);

			return false;
		}

		traceNodeCondition(true,
				"need to convert for-auto to for-explicit in post-aggregate detail filter.",
				trace);

		return true;
	}
}
