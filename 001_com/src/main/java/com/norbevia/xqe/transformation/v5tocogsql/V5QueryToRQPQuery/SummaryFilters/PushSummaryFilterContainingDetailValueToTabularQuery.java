/*
 * Moves a summary filter that involves detail values into the default tabular query of the
 * enclosing query. apply pushes each aggregate of the filter, plus each prefiltered aggregate on
 * an analytic or moving/running detail expression in the query's projection list, into the tabular
 * query, and gives each one a for clause that fixes the scope it had before the move. It then
 * pushes detail identifiers that appear outside aggregates, detaches the filter and stores it in a
 * list held in a property of the tabular query, and marks that query as not collapsible.
 * pushAggregateToTabularQuery is public and static, and
 * PushPrefilteredAggsToSubqueryForSummaryFilters also calls it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeAggregatesInAppropriateSubQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessDataItemRefInValueSet;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class PushSummaryFilterContainingDetailValueToTabularQuery extends RQPTransformation
{

	public PushSummaryFilterContainingDetailValueToTabularQuery()
	{
		mName = "PushSummaryFilterContainingDetailValueToTabularQuery";
		mPassNumbers = new int[]
		{50};
		mTypes = new int[]
		{V5NodeTypeEnum.SUMMARYFILTER};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(node);

		// Pre-filtered aggregates on detail expressions are also pushed to the tabular subquery.
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
		// The target is the default tabular query of the parent of the filter's query, and every
		// push in this call goes to that same query.
		RQPTabularQuery tabularQuery = rqpQuery.getParentRQPQuery().getDefaultTabularQuery();
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// Computed once, before any aggregate moves. If any summary aggregate in the filter is
		// distinct, every aggregate pushed from the filter is marked to avoid distinct rewriting.
		// The projection aggregates pushed below always pass false.
		boolean bFilterContainsDistinctAggregate = filterContainsDistinctAggregate(node);

		for (IXQEQueryNode aggregate : aggregates)
		{
			pushAggregateToTabularQuery(node, environment, rqpQuery, tabularQuery, bFilterContainsDistinctAggregate, aggregate);
		}
		
		// These aggregates are taken from the query's projection list, not from the filter, so
		// they move along with the filter.
		List<IXQEQueryNode> prefilterAggregates = getPrefilterAggregatesOnDetails(rqpQuery.getProjectionList());

		for (IXQEQueryNode pAggregate : prefilterAggregates)
		{
			pushAggregateToTabularQuery(node, environment, rqpQuery, tabularQuery, false, pAggregate);
		}

		List<V5BoundMultiPartIdentifier> detailValues = collectDetailExpr(node);

		// Adding the identifiers to the tabular query
		for (V5BoundMultiPartIdentifier detailValue : detailValues)
		{
			RQPTabularQuery.pushDetailExpressionsToTabularQuery(detailValue, environment);
		}

		// Runs only after all pushes, which read the filter and its scope while it is still
		// attached.
		moveSummaryFilterToTabularQueryProperty(node, nodeFactory, tabularQuery);
		// Set on every apply; repeated application to the same tabular query leaves it true.
		tabularQuery.setPropertyValue("canNotBeCollapsed", Boolean.TRUE);
	}

	/**
	 * Moves the aggregate into the tabular query and creates a reference to it, unless it already
	 * has a tabular query ancestor. The for clause step runs in both cases, so an aggregate that
	 * is already pushed can still gain a scope.
	 */
	public static void pushAggregateToTabularQuery(IXQEQueryNode node, PlanningEnvironment environment, RQPQuery rqpQuery, RQPTabularQuery tabularQuery, boolean bFilterContainsDistinctAggregate, IXQEQueryNode aggregate)
	{
		if (bFilterContainsDistinctAggregate)
		{
			((V5AggregateFunction)aggregate).setAvoidRewritingDistinctAggregate();
		}
		if (aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPTABULARQUERY) == null)
		{
			DistributeAggregatesInAppropriateSubQueries.addAggregateToSubqueryAndCreateReferenceToIt(node, tabularQuery, (V5AggregateFunction) aggregate, environment);
		}


		addForClauseToAggregate(environment, node, (V5AggregateFunction) aggregate, rqpQuery);
	}

	/**
	 * Walks each projection in order and keeps only aggregates that are prefiltered and contain
	 * analytic or moving/running detail expressions; returns an empty list if none match.
	 */
	private List<IXQEQueryNode> getPrefilterAggregatesOnDetails(RQPProjectionList projectionList)
	{
		List<IXQEQueryNode> list = new ArrayList<IXQEQueryNode>();

		for (int i = 0; i < projectionList.getNumberChildren(); i++)
		{
			IXQEQueryNode proj = projectionList.getChild(i);
			IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(proj);
			for (IXQEQueryNode a : aggregates)
			{
				V5AggregateFunction aggregate = (V5AggregateFunction) a;
				if (aggregate.getPrefilter() && RQPUtilities.containsAnalyticOrMovingRunningOnDetailExpr(aggregate))
				{
					list.add(aggregate);
				}
			}
		}
		return list;
	}

	@SuppressWarnings("deprecation")
	private void moveSummaryFilterToTabularQueryProperty(IXQEQueryNode summaryFilterExpression, XQENodeFactory nodeFactory, RQPTabularQuery tabularQuery)
	{
		// The filter is detached first so that it can be added as a child of the summary filter
		// list.
		summaryFilterExpression.detach();
		RQPSummaryFilterList summaryFilterList = null;
		Object propertyValue = tabularQuery.getPropertyValue("summaryFilterListToBeConvertedToDetailFilter");
		// The first filter moved to a tabular query creates the list and stores it in the
		// property. Later filters are appended to that same list, so several filters accumulate
		// there.
		if (propertyValue == null)
		{
			summaryFilterList = (RQPSummaryFilterList) nodeFactory.createNode(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
			summaryFilterList.addChild(summaryFilterExpression);
			tabularQuery.setPropertyValue("summaryFilterListToBeConvertedToDetailFilter", summaryFilterList);
		}
		else
		{
			summaryFilterList = (RQPSummaryFilterList) propertyValue;
			summaryFilterList.addChild(summaryFilterExpression);
		}
	}

	/**
	 * If there is no forClause present on the aggregate, add one based on the scope of the aggregate prior to this rewrite.
	 * Steps for adding the context to the aggregate:
	 * 1) Get the context level of the aggregate
	 * 2) Get the selection corresponding to the context level in the Query
	 * 3) Get the grouping items of the corresponding selection.
	 * 4) Generate the aggregate scope using the generated v5dataitems (use v5dataitem detailexpression to copy)
	 * 5) Add the aggregatescope as forClause of the aggregate.
	 */
	private static void addForClauseToAggregate(PlanningEnvironment environment, IXQEQueryNode v5SummaryFilter, V5AggregateFunction aggregate, RQPQuery rqpQuery)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// An aggregate that already has a for clause never gets a new one; it is only extracted
		// when canBeSimplified holds.
		if(aggregate.getForClause()!=null)
		{
			if(canBeSimplified(aggregate))
			{
				aggregate.extract();	
			}
			return;
		}
		
		// Aggregates other than summary functions get report scope, which is an empty break
		// clause.
		if (aggregate.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
		{
			addForReportScope(nodeFactory, aggregate);
			return;
		}
		else if(ExpressionAnalyzer.hasAggregateAncestor(aggregate) && !ExpressionAnalyzer.hasAnalyticAggregateAncestor(aggregate))
		{
			if(canBeSimplified(aggregate))
			{
				aggregate.extract();	
			}
			else 
			{
				addDefaultSummaryScope(nodeFactory, rqpQuery, aggregate);
			}
			return;
		}

		// In every other case the scope is derived from how the aggregate is used inside the
		// filter expression.
		RQPSummaryFilterList.AggregateScope aggScope = DistributeAggregatesInAppropriateSubQueries.determineScopeOfAggregateInFilterExpression(v5SummaryFilter, aggregate, environment, aggregate);

		switch (aggScope)
		{
		case forReportScope:
			addForReportScope(nodeFactory, aggregate);
			break;
		case defaultSummaryScope:
			addDefaultSummaryScope(nodeFactory, rqpQuery, aggregate);
			break;
		case contextLevelScope:
			// The context level is read from the aggregate's "contextLevel" property, whereas the
			// summary-filter-level case uses the filter's level data item; both then build the
			// scope the same way.
			String contextLevel = (String) aggregate.getPropertyValue("contextLevel");
			addContextLevelScope(nodeFactory, rqpQuery, contextLevel, aggregate, v5SummaryFilter);
			break;
		case summaryFilterLevelScope:
		{
			V5SummaryFilterLevel summaryFilterLevel = (V5SummaryFilterLevel) v5SummaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
			addContextLevelScope(nodeFactory, rqpQuery, summaryFilterLevel.getRefDataItem(), aggregate, v5SummaryFilter);
		}
		break;
		}
	}

	/**
	 * Returns true only for a summary function whose first analytic, moving/running or summary
	 * ancestor is a summary function of the same subtype and is also its direct parent. That outer
	 * aggregate must also have an empty for clause, or scope items that include all of the nested
	 * aggregate's items. Example: a sum placed directly inside another sum whose for clause is
	 * empty gives true; a count inside a sum gives false.
	 */
	private static boolean canBeSimplified(V5AggregateFunction aggregate)
	{
		if(aggregate.getType()!=V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
		{
			return false;
		}
		 
		IXQEQueryNode[] aggregateAncestors = aggregate.getAncestorsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN});
		if(aggregateAncestors.length==0 || aggregateAncestors[0].getType()!=V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
		{
			return false;
		}
		
		V5AggregateFunction outerAggregate = (V5AggregateFunction) aggregateAncestors[0];
		
		if (aggregate.getSubType() != outerAggregate.getSubType())
		{
			return false;		
		}
		else if(outerAggregate!=aggregate.getParent())
		{
			return false;		
		}
		else if(outerAggregate.getForClause().getNumberChildren()==0)
		{
			return true;					
		}
		return nestedAggregateGroupingItemsSameOrHigherScope(outerAggregate,aggregate);	
	}

	/**
	 * Builds the for clause from deep copies of the detail expressions of the V5 data items behind
	 * the query's grouping-marked projections, in their order. With no grouping columns the clause
	 * is empty, which is the same as report scope.
	 */
	private static void addDefaultSummaryScope(XQENodeFactory nodeFactory, RQPQuery rqpQuery, V5AggregateFunction aggregate)
	{
		V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		List<RQPDataItem> groupingItems = rqpQuery.getProjectionsMarkedAsGroupingColumns();

		for (RQPDataItem dI : groupingItems)
		{
			V5DataItem v5DataItem = RQPUtilities.getV5DataItemInSelection(dI, dI.getName());
			forClause.addChild(nodeFactory.deepCopyNode(v5DataItem.getDetailExpression()));
		}		

		// attach the for clause to the aggregate.
		aggregate.addChild(forClause);
	}

	private static void addContextLevelScope(XQENodeFactory nodeFactory, RQPQuery rqpQuery, String refDataItem, V5AggregateFunction aggregate, IXQEQueryNode v5SummaryFilter)
	{
		// The value set of the referenced data item supplies the grouping items, which are
		// resolved against the root query; deep copies of their detail expressions form the for
		// clause.
		V5ValueSet valueSet = RQPSummaryQuery.getValueSetOfRefDataItem(refDataItem, rqpQuery, v5SummaryFilter);
		List<V5DataItem> groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(valueSet, rqpQuery.getRootRQPQuery(), false);
		V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);

		// create scope from the grouping items
		for (V5DataItem dI : groupingItems)
		{
			forClause.addChild(nodeFactory.deepCopyNode(dI.getDetailExpression()));
		}
		// attach the for clause to the aggregate.
		aggregate.addChild(forClause);
	}

	/**
	 * Add a empty break clause in the for clause of aggregate which represent for report scope
	 */
	private static void addForReportScope(XQENodeFactory nodeFactory, V5AggregateFunction aggregate)
	{
		V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		aggregate.addChild(forClause);
	}

	@SuppressWarnings("static-method")
	public static boolean nestedAggregateGroupingItemsSameOrHigherScope(V5AggregateFunction outerAggregate, V5AggregateFunction nestedAggregate)
	{
		IXQEQueryNode[] nestedGroupingItems = ExpressionAnalyzer.getAggregateScope(nestedAggregate); 
		IXQEQueryNode[] outerGroupingItems = ExpressionAnalyzer.getAggregateScope(outerAggregate); 

		// True when the nested aggregate's scope items are a subset of the outer aggregate's scope
		// items.
		return RQPSummaryQuery.groupingItemsAreSubsetOf(nestedGroupingItems, outerGroupingItems);
	}

	/**
	 * Push the aggregates and detail terms from summary filters only.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		// Only filters whose direct parent is a summary filter list are handled.
		if (node.getParent().getType() != RQPNodeTypeEnum.RQPSUMMARYFILTERLIST)
		{
			traceNodeCondition(false, "The summary filter is not in the scope of a RQPQuery.", xqeTrace);
			return false;
		}
		// if the summary filter does not contain detail value then skip doing this transformation
		if (!RQPUtilities.containsAnalyticOrMovingRunningOnDetailExpr(node) && !RQPUtilities.containsDetailExpr(node))
		{
			traceNodeCondition(false, "The summary filter doesn't contain detail value.", xqeTrace);
			return false;
		}

		traceNodeCondition(true, "The summary filter contains detail value and needs to be pushed" + "to the tabular query.", xqeTrace);
		return true;
	}

	private boolean filterContainsDistinctAggregate(IXQEQueryNode node)
	{
		// Returns true at the first distinct summary function anywhere under the filter.
		IXQEQueryNode[] aggNodes = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,false);
		for(IXQEQueryNode aggNode: aggNodes)
		{
			V5AggregateFunction aggregate = (V5AggregateFunction) aggNode;
			if(aggregate.getDistinct())
			{
				return true;
			}
		}
		return false;
	}

	private List<V5BoundMultiPartIdentifier> collectDetailExpr(IXQEQueryNode expression)
	{
		List<IXQEQueryNode> allV5BoundMI = expression.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, false);
		List<V5BoundMultiPartIdentifier> detailValues = new ArrayList<V5BoundMultiPartIdentifier>();

		for (IXQEQueryNode b : allV5BoundMI)
		{
			// Skips bound parameters and any data item reference that is child 1 of an IN
			// expression; identifiers inside aggregate functions are dropped as well. What remains
			// is pushed as detail expressions.
			if (!(b.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER || (b.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE && b.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP && b.getParent().getChild(1) == b)))
			{
				V5BoundMultiPartIdentifier modelId = (V5BoundMultiPartIdentifier) b;
				if (!RQPUtilities.isIdentifierInAggregateFunction(modelId))
				{
					detailValues.add(modelId);
				}
			}
		}

		return detailValues;

	}

}
