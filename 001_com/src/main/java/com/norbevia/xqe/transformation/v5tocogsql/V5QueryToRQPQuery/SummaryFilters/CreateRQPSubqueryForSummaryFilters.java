/*
 * Splits a query that has summary filters into two levels. A new subquery named "RSF_" plus the
 * parent query's name receives the parent's projection list, subqueries and detail filters, and
 * computes the aggregates. The parent keeps a deep copy of the subquery list with its summary
 * filter lists stripped, and gains projections that mostly reference the new subquery's items.
 * Later passes can then evaluate the summary filters against precomputed values. Expressions that
 * must be recomputed at the outer level, such as multi-fact header/footer aggregates, are copied
 * rather than referenced. Their data item references are redirected into the new subquery.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateRQPSubqueryForSummaryFilters extends RQPTransformation
{
	public static final String PROP_INVOLVES_MULTIFACT = "involvesMultiFact";
	/**
	 * Set on a subquery whose projection contains a distinct aggregate.
	 */
	public static final String PROP_BOOL_NEED_DISTINCT_RECOMPUTE = "needDistinctRecompute";

	public CreateRQPSubqueryForSummaryFilters()
	{
		mName = "CreateRQPSubqueryForSummaryFilters";
		mPassNumbers = new int[] { 81 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The restructured query is the parent of the query that owns the summary filter list, not
		// that owner itself.
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();

		RQPQuery newRQPQuery = (RQPQuery) environment.getNodeFactory()
				.createNode(RQPNodeTypeEnum.RQPQUERY);

		newRQPQuery.setIsSubqueryForSummaryFilters();
		newRQPQuery.setName(generateQueryName(rqpQuery));

		// Moving, rather than copying, leaves rqpQuery without a projection list or subquery list.
		// createRQPDataItems later rebuilds the projection list, and the next steps restore the
		// subquery list.
		IXQEQueryNode projectionList = rqpQuery.getProjectionList();
		if (projectionList != null)
				projectionList.move(newRQPQuery);
		IXQEQueryNode subqueryList = rqpQuery.getSubqueryList();
		if (subqueryList != null)
		{
			subqueryList.move(newRQPQuery);
		}
		newRQPQuery.setPropertyValue("underSubQueryForSF", Boolean.valueOf(true));

			for (IXQEQueryNode child : subqueryList.getChildren())
			{
				child.setPropertyValue("underSubQueryForSF", Boolean.valueOf(true));
			}

		// The moved subquery list is deep-copied back, so the outer query keeps its own subqueries
		// while the new query owns the originals.
		rqpQuery.addChild(environment.getNodeFactory().deepCopyNode(
				newRQPQuery.getSubqueryList()));

		// Only the copied subqueries under rqpQuery are examined and flagged.
		setFlagToRecomputeDistinctAggregates(rqpQuery);

		// Summary filter lists inside the copies are detached, so the copied subqueries do not
		// carry those filters.
		IXQEQueryNode[] summaryFilterLists = rqpQuery.getSubqueryList()
				.getDescendantsOfType(
						RQPNodeTypeEnum.RQPSUMMARYFILTERLIST, false);
		for (IXQEQueryNode s : summaryFilterLists)
		{
			s.detach();
		}

		rqpQuery.addToSubqueryList(environment, newRQPQuery, false);

		// If a lowest-level summary query was recorded, the new query points to its own subquery
		// of the same name. The outer query's lowest level then becomes the new query.
		RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQueryProperty();
		if (lowestLevelSQ != null)
		{
			RQPQuery lowestLevelOfRQ0 = newRQPQuery.getSubquery(lowestLevelSQ
					.getName());
			newRQPQuery.setLowestLevelSummaryQueryProperty(lowestLevelOfRQ0);
		}

		rqpQuery.setLowestLevelSummaryQueryProperty(newRQPQuery);

		// Every projection of the new query gets a counterpart in rqpQuery before the
		// non-projected items of the lowest-level summary query are added.
		createRQPDataItems(rqpQuery, newRQPQuery, environment);
		newRQPQuery.addNonProjectedDataItemsFromLowestLevelSQ(environment);

		// Detail filters move down with the projections, so they are applied within the new
		// subquery.
		if (rqpQuery.hasChildOfType(RQPNodeTypeEnum.RQPDETAILFILTERLIST))
		{
			RQPDetailFilterList detailFilterList = (RQPDetailFilterList) rqpQuery
					.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
			detailFilterList.detach();

			newRQPQuery.addChild(detailFilterList);
		}
	}

	/**
	 * Marks each copied subquery whose projection holds a distinct aggregate with
	 * "needDistinctRecompute".
	 */
	private void setFlagToRecomputeDistinctAggregates(RQPQuery rqpQuery)
	{
		for (IXQEQueryNode subquery : rqpQuery.getSubqueryList().getChildren())
		{
			if (RQPUtilities
					.hasDistinctAggregateInProjection((RQPQuery) subquery))
			{
				subquery.setPropertyValue(
						"needDistinctRecompute", Boolean.TRUE);
			}
		}
	}

	/**
	 * For a parent named "Q1" the result is "RSF_Q1".
	 */
	private String generateQueryName(RQPQuery parentQuery)
	{
		StringBuilder sb = new StringBuilder("RSF");
		sb = sb.append("_");
		sb = sb.append(parentQuery.getName());

		return sb.toString();
	}

	/**
	 * Mirrors each subquery projection in rqpQuery under the same name and properties. If rqpQuery
	 * has no projection list, a new one takes the subquery's "rowSetNames" and "columnNames"
	 * values.
	 */
	private void createRQPDataItems(RQPQuery rqpQuery, RQPQuery subquery,
			PlanningEnvironment environment)
	{
		RQPProjectionList subqueryProjectionList = subquery
				.getOrCreateProjectionList(environment);

		if (rqpQuery.getProjectionList() == null)
		{
			RQPProjectionList newProjectionList = rqpQuery
					.getOrCreateProjectionList(environment);
			newProjectionList.setPropertyValue("rowSetNames",
					subqueryProjectionList.getPropertyValue("rowSetNames"));
			newProjectionList.setPropertyValue("columnNames",
					subqueryProjectionList.getPropertyValue("columnNames"));
		}

		int projectionListSize = subqueryProjectionList.getNumberChildren();

		for (int i = 0; i < projectionListSize; i++)
		{
			RQPDataItem subqueryDataItem = (RQPDataItem) subqueryProjectionList
					.getChild(i);

			RQPDataItem newDataItem = RQPDataItem.create(environment,
					subqueryDataItem.getName());

			newDataItem.copyPropertiesFrom(subqueryDataItem);
			if (subqueryDataItem.getOriginalName() != null) {
				newDataItem.setOriginalName(subqueryDataItem.getOriginalName());
			}

			// Kept expressions are deep-copied into the outer item; all others become a plain
			// reference to the subquery item.
			if (needToKeepExpressionInOutermostQuery(subqueryDataItem, rqpQuery))
			{
				newDataItem.addChild(environment.getNodeFactory().deepCopyNode(
						subqueryDataItem.getExpression()));

				if (subqueryDataItem.getPropertyValue("involvesMultiFact") != null)
				{
					newDataItem.setPropertyValue("involvesMultiFact", true);

					updateReferencesInExpression(environment, newDataItem,
							rqpQuery, subquery);
				}
			}
			else
				newDataItem.addChild(RQPDataItemRef.create(environment,
						subqueryDataItem));

			rqpQuery.addToProjectionList(environment, newDataItem);
		}
	}

	/**
	 * Rewrites a copied multi-fact expression so that it reads values from subQuery. Coalesce
	 * entries in for clauses become references to subquery items with the same expression. Every
	 * other data item reference is renamed to a subquery item with the same expression, and such
	 * an item is created from a copy of the reference when none exists.
	 */
	private void updateReferencesInExpression(PlanningEnvironment environment,
			RQPDataItem newDataItem, RQPQuery rqpQuery, RQPQuery subQuery)
	{
		IXQEQueryNode[] forClauses = newDataItem.getDescendantsOfType(
				V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
		for (IXQEQueryNode forClause : forClauses)
		{
			for (IXQEQueryNode forClauseChild : forClause.getChildren())
			{
				if (forClauseChild.getType() == V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN)
				{
					RQPDataItem rqpDataItem = subQuery
							.getRQPDataItemWithSameExpression(forClauseChild);

					if (rqpDataItem != null)
					{
						RQPDataItemRef ref = RQPDataItemRef.create(environment,
								rqpDataItem);
						forClauseChild.exchange(ref);
					}
				}
			}
		}

		List<IXQEQueryNode> rqpDataItemRefs = newDataItem
				.getDescendantsOfTypeOrdered(
						RQPNodeTypeEnum.RQPDATAITEMREF, false);

		for (IXQEQueryNode rqpDataItemRef : rqpDataItemRefs)
		{
			RQPDataItemRef rqpDI = (RQPDataItemRef) rqpDataItemRef;

			// References that already target the subquery are left unchanged.
			if (rqpDI.getQueryName().equals(subQuery.getName()))
				continue;

			RQPDataItem rqpDataItem = subQuery
					.getRQPDataItemWithSameExpression(rqpDI);

			if (rqpDataItem == null)
			{
				rqpDataItem = subQuery.createRQPDataItem(environment,
						rqpDI.getName());

				rqpDataItem.addChild(environment.getNodeFactory()
						.deepCopyNode(rqpDI));
			}

			rqpDI.setName(rqpDataItem.getName());
			rqpDI.setQueryName(subQuery.getName());
		}
	}

	/**
	 * Header/footer items with an aggregate involving several fact queries are flagged
	 * "involvesMultiFact" and kept. Other items are kept only when they hold an aggregate whose
	 * referenced query is not a fact query; anything without an aggregate is referenced instead.
	 */
	private boolean needToKeepExpressionInOutermostQuery(RQPDataItem rqpDi,
			RQPQuery rootRQPQuery)
	{
		if ((!rqpDi.isFooterHeaderItem())
				|| (!ExpressionAnalyzer.exprOrRefExprHasAggregate(rqpDi
						.getExpression())) || (!exprInvolvesMultiFacts(rqpDi)))
		{
			if ((ExpressionAnalyzer.exprOrRefExprHasAggregate(rqpDi
					.getExpression()))
					&& (!ExpressionAnalyzer.refQueryIsFactQuery(rqpDi
							.getExpression())))
			{
				return true;
			}
			return false;
		}

		rqpDi.setPropertyValue("involvesMultiFact", true);

		return true;
	}

	/**
	 * Counts distinct fact query names referenced by the expression. Refs into F1 and F2 give a
	 * count of 2, so the result is true; two refs into F1 alone give 1, so the result is false.
	 */
	public static boolean exprInvolvesMultiFacts(IXQEQueryNode expression)
	{
		Set<String> factQueries = new HashSet();
		ExpressionAnalyzer.getRefItemsReferringFactQuery(expression,
				factQueries);

		return factQueries.size() > 1;
	}

	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}
		XQETrace xqeTrace = environment.getTrace();

		// An empty summary filter list needs no split.
		if (node.getNumberChildren() > 0)
		{
			traceNodeCondition(true,
					"A RQPQuery will be created to compute aggregates before applying the summary filter.",
					xqeTrace);

			return true;
		}

		traceNodeCondition(false, "The RQPSummaryFilterList is empty.", xqeTrace);

		return false;
	}
}
