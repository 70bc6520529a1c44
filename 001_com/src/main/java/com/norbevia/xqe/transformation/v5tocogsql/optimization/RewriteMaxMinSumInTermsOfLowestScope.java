package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Fix MAX, MIN and SUM based on lowest scope.
 * 
 */
public class RewriteMaxMinSumInTermsOfLowestScope extends
        RewriteAggregateInTermsOfLowestScope {
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();

        V5AggregateFunction aggregate = (V5AggregateFunction) node;
        IXQEQueryNode oper = aggregate.getChild(0);

        // Type 801009 is the data item reference type; only a plain reference can be redirected in
        // place, while any other operand is moved into a new nested aggregate.
        if (oper.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
            // case1: aggregate is directly applied to a data item ref
            // i.e. custom fit: SUM(first_quantity) per order_date

            // Step1: remove all properties (distinct, prefilter and rollup)
            aggregate.removeProperty("distinct");
            aggregate.removeProperty("prefilter");
            aggregate.removeProperty("rollupAggregateNode");

            // Step2: remove all children except the operand
            // skip this if aggregate is a child of grouping item
            RQPDataItem dataItem = (RQPDataItem) aggregate
                    .getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

            // Children after the operand are removed from the last one down, so each detach leaves
            // the indices below it unchanged; grouping items keep them.
            if (dataItem == null || !dataItem.isGroupingItem()) {
                int numChild = aggregate.getNumberChildren();
                for (int i = numChild - 1; i > 0; i--) {
                    aggregate.getChild(i).detach();
                }
            }

            // Step3: update nested aggregate
            updateAggrOperand(environment, lowestLevelSQ, aggregate);
        } else {
            // case2: aggregate is applied to an expression
            // i.e.SUM( first_quantity * unit_cost)

            aggregate.exchange(createNestedAggregate(environment, node,
                    lowestLevelSQ, aggregate, environment.getNodeFactory()
                            .deepCopyNode(oper)));
        }
    }

    // EXAMPLE OF TRANSFORMATION:
    // SUM(RefA_first_quantity) ->
    // SUM (
    // RefA_first_quantity ( RefA_first_quantity ) =>
    // RefB_first_quantity ( RefB_first_quantity ) =>
    // RefB_second_quantity ( RefB_second_quantity )
    // )

    private void updateAggrOperand(PlanningEnvironment environment,
            RQPQuery lowestLevelSQ, V5AggregateFunction aggregate) {
        // update the reference to the new data item alias
        String dataItemName = RQPDataItem
                .getRQPDataItemNameForAggregateType(aggregate.getSubType());
        // The aggregate passed in both the node and aggregate positions; the returned reference
        // supplies the query and item names copied onto the operand.
        RQPDataItemRef rqpDataItemRef = getOrCreateAggregateInLowestLevelSQ(
                environment, aggregate, lowestLevelSQ, aggregate, dataItemName);

        RQPDataItemRef operand = (RQPDataItemRef) aggregate.getChild(0);
        operand.setQueryName(rqpDataItemRef.getQueryName());
        operand.setName(rqpDataItemRef.getName());

        // update the forClause
        IXQEQueryNode forClause = aggregate.getForClause();
        if (forClause != null) {
            // Items in the FOR clause that match a lowest-level projection are redirected to it;
            // items with no match keep their current expression.
            for (IXQEQueryNode forClauseItem : forClause.getChildren()) {
                RQPDataItem projItem = lowestLevelSQ
                        .getProjectionWithSameExprAsTheGroupingExpression(forClauseItem);
                if (projItem != null) {
                    RQPDataItemRef dataItemRef = RQPDataItemRef
                            .create(environment, lowestLevelSQ.getName(),
                                    projItem.getName());
                    forClauseItem.exchange(dataItemRef);
                }
            }
        }
    }

    // MAX, MIN and SUM are always rewritten
    // subtype 43 only when it is decomposable
    @Override
    public boolean isApplicableForAggregate(V5AggregateFunction aggregate) {
        // Subtypes 4, 6 and 9 always apply, and 43 applies only when decomposable; every other
        // subtype is left to other rewrites.
        switch (aggregate.getSubType()) {
        case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
        case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
        case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
            return true;

        case V5AggregateFunctionSubtype.SUBTYPE_UDF:
            return aggregate.isDecomposable();
        default:
            return false;
        }
    }
}
