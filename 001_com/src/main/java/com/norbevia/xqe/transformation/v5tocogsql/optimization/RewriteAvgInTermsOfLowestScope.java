/*
 * Replaces an AVERAGE aggregate with SUM(x) divided by COUNT(x), both built by the base-class
 * helpers against the lowest-level summary query of the aggregate's query.
 * isApplicableForAggregate restricts the transformation to the AVERAGE subtype, and apply then
 * swaps the node for the division.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Rewrite AVERAGE using SUM and COUNT.
 *
 * For example, given a query
 *   SELECT region, month, AVERAGE(revenue)
 *   FROM ...
 * we rewrite AVERAGE(revenue) as
 *   SUM(revenue)/COUNT(revenue)
 *
 */
public class RewriteAvgInTermsOfLowestScope extends RewriteAggregateInTermsOfLowestScope {

	@Override
	public boolean isApplicableForAggregate(V5AggregateFunction aggregate) {
		return (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AVERAGE);
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPQuery lowestLevelSQ = null;

		// When the aggregate references an aggregate in a dynamic SQS, lowestLevelSQ stays null
		// and the helpers receive null.
		if (!aggregateReferencesAggregateInDynamicSQS(node)) {
			RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
			lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();
		}

		IXQEQueryNode aggrOperand = node.getChild(0);

		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// Each helper gets its own deep copy of the operand, so SUM and COUNT hold separate
		// subtrees.
		IXQEQueryNode sumX = createSumX(environment, node, lowestLevelSQ,
				nodeFactory.deepCopyNode(aggrOperand));

		// Numeric operands that are neither decimal nor double have their sum cast to double
		// before the division.
		if (isNumericButNotDecimalNorDoubleDataType(aggrOperand)) {
			sumX = castToDouble(environment, sumX);
		}

		V5AggregateFunction countX = createCountX(environment, node,
				lowestLevelSQ, nodeFactory
				.deepCopyNode(aggrOperand));

		IXQEQueryNode divide = doDivide(environment, sumX, countX);

		node.exchange(divide);
	}
}
