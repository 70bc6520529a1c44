/*
 * Rewrites count aggregates in terms of the lowest-level summary query. Only the count subtype
 * qualifies, and each qualifying node is replaced by the node that createCountX builds from a copy
 * of its operand.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Fix count based on lowest scope
 */
public class RewriteCountInTermsOfLowestScope
    extends RewriteAggregateInTermsOfLowestScope
{
    @Override
    public boolean isApplicableForAggregate(V5AggregateFunction aggregate)
    {
        return (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_COUNT);
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // This stays null when the aggregate references an aggregate in a dynamic summary query,
        // and createCountX then gets no lowest-level summary query.
        RQPQuery lowestLevelSQ = null;
        if (!aggregateReferencesAggregateInDynamicSQS(node))
        {
            RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
            lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();
        }
        IXQEQueryNode aggrOperand = node.getChild(0);
        // The operand is deep-copied because node, with its child, is replaced in the tree by the
        // new count node.
        node.exchange(createCountX(environment, node, lowestLevelSQ, environment
            .getNodeFactory().deepCopyNode(aggrOperand)));
    }
}
