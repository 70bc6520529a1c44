package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

	/**
	 * Transformation that gives a qualifying aggregate a for-report scope child, so it is computed
	 * over the whole report rather than within groups.
	 */
	public class AddForReportScope extends RQPTransformation
	{
		public AddForReportScope()
		{
			mName = "Add For-Report Scope";
			mPassNumbers = new int[] {84};
			mTypes       = new int[] {	V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
											V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
											V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN
										 };
		}

		@Override
		public void apply(IXQEQueryNode aQueryNode, PlanningEnvironment aEnv)
		{
			// add a for-report scope node to the aggregate
			aQueryNode.addChild(aEnv.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
		}

		@Override
		public boolean passesNodeCondition(IXQEQueryNode aQueryNode, PlanningEnvironment aEnv)
		{
			// The base check runs first; the cast to V5AggregateFunction below relies on it having
			// already limited the node to the registered types.
			if (!super.passesNodeCondition(aQueryNode,aEnv))
				return false;
		
			XQETrace trace = aEnv.getTrace();
			V5AggregateFunction  agg = (V5AggregateFunction)aQueryNode;
			
			// An aggregate that already has a for-clause keeps it; adding a second scope would
			// conflict.
			if (agg.getForClause() != null)
			{
				traceNodeCondition(false, "Already has a for-clause", trace);
				return false;
			}
			
			// an aggregate in scope of a query subject definition always gets for-report scope
			if (aQueryNode.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM) != null)
			{
				traceNodeCondition(true,"For-report scope will be added to the aggregate since aggregate is in scope of a qs definition.",trace);
				return true;
			}
			
			RQPQuery query = RQPNode.getRQPQuery(aQueryNode);
			
			// A node outside any RQP query cannot be judged, so it is left untouched.
			if(query == null)
			{
				return false;
			}
			
			// A summarized query, or one with a scope child, already supplies the aggregate's
			// scope.
			if (query.isSummarizedQuery() || (query.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST) != null))
			{
				traceNodeCondition(false,"The aggregate already is in a summary query which has a scope.",trace);
				return false;
			}
			
			// if all projections have aggregates, then the aggregate gets its scope from the one and only
			// row of the summary query.
			// Otherwise, query has non-aggregate projections, and these will be grouped.  In this case, put the aggregate
			// in for-report.
			if (rqpQueryContainsNonAggregatedProjections(query))
			{
				traceNodeCondition(true,"For-report scope will be added to the aggregate.",trace);
				return true;
			}
			
			traceNodeCondition(false,"All projections have for-report scope.",trace);
			return false;
		}
		
		/**
		 * Returns true on the first projection whose expression, or the expression it refers to,
		 * has no aggregate. An empty projection list returns false.
		 */
		private boolean rqpQueryContainsNonAggregatedProjections(RQPQuery query)
		{
			IXQEQueryNode projections = query.getProjectionList();
			
			for (int i=0;i<projections.getNumberChildren();++i)
			{
				RQPDataItem dItem = (RQPDataItem) projections.getChild(i);
				if (!ExpressionAnalyzer.exprOrRefExprHasAggregate(dItem.getExpression()))
				{
					return true;
				}
			}
			
			return false;
		}
	}
