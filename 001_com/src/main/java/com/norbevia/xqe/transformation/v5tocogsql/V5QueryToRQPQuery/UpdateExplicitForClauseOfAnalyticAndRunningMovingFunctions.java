package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles analytic aggregates with break by (and also runningMovingAggregate with break for).
 * 
 * The explicit break items are first matched against the break by items of the lowest level (or default) summary.
 * If not all of them match, the summary matching the aggregate's for clause is determined with
 * RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause. After determining the matching summary the references
 * of all the items in the forClause block are updated.
 */
public class UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions  extends RQPTransformation 
{
	public UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions()
	{
		mName = "UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions"; //$NON-NLS-1$;
		mPassNumbers = new int[] {
				61 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE };
		// Bottom-up with unlimited iterations; passesNodeCondition stops reprocessing once the
		// clause contains data item references.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}
	
	@Override
	public void apply(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		/* Scenarios of break by clause:
				1) logical query (node under V5AggregateFunction)
					1.1) Under RQPQuery
						1.1.1) Has LLSQ
					1.2) Under RQPSummaryQuery - children of this are already RQPDataItemRefernces and should not be here
				2) Filter query (node under V5AggregatComputedItem)
				3) String literals in break by clause
		*/
		//Scenario 3:
		if (node.getNumberChildren() == 0)
		{
			node.detach();
			return;
		}
		
		//Scenario 2: nothing to do
		
		//Scenario 1:
		//		Find LLSQ that matches break by or find default summary
		RQPQuery rootQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		
		RQPSummaryQuery summaryQuery = (RQPSummaryQuery)rootQuery.getLowestLevelSummaryQuery();
		if (summaryQuery == null)
			summaryQuery = rootQuery.getDefaultSummaryQuery();  //this is where the matching will be done

		RQPQuery matchingSummaryQuery = null;
		boolean useMatchingForItems = false;
		List<String> matchingForItems = getMatchingForItems(node, summaryQuery);
		// getMatchingForItems stops at the first unmatched item, so a shorter list means at least
		// one item is not grouped by this summary.
		if (matchingForItems.size() == node.getNumberChildren())
		{
			//All the explicit items in the break by match the default summary break by items.
			matchingSummaryQuery = summaryQuery;
			useMatchingForItems = true;
		}
		else
		{
			//Not all explicit items match the default summary, 
			//so find the matching summary for the aggregate where the break by block is imported
			V5AggregateFunction aggregate = (V5AggregateFunction)node.getParent();
			matchingSummaryQuery = RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause(environment, aggregate, 
						new int[] {RQPNodeTypeEnum.RQPSUMMARYQUERY});
			// A different summary is used, so the lowest level summary query is flagged to be
			// rebuilt.
			rootQuery.setNeedToRecreateLLSQ(true);
		}
		
		RQPGroupByList groupByList = (RQPGroupByList) matchingSummaryQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);

		for (int i = 0; i < node.getNumberChildren(); i++)		
		{
			IXQEQueryNode forClauseItem =  node.getChild(i);
			
			String dataItemRefName = null;
			if (useMatchingForItems)
			{
				dataItemRefName = matchingForItems.get(i);
			}
			else
			{
				IXQEQueryNode forClauseItemExpr = forClauseItem;
				// Type 101003 wraps the actual expression in its first child, which is what gets
				// compared against group-by items.
				if (forClauseItem.getType() == V5NodeTypeEnum.DATAITEM)
					forClauseItemExpr = forClauseItem.getChild(0);
				

				// May be null when no group-by item matches; the reference is created with that
				// name as is.
				dataItemRefName = getMatchingGroupByItemName(groupByList, forClauseItemExpr);
			}
			
			RQPDataItemRef dataItemRef = RQPDataItemRef.create(environment, matchingSummaryQuery.getName(), dataItemRefName);
			
			// Each exchange keeps the child count, so index i stays valid across iterations.
			forClauseItem.exchange(dataItemRef);
		}
	}

	private List<String> getMatchingForItems(IXQEQueryNode node, RQPQuery defaultSummaryQuery) 
	{
		RQPGroupByList groupByList = (RQPGroupByList) defaultSummaryQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);

		List<String> newRefsOfForItems = new ArrayList<String>();

		for (int i = 0; i < node.getNumberChildren(); i++)		
		{
			IXQEQueryNode forClauseItem =  node.getChild(i);
			IXQEQueryNode forClauseItemExpr = forClauseItem;
			if (forClauseItem.getType() == V5NodeTypeEnum.DATAITEM)
				forClauseItemExpr = forClauseItem.getChild(0);
			
			String dataItemRefName = getMatchingGroupByItemName(groupByList, forClauseItemExpr);

			if (dataItemRefName == null)
			{
				// Returns the matches found so far; the caller detects a partial match by
				// comparing sizes.
				return newRefsOfForItems;
			}
			
			newRefsOfForItems.add(dataItemRefName);
		}
		
		return newRefsOfForItems;
	}

	private String getMatchingGroupByItemName(RQPGroupByList groupByList, IXQEQueryNode forClauseItem) 
	{
		if (groupByList == null)
			return null;

		for (int j = 0; j < groupByList.getNumberChildren(); j++)
		{
			RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)groupByList.getChild(j);
			if (selfRef.isSameExpression(forClauseItem, false))
			{
				return selfRef.getName();
			}
		}
		return null;
	}
	
	@Override 
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		if (node.getNumberChildren() == 0)
		{
			traceNodeCondition(false, "The V5AggregateBreakClause node has no children", xqeTrace); //$NON-NLS-1$;
			return false;
		}
		
		if (!super.passesNodeCondition(node, environment))
		{
			traceNodeCondition(false, "The V5AggregateBreakClause node is not under a RQP query", xqeTrace); //$NON-NLS-1$;
			return false;
		}
		
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
		
		if(rqpQuery.isRelalionalSubqueryForFirstAndLast())
		{
			traceNodeCondition(false, "Skip this transformation in the context of a DMR relationalSubquery for first and last.", xqeTrace); //$NON-NLS-1$;
			return false;
		}
		
		RQPQuery rootQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		if (rootQuery.isAutoSummaryFALSE() && !rqpQuery.isSummarizedQuery())
		{
			traceNodeCondition(false, "This transformation is not applied for non-summarized queries that have autoSummary=false", xqeTrace); //$NON-NLS-1$;
			return false;
		}
		
		// Data item references under the node show it was already rewritten, which ends the
		// unlimited iterations.
		if (node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false).length > 0)
		{
			traceNodeCondition(false, "This transformation is already applied on this node", xqeTrace); //$NON-NLS-1$;
			return false;
		}

		RQPSummaryQuery summaryQuery = (RQPSummaryQuery)rootQuery.getLowestLevelSummaryQuery();
		if (summaryQuery == null)
		{
			traceNodeCondition(true, "There is no lowest level Summary query", xqeTrace); //$NON-NLS-1$;
			if (rootQuery.getDefaultSummaryQuery() == null) return false;
		}

		// If every break item is already a grouping item of the lowest level summary and the
		// aggregate sits in that summary, nothing needs to move.
		if (summaryQuery == rqpQuery &&	RQPSummaryQuery.groupingItemsAreSubsetOf(node.getChildren(), summaryQuery.getGroupingItems()))
		{
			traceNodeCondition(true, "The break clause has lower scope then the lowest level summary", xqeTrace); //$NON-NLS-1$;
			return false;
		}

		if (rqpQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
		{
			traceNodeCondition(false, "The V5AggregateBreakClause node is under a RQPTabularQuery.", xqeTrace); //$NON-NLS-1$;
			return false;
		}
		
		// We want to turn off this( applying steps to generate rollUpAggregates etc) transformation if item in forClause is also 
		// an aggregate. Updating the for items like explicit forClause is hard when its being aggregated.
		if (areForClauseItemsStdAggregates(node))
		{
			return false;
		}
		
		// Rewriting into the lowest level summary would create a cycle if that summary already
		// references this query.
		if (summaryQuery != null)
		for (RQPDataItemRef rqpDataItemRef : ExpressionAnalyzer.getAllReferences(summaryQuery)) 
		{
			if (rqpDataItemRef.getQueryName().equals(rqpQuery.getName()))
			{
				final String failReason = "The lowest level summary query references back to summary query which will cause a circular reference."; //$NON-NLS-1$
				traceNodeCondition(false, failReason, xqeTrace);
				return false;
			}
		}
		
		IXQEQueryNode parent = node.getParent();
		// Only non-standard aggregates (window functions) pass; a parent of type 201031 is a plain
		// aggregate.
		if (parent != null && parent.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
		{
			traceNodeCondition(true, "The break clause belongs to a window aggregate", xqeTrace); //$NON-NLS-1$;
			return true;
		}

		traceNodeCondition(false, "The break clause does not belong to a window aggregate", xqeTrace); //$NON-NLS-1$;
		return false;
	}

	public static boolean areForClauseItemsStdAggregates(
			IXQEQueryNode node) {
		// Any nested standard aggregate that is not a rollup aggregate disqualifies the clause.
		IXQEQueryNode [] aggregates = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
		for (IXQEQueryNode a : aggregates)
		{
			V5AggregateFunction aggregate = (V5AggregateFunction) a;
			if (!aggregate.getRollupAggregateNode())
				return true;
		}
		return false;
	}
}
