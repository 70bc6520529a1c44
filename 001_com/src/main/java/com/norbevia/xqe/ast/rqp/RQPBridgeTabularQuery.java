/*
 * Bridge tabular query node. It resolves a data item reference to the matching item in the
 * subquery named by that reference. It can also wrap an item's expression in a CASE expression
 * whose first argument is a row-number expression over a window partition, either in place or by
 * returning an item built from the result.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;

import java.util.List;

public class RQPBridgeTabularQuery extends RQPQuery {
	
	RQPBridgeTabularQuery() {
	}

	public int getType() {
		return RQPNodeTypeEnum.RQPBRIDGETABULARQUERY;
	}
	
	public RQPDataItem getDataItemInSubQuery(RQPDataItemRef dataItemRef) {
		// The reference's query name selects the subquery and its item name selects the projected
		// item there.
		RQPQuery subQuery = getSubquery(dataItemRef.getQueryName());
		return subQuery.getRQPDataItemByName(dataItemRef.getName());
	}
	
	public RQPDataItem generateRowNumber(PlanningEnvironment planEnv, RQPDataItem item, List<IXQEQueryNode> windowPartition, boolean asIsSpecial) {
		XQENodeFactory nodeFactory = planEnv.getNodeFactory();
		// The same partition list is passed in both argument positions of createRowNumberExpr.
		IXQEQueryNode rankFunction = ExpressionAnalyzer.createRowNumberExpr(nodeFactory, windowPartition, windowPartition);
		// The CASE wraps a deepCopyNode of the item's expression, so the original expression node
		// can still be swapped out below without losing its content.
		IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(nodeFactory, rankFunction, nodeFactory.deepCopyNode(item.getExpression()));

		// With asIsSpecial set, the item itself is rewritten and returned. Otherwise the inherited
		// getRQPDataItem receives caseExpr and item, and the item's own expression is left
		// unchanged.
		if (asIsSpecial) {
			item.getExpression().exchange(caseExpr);
			return item;
		} else {
			return getRQPDataItem(planEnv, caseExpr, item);
		}
	}
}
