package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

import org.apache.commons.collections.iterators.ArrayIterator;

/**
 * This transformation will be activated when we detect that a summary query
 * contains reference to a tabular query and a summary query with scope lower
 * than its own. In preparation for avoiding double counting, this
 * transformation will move projection items that reference this lower scope
 * summary to a new subquery with the same scope.
 */
public class SplitSummaryQueryToAvoidJoiningWithTabularQuery extends RQPTransformation {

	public SplitSummaryQueryToAvoidJoiningWithTabularQuery() {
		super();
		mName = "Split the summary query to avoid joining with tabular query.";
		mPassNumbers = new int[] { 74 };
		// Registered for both summary (801024) and 801012 nodes, although passesNodeCondition and
		// apply cast the node to RQPSummaryQuery.
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPSummaryQuery originalSummaryQuery = (RQPSummaryQuery) node;
		RQPSummaryQuery newSumQuery = RQPQuery.createSummaryQueryWithSameScope(
						environment, originalSummaryQuery);
        // The children are taken as an array before the loop so that moving projections out of the
        // list does not disturb the iteration.
        IXQEQueryNode[] projections = originalSummaryQuery.getProjectionList().getChildren();
        ArrayIterator iterator = new ArrayIterator(projections);
        while(iterator.hasNext()){
        	RQPDataItem projection = (RQPDataItem) iterator.next();
			// Grouping items stay in the original query so both queries keep the same scope.
			if (!projection.isGroupingItem()) {
				if(conditionToMoveProjection(projection, originalSummaryQuery)){
					projection.moveToQuery(environment, newSumQuery);
				}
			}
		}
		// Marks the original query as split, for code that reads "beingSplit".
		originalSummaryQuery.setPropertyValue("beingSplit", true);
		// Windowed-aggregate rewriting is turned off for the new query only when the original is
		// the root's default summary query.
		if(originalSummaryQuery.getRootRQPQuery().getDefaultSummaryQuery() == originalSummaryQuery){
			newSumQuery.setCanRewriteAsWindowedAggregates(false);	
		}
		
	}
	
	/**
	 * 	return whether the passed in projection is to be moved to a subquery or not.
	 */
	protected boolean conditionToMoveProjection(RQPDataItem projection,
			RQPSummaryQuery originalSummaryQuery) {
		return this.hasReferenceToLowerSumQuery(projection,
				originalSummaryQuery);
	}

	//returns whether the projection has reference to a summary query with scope 
	//lower than the passed in sumquery
	private boolean hasReferenceToLowerSumQuery(RQPDataItem projection,
			RQPSummaryQuery originalSummaryQuery) {
		IXQEQueryNode[] summaryAggregates = ExpressionAnalyzer.getSummaryFunctions(
				projection); 
		for(IXQEQueryNode aggregate : summaryAggregates){
			if(aggregate.getNumberChildren()==0){
				continue;
			}
			List<RQPDataItemRef> diRefs = ExpressionAnalyzer
					.getAllReferences(aggregate.getChild(0));
			for (RQPDataItemRef diRef : diRefs) {
				RQPQuery queryReference = diRef.getQuery();
				// A summary query counts as lower scope when the original's grouping columns are a
				// subset of its own, meaning it is grouped more finely.
				if(queryReference.getType()==RQPNodeTypeEnum.RQPSUMMARYQUERY
						&& originalSummaryQuery
							.groupingColumnsAreSubsetOf(
									(RQPSummaryQuery) queryReference)){
					return true;
				}
			}
		}
		return false;
	}

	private boolean containsReferencesToTabularQueryAndLowerScopeSumQuery(RQPSummaryQuery originalSumQuery) {
		RQPProjectionList projList = originalSumQuery.getProjectionList();
		if(projList ==null){
			return false;
		}
		boolean hasReferenceToTabularQuery = false;
		boolean hasReferenceToLowerScopeSumQuery = false;
		for (int i = 0; i < projList.getNumberChildren(); i++) {
			RQPDataItem projection = (RQPDataItem) projList.getChild(i);
			if (!projection.isGroupingItem()) {
				IXQEQueryNode[] summaryAggregates = ExpressionAnalyzer.getSummaryFunctions(
						projection); 
				boolean projHasReferenceToTabularQuery = false;
				boolean projHasReferenceToLowerScopeSumQuery = false;
				for(IXQEQueryNode aggregate : summaryAggregates){
					if(aggregate.getNumberChildren()==0){
						continue;
					}
					List<RQPDataItemRef> diRefs = ExpressionAnalyzer
							.getAllReferences(aggregate.getChild(0));
					for (RQPDataItemRef diRef : diRefs) {
						RQPQuery query = diRef.getQuery();
						//this projection has reference to tabular query. 
						if(query.getType()==RQPNodeTypeEnum.RQPTABULARQUERY && this.canNotRewriteInTermsOfLowestLevelSummary(aggregate)){
							projHasReferenceToTabularQuery = true;
							hasReferenceToTabularQuery = true;
						}
						if (query.getType()== RQPNodeTypeEnum.RQPSUMMARYQUERY
								&& (!RQPSummaryQuery.isForReportSubquery(originalSumQuery) 
										|| !RQPSummaryQuery.isForReportSubquery(query))
								&& originalSumQuery.groupingColumnsAreSubsetOf((RQPSummaryQuery)query) ) 
						{
							projHasReferenceToLowerScopeSumQuery = true;
							hasReferenceToLowerScopeSumQuery = true;
						} 
					}
					// When a single projection references both kinds, the tabular flag is cleared
					// and the loop moves on to the next projection. The condition therefore needs
					// the two kinds to come from different projections, unless the lower-scope
					// flag was already set earlier.
					if(projHasReferenceToTabularQuery && projHasReferenceToLowerScopeSumQuery){
						// the same projection references both; skip the rest of its aggregates
						hasReferenceToTabularQuery = false;
						break;
					}
					if(hasReferenceToTabularQuery && hasReferenceToLowerScopeSumQuery){
						return true;
					}
				}
			}
		}
		return false;

	}
	//function defined to imply that this aggregate function cannot be rewritten in terms of lowest
	// level summary.
	private boolean canNotRewriteInTermsOfLowestLevelSummary(IXQEQueryNode aggregate) {
		if(((V5AggregateFunction) aggregate).getDistinct()){
			return true;
		}
		// Aggregates of type 201035 or 201033, subtype 5, DISTINCT, or with nested aggregates
		// cannot be computed from the lowest-level summary.
		if(aggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN || aggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN){
			return true;
		}
		if(((V5AggregateFunction) aggregate).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MEDIAN)
		{
			return true;
		}
		if(ExpressionAnalyzer.getAggregateNodes(aggregate.getChild(0)).length > 0){
			return true;
		}
		return false;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace xqeTrace = environment.getTrace();
		RQPSummaryQuery sumQuery = (RQPSummaryQuery) node;
		// Applies only when the root query has auto-summary enabled.
		if (!sumQuery.getRootRQPQuery().isAutoSummaryTRUE()) {
			traceNodeCondition(false,
					"This query is not a grouped query", xqeTrace);
			return false;
		}		
		
		//the summary query must reference both a tabular query and a lower scope summary query
		if(!containsReferencesToTabularQueryAndLowerScopeSumQuery(sumQuery)){
			traceNodeCondition(false,
					"This query does not contain references to tabular query"
					+ "and to lower scope summary query", xqeTrace);
			return false;
		}
		traceNodeCondition(true,
				"This summary query needs to be split to avoid double counting", xqeTrace);

		return true;
	}

}
