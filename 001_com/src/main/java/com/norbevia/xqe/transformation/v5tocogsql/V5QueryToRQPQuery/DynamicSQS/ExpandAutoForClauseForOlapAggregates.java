/*
 * Gives analytic and moving/running aggregate functions inside a dynamic summary query subject
 * query an implicit FOR clause built from that query's grouping columns, during pass 4.
 * passesNodeCondition admits only aggregates whose enclosing query has a dynamic SQS and that have
 * no FOR clause of their own. apply then collects the grouping data items from the enclosing
 * query's selection and appends to the aggregate node a break clause holding copies of their
 * expressions.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class ExpandAutoForClauseForOlapAggregates extends Transformation
{

	public ExpandAutoForClauseForOlapAggregates()
	{
		mName = "ExpandAutoForClauseForOlapAggregates";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Add a FOR clause listing the dynamic grouping columns to this aggregate function

		V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		List<V5DataItem> dynamicColumns = getDynamicGroupingItems(query);

		V5AggregateBreakClause newForClause = (V5AggregateBreakClause)environment.getNodeFactory().createNode(
				V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		for (V5DataItem col : dynamicColumns)
		{
			// Each expression is deep-copied so the break clause owns its own nodes rather than
			// sharing the selection's expression subtrees; when there are no grouping columns the
			// clause is still added, just empty.
			newForClause.addChild(environment.getNodeFactory().deepCopyNode(col.getExpression(true)));
		}
		node.addChild(newForClause);
	}

	private List<V5DataItem> getDynamicGroupingItems(V5Query dynamicSQSQuery)
	{
		IXQEQueryNode[] dataItems = dynamicSQSQuery.getV5Selection().getChildren();
		List<V5DataItem> gpItems = new ArrayList<V5DataItem>();

		for (IXQEQueryNode i : dataItems)
		{
			V5DataItem di = (V5DataItem)i;
			// Static columns already projected in the report are excluded outright. Among the
			// other static grouping columns, only those flagged as having the same expression as a
			// dynamic column count. A non-static item counts only when its aggregate property is
			// "none", that is, it is not aggregated.
			if (di.getPropertyValue("staticColumnProjectedInReport") != null)
				continue;

			if (CreateV5QueryForDynamicSQS.isStaticGroupingColumn(di))
			{
				if (di.getPropertyValue("staticColumnSameExprAsDynamic") == null)
					continue;
				else
					gpItems.add(di);
			}
			else
			{
				if ("none".equals(di.getAggregateProperty()))
				{
					gpItems.add(di);
				}
			}
		}

		return gpItems;
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);

		if (query == null || query.getDynamicSQS() == null)
		{
			traceNodeCondition(false, "This query is not a dynamic SQS.", xqeTrace);
			return false;
		}

		V5AggregateFunction aggNode = (V5AggregateFunction)node;
		V5AggregateBreakClause forClause = aggNode.getForClause();
		if (forClause != null)
		{
			traceNodeCondition(false, "This aggregate has explicit FOR clause.", xqeTrace);
			return false;
		}

		return true;
	}
}
