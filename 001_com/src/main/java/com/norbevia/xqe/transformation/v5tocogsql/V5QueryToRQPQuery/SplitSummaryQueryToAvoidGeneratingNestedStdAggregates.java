/*
 * Moves a nested aggregate out of a summary function in a summary query's projection and into a
 * second summary query with the same scope, leaving a reference behind in the original projection.
 * passesNodeCondition accepts only non-grouping projections of summarized queries that contain at
 * least one nested aggregate outside an explicit FOR or AT clause. Each apply moves the first such
 * aggregate. It reuses a same-scope query already created by a split when
 * findSumQueryCreatedFromSplitAndWithSameScope returns one, and otherwise creates a new one and
 * flags it with createdFromSplit. The new query cannot be rewritten as windowed aggregates, and it
 * becomes the lowest-level summary when the original held that role.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This transformation splits a summary query to avoid nested aggregates. A nested aggregate
 * that is not under an explicit FOR or AT clause is moved into a summary query with the same
 * scope as the original summary query and referenced from the original projection.
 */
public class SplitSummaryQueryToAvoidGeneratingNestedStdAggregates extends
		RQPTransformation {

	public SplitSummaryQueryToAvoidGeneratingNestedStdAggregates() {
		super();
		mName = "SplitSummaryQueryToAvoidGeneratingNestedStdAggregates.";
		mPassNumbers = new int[] { 76 };
		// Matches summary function nodes and runs bottom-up, so inner functions are visited before
		// the functions that enclose them.
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		List<IXQEQueryNode> nestedSummaryFunctions = node.getDescendantsOfTypesOrdered(new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN}, false);
		V5AggregateFunction nestedAgg = null;
		// pick the first nested aggregate that is not under an explicit FOR or AT clause
		for(IXQEQueryNode nestedAggr : nestedSummaryFunctions){
			// Only the first qualifying aggregate in the descendant order is moved on each call.
			if(nestedAggr.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null && nestedAggr.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE) == null){
				nestedAgg = (V5AggregateFunction)nestedAggr;
				break;
			}
		}
		if (nestedAgg != null) {
			// The condition check has already ensured that this data item ancestor exists and is
			// not a grouping item.
			final RQPDataItem projection = (RQPDataItem) node
					.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
			RQPQuery originalSummaryQuery = RQPNode.getRQPQuery(node);
			//find the summary with same scope as new subquery
			RQPSummaryQuery newSumQuery = originalSummaryQuery.findSumQueryCreatedFromSplitAndWithSameScope();
			//create summary query with same scope as original summary query, if there isn't any.
			if(newSumQuery == null){
				newSumQuery = RQPQuery
						.createSummaryQueryWithSameScope(environment,
								(RQPSummaryQuery) originalSummaryQuery);
			}
			
			//Move the aggregate to the sub query.
			MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(
					 environment, newSumQuery, nestedAgg, projection.getName(), true);
			// Prohibit rewriting as windowed aggregates
            newSumQuery.setCanRewriteAsWindowedAggregates(false);
            // The flag is written only when absent, so a reused query keeps its existing value.
            if(newSumQuery.getPropertyValue("createdFromSplit") == null){
            	newSumQuery.setPropertyValue("createdFromSplit",true);
            }
            // When the original is the root query's lowest-level summary, the new query is
            // recorded through setLowestLevelSummaryQueryProperty on the original.
            if(originalSummaryQuery == originalSummaryQuery.getRootRQPQuery().getLowestLevelSummaryQuery()){
            	originalSummaryQuery.setLowestLevelSummaryQueryProperty(newSumQuery);
            }
		}

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace xqeTrace = environment.getTrace();
		// The base check must confirm that the node sits under an RQP query before the ancestor
		// lookups below are used.
		if (!super.passesNodeCondition(node, environment)) {
			traceNodeCondition(false,
					"The V5SummaryFunction node is not under a RQP query",
					xqeTrace);
			return false;
		}

	    RQPDataItem di = (RQPDataItem) node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
	    if (di == null) {
	        traceNodeCondition(false,
	        		"The V5SummaryFunction is not in a projection expression", xqeTrace);
	        return false;
	    }
	    if (di.isGroupingItem()) {
	        traceNodeCondition(false, "Cannot split when the dataItem is a grouping item.", xqeTrace);
	        return false;
	    }
	    
	    RQPQuery parentQuery = RQPNode.getRQPQuery(node);
		if(!parentQuery.isSummarizedQuery()){
			traceNodeCondition(false,
					"The V5SummaryFunction is not in a summary query",
					xqeTrace);
			return false;
		}
		List<IXQEQueryNode> nestedSummaryFunctions = node.getDescendantsOfTypesOrdered(new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN}, false);
		// Counts the nested aggregates that are exempt because they sit under a BREAK or AT
		// clause.
		int numberNestedAggregatesUnderForClause = 0;
		for(IXQEQueryNode nestedAggr : nestedSummaryFunctions){
			if(nestedAggr.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null || nestedAggr.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE) != null){
				numberNestedAggregatesUnderForClause++;
			}
		}
		// An empty list also takes this branch, since 0 equals 0, so the check below is reached
		// only when at least one nested aggregate lies outside these clauses.
		if(numberNestedAggregatesUnderForClause == nestedSummaryFunctions.size()){
			traceNodeCondition(false,
					"All the nested aggregates are under the explicit FOR|AT clause",
					xqeTrace);
			return false;
		}
		
		if(nestedSummaryFunctions.size() > 0){
			traceNodeCondition(true,
					"The V5SummaryFunction has nested aggregate in the same scope",
					xqeTrace);
			return true;
		}
		traceNodeCondition(false,
					"The V5SummaryFunction does not have nested aggregate in the same summary query",
					xqeTrace);
		return false;
	}
}
