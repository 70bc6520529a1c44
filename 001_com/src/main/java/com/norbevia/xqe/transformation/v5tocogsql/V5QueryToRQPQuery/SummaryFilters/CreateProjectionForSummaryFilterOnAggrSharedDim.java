/*
 * Rewrites summary filters during pass 58 so that their aggregate expressions are computed in the
 * filter's summary subquery. passesNodeCondition admits a filter only if it has an aggregate and
 * at least one outermost summary function. apply then replaces each outermost summary function
 * with a reference to a matching subquery data item, creating a flagged item when none exists.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

public class CreateProjectionForSummaryFilterOnAggrSharedDim extends RQPTransformation
{
	public CreateProjectionForSummaryFilterOnAggrSharedDim()
	{
		mName = "CreateProjectionForSummaryFilterOnAggrSharedDim";

		mPassNumbers = new int[] { 58 };

		mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment){

		IXQEQueryNode summaryFilter = node;
		RQPQuery queryOfSummaryFilter = RQPNode.getRQPQuery(node);
		RQPQuery queryRQ0 = queryOfSummaryFilter.getSubqueryForSummaryFilters();

		//Collect the outermost function expressions from 
		//the Summary Filter expression
		List<IXQEQueryNode> summaryExpressions = summaryFilter.getFirstDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);

		for(IXQEQueryNode summaryExpression : summaryExpressions)
		{				

			// Lookup by expression means identical summary functions share one column: the first
			// creates the item, and later ones find it and reuse it.
			RQPDataItem rqpDataItemInQuery = queryRQ0.getRQPDataItemWithSameExpression(summaryExpression);
			if (rqpDataItemInQuery == null)
			{	    		
				rqpDataItemInQuery = queryRQ0.createRQPDataItem(environment, "rc");
				rqpDataItemInQuery.copyPropertiesFrom(summaryExpression);
				rqpDataItemInQuery.setPropertyValue("aggrOnSharedDim", Boolean.TRUE);
				// The expression is deep-copied because the original node is swapped out of the
				// filter below.
				rqpDataItemInQuery.addChild(environment.getNodeFactory().deepCopyNode(summaryExpression));

			}

			RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, queryRQ0.getName(), rqpDataItemInQuery.getName());
			// The filter now reads the value through the reference to the subquery column instead
			// of evaluating the function itself.
			summaryExpression.exchange(rqpDataItemRef);			
		}	 
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
		if (!super.passesNodeCondition(node,environment))
			return false;
		
		XQETrace xqeTrace = environment.getTrace();
		if (RQPUtilities.hasAggregateInExpression(node))
		{
			// An aggregate that is not reachable as an outermost summary function cannot be
			// rewritten, so the node is rejected.
			if (node.getFirstDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false).size() == 0)
			{
				traceNodeCondition(false, "Contains unsupported aggregate.", xqeTrace);
				return false;
			}
			traceNodeCondition(true, "Contains aggregate to adjust.", xqeTrace);
			return true;
			
		}

		// Reached only when the node has no aggregate at all.
		traceNodeCondition(false, "No!.", xqeTrace);
				
		return false;   
	}

}
