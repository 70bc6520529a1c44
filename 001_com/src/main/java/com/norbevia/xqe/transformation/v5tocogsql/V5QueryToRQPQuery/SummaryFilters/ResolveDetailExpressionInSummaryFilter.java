/*
 * In pass 19, wraps each bound model identifier that lies outside aggregate functions in an
 * automatic aggregate, inside a summary filter that came from a detail filter. passesNodeCondition
 * admits only a filter that has the convertedFromDetail property set, whose root query has
 * autoSummary true, and that is marked for post auto aggregation. It also requires that at least
 * one bound model identifier lies outside both aggregate functions and break clauses. apply then
 * rewrites the identifiers in document order, for example [IA] becomes the automatic aggregate of
 * [IA].
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AggregateExpressionBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class ResolveDetailExpressionInSummaryFilter extends RQPTransformation
{
    public ResolveDetailExpressionInSummaryFilter()
    {
        mName = "ResolveNonAggregatePostAggregationDetailFilter.";
        mPassNumbers = new int[] { 19 };
        mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode oNode, PlanningEnvironment oEnv)
    {
        // Rewrite Summary Filter to cover case of post-autoAggregation
        // for detail expressions.

        // Get all V5BoundModelIdentifier nodes. Then wrap each V5BoundModelIdentifier
        // node that is not already inside an aggregate function in an automatic aggregate:
        //        [IA] => automatic aggregate of [IA]
        List<IXQEQueryNode> rgoAllV5BoundMI = oNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

        // Identifiers already inside an aggregate function are left unchanged.
        for (IXQEQueryNode b : rgoAllV5BoundMI)
        {
            V5BoundModelIdentifier oModelId = (V5BoundModelIdentifier) b;
            // Unlike the node condition, this test does not look at break clauses, so an
            // identifier under a break clause but outside any aggregate is wrapped as well.
            if (!RQPUtilities.isIdentifierInAggregateFunction(oModelId))
            {
                // A new builder is created for each identifier that gets wrapped.
                AggregateExpressionBuilder aggregateExprBuilder = new AggregateExpressionBuilder(oEnv);
                IXQEQueryNode aggregateExpr = aggregateExprBuilder.generateAggregateExpression(
                        "automatic", oModelId);
                oModelId.exchange(aggregateExpr);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment oEnv)
    {
        if (!super.passesNodeCondition(node, oEnv))
            return false;

        XQETrace xqeTrace = oEnv.getTrace();
        // Check to see whether a Summary Filter node was originally a Detail Filter.
        // Such a node has the "convertedFromDetail" property set.
        Boolean filterConvertedFromDetail = (Boolean) node.getPropertyValue("convertedFromDetail");
        // A missing property is read as not converted, which avoids unboxing null.
        if ( filterConvertedFromDetail!=null && filterConvertedFromDetail )
        {
            RQPQuery sfRQPQuery = (RQPQuery) node.getAncestorOfType( RQPNodeTypeEnum.RQPQUERY );
            // The autoSummary setting is read from the root query of the filter's enclosing query,
            // not from the enclosing query itself.
            if ( !sfRQPQuery.getRootRQPQuery().isAutoSummaryTRUE() )
            {
                traceNodeCondition( false, "Summary Filter with autoSummary=false", xqeTrace );
                return false;
            }
            // A converted filter is admitted only when it is marked for post auto aggregation.
            if ( !(( V5SummaryFilter ) node).getPostAutoAggregation() )
            {
                return false;
            }
            // Applies only if a V5BoundModelIdentifier node lies outside aggregate functions and break clauses
            IXQEQueryNode[] rgoDetailExprNodes = RQPUtilities.getDetailExprNodes(node);
            boolean hasDetailModelIdentifier = false;
            // The search stops at the first qualifying identifier, and one such identifier is
            // enough for the filter to qualify.
            for (IXQEQueryNode b : rgoDetailExprNodes)
            {
                if (b.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER &&
                    !RQPUtilities.isIdentifierInAggregateFunction(b) &&
                    !RQPUtilities.isIdentifierUnderBreakClause(b))
                {
                    hasDetailModelIdentifier = true;
                    break;
                }
            }
            return hasDetailModelIdentifier;
        }
        
        // Filters without the convertedFromDetail flag are rejected.
        traceNodeCondition(false, "Not a Summary Filter that get converted from a Detail Filter.", xqeTrace);
        return false;
    }

}
