/*
 * Rejects, or only warns about, a value-expression operation in the root query of a multi-fact
 * query when it draws on two or more distinct non-bridge fact streams and not every term is
 * aggregated. passesNodeCondition finds the first such projection, marks it with
 * MULTIFACT_OPERATION_CANNOT_BE_APPLIED and returns true. apply reads the
 * general.allowMultiFactOperationsOnDetailItems[@enabled] setting, which defaults to false. For
 * each marked projection it then either adds a warning message to the execution environment or
 * throws an XQERuntimeException. The message names the bound model identifier when the item's
 * detail expression is one, and the data item's full name otherwise.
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
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Detects operations in a multi-fact query that combine items from more than
 * one fact stream while not every term of the operation is aggregated. Such an
 * operation raises an error, or only a warning when multi-fact operations on
 * detail items are allowed by configuration.
 * 
 */
public class DetectMultiFactOperationsInvolvingDetailItems extends
RQPTransformation
{
    /**
     * Property key set to true by passesNodeCondition and read by apply to find the offending
     * projection.
     */
    public final static String MULTIFACT_OPERATION_CANNOT_BE_APPLIED =
    "MultiFactOperationCannotBeApplied"; //$NON-NLS-1$

    public DetectMultiFactOperationsInvolvingDetailItems()
    {
        mName = "Detect Multifact Operations on Detail Items"; //$NON-NLS-1$
        // Registered for pass 41 and for RQPQUERY nodes only.
        mPassNumbers = new int[]
        {41};
        mTypes = new int[]
        {RQPNodeTypeEnum.RQPQUERY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
    {
        XQEConfiguration config =
            XQEConfigurationManager.getInstance().getConfiguration(
            ServiceEnumeration.XQE);
        // Read on each apply call; when the setting is absent, the default false makes every
        // marked item an error rather than a warning.
        boolean allowMultiFactOperationsOnDetailItems =
            config.getBooleanProperty(
                "general.allowMultiFactOperationsOnDetailItems[@enabled]", //$NON-NLS-1$
                false);

        RQPQuery rqpQuery = (RQPQuery) node;
        RQPProjectionList projList = rqpQuery.getProjectionList();
        V5Selection v5Selection = rqpQuery.getRefV5Query().getV5Selection();
        for (IXQEQueryNode proj : projList.getChildren())
        {
            RQPDataItem projection = (RQPDataItem) proj;
            Boolean prop =
                projection
                    .getBooleanPropertyValue(MULTIFACT_OPERATION_CANNOT_BE_APPLIED);
            // Any non-null value marks the item; passesNodeCondition stores true.
            if (prop != null)
            {
                // get v5 dataItem
                String itemName = projection.getName();
                V5DataItem v5DataItem =
                    v5Selection.getDataItemByRefName(itemName);
                String nag = null;
                // The detail expression decides the message form: a bare bound model identifier is
                // reported by its native name, and any other expression by the data item's full
                // name.
                IXQEQueryNode v5Expression = v5DataItem.getDetailExpression();
                if (v5Expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
                {
                    V5BoundModelIdentifier bmi =
                        (V5BoundModelIdentifier) v5Expression;
                    // When allowed, the localized message is added to the execution environment as
                    // a nag and planning goes on; otherwise an exception with the same message key
                    // is thrown.
                    if ((allowMultiFactOperationsOnDetailItems))
                    {
                        nag =
                            XQEMessages
                                .getMessage(
                                    XQEMessageKeys.PLN_MultiFactOperationInvolvesDetailItems,
                                    XQEMessages.getCurrProductLocale(),
                                    bmi.getNativeName());
                        planEnv.getExecutionEnvironment().addNag(nag);
                    }
                    else
                    {
                        throw new XQERuntimeException(
                            XQEMessageKeys.PLN_MultiFactOperationInvolvesDetailItems,
                            bmi.getNativeName());
                    }

                }
                else
                {
                    // Same choice for the second message form, which takes the data item's full
                    // name.
                    if ((allowMultiFactOperationsOnDetailItems))
                    {
                        // set nag
                        nag =
                            XQEMessages
                                .getMessage(
                                    XQEMessageKeys.PLN_MultiFactOperationInvolvesDetailItems2,
                                    XQEMessages.getCurrProductLocale(),
                                    v5DataItem.getFullName());
                        planEnv.getExecutionEnvironment().addNag(nag);
                    }

                    else
                    {
                        throw new XQERuntimeException(
                            XQEMessageKeys.PLN_MultiFactOperationInvolvesDetailItems2,
                            v5DataItem.getFullName());
                    }
                }
            }
        }
    }

    /**
     * Reports whether expr refers to two or more distinct non-bridge fact streams.
     * ExpressionAnalyzer gathers every model identifier referenced by expr, and each one backed by
     * exactly one stream contributes that stream's name unless its subquery is a bridge query.
     * Example: references supported by [F1], [F2, F3] and [F3] give {F1, F3}, so the result is
     * true; [F1] alone gives false.
     */
    private boolean exprContainsMoreThanOneFactStream(RQPQuery rqpQuery,
        IXQEQueryNode expr, RQPFactManager factManager)
    {
        List<IXQEQueryNode> bmiList = new ArrayList<IXQEQueryNode>();
        ExpressionAnalyzer.getAllReferencedModelID(expr, bmiList);
        HashSet<String> factStreamNames = new HashSet<String>();
        for (IXQEQueryNode node : bmiList)
        {
            List<String> supportingFactStreams =
                factManager.getSupportingStreams(node, null);
            // An identifier with no supporting stream, or with several, cannot be pinned to one
            // fact and is skipped.
            if (supportingFactStreams.size() > 1
                || supportingFactStreams.size() == 0)
            {
                continue;
            }
            RQPQuery subQuery = rqpQuery.getSubquery(supportingFactStreams
                .get(0));
            // Bridge subqueries, by flag or by type, are not counted as fact streams.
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

        if (!super.passesNodeCondition(node, planEnv))
            return false;

        if (node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null)
        {
            traceNodeCondition(
                false,
                "The transformation is not applicable for a DMR prePlan query.", xqeTrace);
            return false;
        }

        RQPQuery rqpQuery = (RQPQuery) node;
        RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
        if (!rootQuery.isMultiFactQuery())
        {
            traceNodeCondition(false, "The query is not a multi-fact query", xqeTrace);
            return false;
        }
        if (!rootQuery.isAutoSummaryTRUE())
        {
            traceNodeCondition(false, "The request has autoSummary set to false", xqeTrace);
            return false;
        }
        // Only the root query is examined; a subquery is rejected here without a trace message.
        if (rootQuery != rqpQuery)
        {
            return false;
        }

        RQPProjectionList projList = rqpQuery.getProjectionList();
        V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
        RQPFactManager factManager = rootQuery.getFactManager();

        for (IXQEQueryNode proj : projList.getChildren())
        {
            RQPDataItem projection = (RQPDataItem) proj;
            // get v5 dataItem
            String itemName = projection.getName();
            V5DataItem v5DataItem = v5Selection.getDataItemByRefName(itemName);
            // Projections without a matching V5 data item are not examined.
            if (v5DataItem != null)
            {
                // search for operations

                IXQEQueryNode[] operationNodes =
                    projection.getDescendantsOfType(
                        V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, true);
                // Every operation node under the projection is tested, and an operation fails only
                // when it spans two or more fact streams and the aggregation check reports a term
                // that is not aggregated. For example, an operation over streams F1 and F2 with
                // one unaggregated term is marked, while the same operation with every term
                // aggregated passes.
                for (IXQEQueryNode operationNode : operationNodes)
                {
                    if ((exprContainsMoreThanOneFactStream(rqpQuery,
                        operationNode, factManager)))
                    {
                        if ((!ExpressionAnalyzer
                            .eachTermInExprIsAggregated(operationNode)))
                        {
                            // Marks the projection for apply and stops at the first offending
                            // operation, so at most one projection is marked per call.
                            projection.setPropertyValue(
                                MULTIFACT_OPERATION_CANNOT_BE_APPLIED, true);
                            traceNodeCondition(
                                true,
                                "The request has an operation that can not be applied in the multifact query", xqeTrace);
                            return true;
                        }
                    }
                }
            }
        }
        traceNodeCondition(
            false,
            "There is no operation that can not be applied in the multifact query ", xqeTrace);
        return false;

    }
}
