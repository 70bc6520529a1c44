/*
 * Moves an aggregate from a summarized query into the default tabular query of that query's parent
 * when the root query does not auto-summarize. passesNodeCondition checks, in order, the base
 * condition, a no-push marker, that the enclosing query is summarized, the root's auto summary
 * setting, ancestors that avoid double counting, that the operand comes from detail, nesting and
 * distinct support. apply then calls the shared push routine with the data item holding the
 * aggregate and redirects every reference to that data item onto the new item in the tabular
 * query.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class PushAggregateToTabularQueryForAutoFalse extends RQPTransformation {

    /**
     * Marker put on aggregates that failed the operand or nesting checks, so later visits reject
     * them at once without repeating the analysis.
     */
    private static final String PROP_CAN_NOT_BE_PUSHED_TO_TABQUERY = "canNotBePushedToTabQuery";

    public PushAggregateToTabularQueryForAutoFalse() {
        mName = "PushAggregateToTabularQueryForAutoFalse";
        mPassNumbers = new int[] { 89 };
        // Triggers on summary, analytic and moving or running functions, visited top down.
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
            V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
            V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN
        };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5AggregateFunction aggregate = (V5AggregateFunction) node;

        // The enclosing data item is passed to the push routine, and its references are redirected
        // afterwards.
        RQPDataItem projection = (RQPDataItem) node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

        RQPQuery queryOfAggregate = RQPQuery.getRQPQuery(aggregate);
        // The target is the default tabular query of the parent of the aggregate's query.
        RQPTabularQuery tabQuery = queryOfAggregate.getParentRQPQuery().getDefaultTabularQuery();

        RQPDataItem newDataItemInTQ = PushMedianOverDetailValueExprToTabularQuery.pushAggregateToTabularQuery(
            environment,
            tabQuery,
            queryOfAggregate,
            projection);

        // replace every reference to the projection with a reference to the new data item in the tabular query
        IXQEQueryNode[] refs = projection.getAllReferencesToMe();
        for (IXQEQueryNode ref : refs) {
            // A fresh reference is created for each occurrence, so no reference node is shared
            // between replaced places.
            RQPDataItemRef refToNewDataItemInTQ = RQPDataItemRef.create(environment, newDataItemInTQ);
            ref.exchange(refToNewDataItemInTQ);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }
        if (null != node.getPropertyValue(PROP_CAN_NOT_BE_PUSHED_TO_TABQUERY)) {
            traceNodeCondition(false, "This node has been examined and can not be pushed to tabular query", trace);
            return false;
        }
        RQPQuery queryOfAggregate = RQPQuery.getRQPQuery(node);
        if (!queryOfAggregate.isSummarizedQuery()) {
            traceNodeCondition(false, "This aggregate is not in a summarized query", trace);
            return false;
        }
        // Only applies when the root query has auto summary false.
        if (queryOfAggregate.getRootRQPQuery().isAutoSummaryTRUE()) {
            traceNodeCondition(false, "The root query does not have autoSummary false", trace);
            return false;
        }
        if (queryOfAggregate.hasAncestorRQPQueryToAvoidDoubleCounting()) {
            return false;
        }

        IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(node);
        // Marking every aggregate under the node, not only the node, lets the nested aggregates
        // fail fast when they are visited.
        if (!CreateSummaryQueryToAvoidDoubleCounting.aggregateOperandIsFromDetail(node)) {
            traceNodeCondition(
                false,
                "The aggregate operand has references to other sub queries than tabular query",
                trace);
            // mark the aggregates so they are not examined again
            for (IXQEQueryNode aggregate : aggregates) {
                aggregate.setPropertyValue(PROP_CAN_NOT_BE_PUSHED_TO_TABQUERY, true);
            }
            return false;
        }
        // A single aggregate skips the nesting check; with more than one, every summary function
        // below must pass canPushNestedAggregates.
        if (aggregates.length > 1 && (!canPushNestedAggregates(node))) {
            traceNodeCondition(
                false,
                "Nested aggregate can not be pushed to tabular query",
                trace);
            for (IXQEQueryNode aggregate : aggregates) {
                aggregate.setPropertyValue(PROP_CAN_NOT_BE_PUSHED_TO_TABQUERY, true);
            }
            return false;
        }
        // Distinct aggregates also need distinct support, as judged by
        // CollapseUngroupedLowestLevelSQ.
        if (((V5AggregateFunction) node).getDistinct()) {
            if (!CollapseUngroupedLowestLevelSQ.isDistinctAggrSupported(node, environment)) {
                return false;
            }
        }
        traceNodeCondition(true, "This aggregate can be pushed to tabular query", trace);
        return true;
    }

    /**
     * Nested aggregates can be pushed only if, for every summary function under the top aggregate, the nearest
     * enclosing aggregate of type 201033 or 201035 is either absent or a distinct aggregate of type 201033 with sub
     * type 14.
     * 
     * @param topAggregate: the top level aggregate
     * @return
     */
    private boolean canPushNestedAggregates(IXQEQueryNode topAggregate) {
        IXQEQueryNode[] sumAggs = ExpressionAnalyzer.getSummaryFunctions(topAggregate);
        int[] types =
            new int[] {
                V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN
            };
        // For example, a summary function inside a distinct rank passes, one whose nearest such
        // ancestor is a moving or running function fails, and one with no such ancestor is
        // ignored.
        for (IXQEQueryNode agg : sumAggs) {
            IXQEQueryNode olapAggAncestor = agg.getAncestorOfTypes(types);
            if (null == olapAggAncestor) {
                continue;
            }
            else if (olapAggAncestor.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN) {
                return false;
            }
            else if (((V5AggregateFunction) olapAggAncestor).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_RANK
                || (!((V5AggregateFunction) olapAggAncestor).getDistinct())) {
                return false;
            }
        }
        return true;
    }
}
