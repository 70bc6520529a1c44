/*
 * Rejects a multi-fact query in which an aggregated projection combines items drawn from two or
 * more distinct non-bridge fact streams. passesNodeCondition first filters out REMOVE
 * nested-aggregate handling, prePlan queries, roots that are not multi-fact and roots without
 * autoSummary. It then marks the first offending projection with the AGGREGATE_CANNOT_BE_APPLIED
 * property and returns true. apply scans the projection list for that property and throws an
 * XQERuntimeException naming the item and its aggregate, so passesNodeCondition must have marked
 * the node first or apply finds nothing to report.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPBridgeQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.HashSet;
import java.util.List;

/**
 * Detect cases where the aggregate can not be applied to at least one of the
 * operands of the expression. We should generate an error when the property is
 * found in the RQP tree.
 * 
 */
public class DetectAggregateThatCanNotBeAppliedInMultiFactQuery extends
RQPTransformation
{
    /**
     * Property key that passesNodeCondition writes as true on the offending projection and apply
     * reads back, so both sides must use this same key.
     */
    public final static String AGGREGATE_CANNOT_BE_APPLIED = "AggregateCannotBeApplied"; //$NON-NLS-1$

    public DetectAggregateThatCanNotBeAppliedInMultiFactQuery()
    {
        mName = "DetectAggregateThatCanNotBeAppliedInMultiFactQuery."; //$NON-NLS-1$
        // Registered for pass 31 and for RQPQUERY nodes only.
        mPassNumbers = new int[]
        {31};
        mTypes = new int[]
        {RQPNodeTypeEnum.RQPQUERY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
    {
        RQPQuery rqpQuery = (RQPQuery) node;
        RQPProjectionList projList = rqpQuery.getProjectionList();
        V5Selection v5Selection = rqpQuery.getRefV5Query().getV5Selection();
        for (IXQEQueryNode proj : projList.getChildren())
        {
            RQPDataItem projection = (RQPDataItem) proj;
            Boolean prop = projection
            .getBooleanPropertyValue(AGGREGATE_CANNOT_BE_APPLIED);
            // Any non-null value triggers the error; passesNodeCondition stores true.
            if (prop != null)
            {
                String itemName = projection.getName();
                V5DataItem v5DataItem = v5Selection
                .getDataItemByRefName(itemName);
                // report the original aggregate as well when one was recorded
                if (null == v5DataItem
                .getPropertyValue("originalAggregate")) //$NON-NLS-1$
                {
                    // With no original aggregate recorded, the message takes the aggregate
                    // property and the item name.
                    throw new XQERuntimeException(
                    XQEMessageKeys.PLN_AggregateCannotBeApplied,
                    v5DataItem.getAggregateProperty(), itemName);
                }
                else
                {
                    // The second message form takes the original aggregate, the item name and the
                    // current aggregate property, in that order.
                    throw new XQERuntimeException(
                    XQEMessageKeys.PLN_AggregateCannotBeApplied2,
                    v5DataItem
                    .getPropertyValue("originalAggregate"), //$NON-NLS-1$
                    itemName, v5DataItem.getAggregateProperty());
                }
            }
        }
    }

    /**
     * Counts the distinct fact streams behind the projection's bound model identifiers and answers
     * true when there are two or more. An identifier backed by no stream or by several streams is
     * ignored, as is a stream whose subquery is a bridge query. Example: identifiers supported by
     * [F1], [F2] and [F1, F2] give the set {F1, F2}, so the result is true, while [F1] and [F1]
     * give {F1} and false.
     */
    private boolean projectionExprFromMoreThanOneFactStream(RQPQuery rqpQuery,
    RQPDataItem projection, RQPFactManager factManager)
    {
        IXQEQueryNode[] v5Identifiers = projection.getDescendantsOfType(
        V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        HashSet<String> factStreamNames = new HashSet<String>();
        for (IXQEQueryNode node : v5Identifiers)
        {
            List<String> supportingFactStreams = factManager
            .getSupportingStreams(node, null);
            // Only identifiers tied to exactly one stream can be attributed to a fact; ambiguous
            // or unsupported ones add nothing.
            if (supportingFactStreams.size() > 1
            || supportingFactStreams.size() == 0)
            {
                continue;
            }
            RQPQuery subQuery = rqpQuery.getSubquery(supportingFactStreams
            .get(0));
            // Bridge subqueries, whether flagged or typed as RQPBridgeQuery, do not count as a
            // separate fact stream.
            if (!subQuery.isBridgeQuery()
            && !(subQuery instanceof RQPBridgeQuery))
            {
                factStreamNames.add(supportingFactStreams.get(0));
            }
        }
        return factStreamNames.size() > 1;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
    PlanningEnvironment planEnv)
    {
        XQETrace xqeTrace = planEnv.getTrace();

        Governors governors = node.getGovernors();
        // Under the REMOVE setting the node is rejected at once, before the base checks and
        // without a trace message.
        if (governors.getNestedAggregateHandling().equals(
        Governors.NestedAggregateHandling.REMOVE))
        {
            // not applied when nested aggregates are removed
            return false;
        }

        if (!super.passesNodeCondition(node, planEnv))
            return false;

        if (node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
        {
            traceNodeCondition(
            false,
            "The transformation is not applicable for a DMR prePlan query.", xqeTrace); //$NON-NLS-1$
            return false;
        }

        RQPQuery rqpQuery = (RQPQuery) node;
        RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
        if (!rootQuery.isMultiFactQuery())
        {
            traceNodeCondition(false, "The query is not a multi-fact query", xqeTrace); //$NON-NLS-1$
            return false;
        }
        if (!rootQuery.isAutoSummaryTRUE())
        {
            traceNodeCondition(false, "The request has autoSummary set to false", xqeTrace); //$NON-NLS-1$
            return false;
        }
        RQPProjectionList projList = rqpQuery.getProjectionList();
        V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
        RQPFactManager factManager = rootQuery.getFactManager();
        for (IXQEQueryNode proj : projList.getChildren())
        {
            RQPDataItem projection = (RQPDataItem) proj;

            // Only non-grouping items, or grouping items whose expression or referenced expression
            // holds an aggregate, are candidates.
            if (!projection.isGroupingItem()
            || ExpressionAnalyzer
            .exprOrRefExprHasAggregate(projection.getExpression()))
            {
                String itemName = projection.getName();
                V5DataItem v5DataItem = v5Selection
                .getDataItemByRefName(itemName);
                // The data item must carry a recognised aggregate function other than "none";
                // projections with no matching V5 data item are skipped.
                if (v5DataItem != null
                && V5AggregateEnum.isDefinedAggregateFunction(v5DataItem
                .getAggregateProperty())
                && !v5DataItem.getAggregateProperty().equals(
                "none")) //$NON-NLS-1$
                {
                    if (projectionExprFromMoreThanOneFactStream(rqpQuery,
                    projection, factManager))
                    {
                        // The marker stays on the projection for apply to find, and the loop stops
                        // at the first offender, so later projections are left unmarked.
                        projection.setPropertyValue(
                        AGGREGATE_CANNOT_BE_APPLIED, true);
                        traceNodeCondition(
                        true,
                        "The request has aggregate that can not be applied in the multifact query", xqeTrace); //$NON-NLS-1$
                        return true;
                    }
                }
            }
        }
        traceNodeCondition(
        false,
        "There is no aggregates that can not be applied in the multifact query ", xqeTrace); //$NON-NLS-1$
        return false;

    }
}
