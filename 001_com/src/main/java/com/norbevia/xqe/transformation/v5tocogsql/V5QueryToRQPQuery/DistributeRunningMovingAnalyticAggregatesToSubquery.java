package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This class looks for running, moving and analytic aggregates nested in the scope of another aggregate and
 * distributes them to the analytic subquery or to the default tabular query of the query.
 *
 */
public class DistributeRunningMovingAnalyticAggregatesToSubquery extends RQPTransformation
{
    /**
     * A boolean property to check whether the running/moving/analytic has already been distributed.
     */
    private static final String PROP_BOOLEAN_IS_DISTRIBUTED = "isDistributed";

    /**
     * Constructor
     */
    public DistributeRunningMovingAnalyticAggregatesToSubquery()
    {
        mName = "DistributeRunningMovingAnalyticAggregatesToSubquery";
        // Pass 56 runs bottom-up over nodes of types 201035 and 201033, so inner aggregates are
        // distributed before the aggregates that enclose them.
        mPassNumbers = new int[] { 56 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // setting the running/moving/analytic is distributed flag.
        node.setPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED, true);
        // The target is the parent of the query that contains the node, not the containing query
        // itself.
        RQPQuery parentRQPQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();
        RQPQuery queryToDistributeTo;

        // If any referenced column comes from a summary query, the aggregate goes to the analytic
        // subquery, which is created if needed. Otherwise it goes to the default tabular query.
        if (runningMovingAnalyticOverSummaryQuery(node))
        {
            // add it to the analytic subquery.
            queryToDistributeTo = parentRQPQuery.getOrCreateAnalyticSubquery(env);
        }
        else
        {
            queryToDistributeTo = parentRQPQuery.getDefaultTabularQuery();
        }
        // Now that we know where it needs to be distributed lets distribute it.
        DistributeAggregatesInAppropriateSubQueries.addAggregateToSubqueryAndCreateReferenceToIt(node,
            queryToDistributeTo, (V5AggregateFunction) node, env);

    }

    /**
     * This method overrides the super's node condition so as to provides additional condition.
     *
     * @param node
     * @param env
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // apply the super method nodeCondition as well as additional conditions below.
        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }
        XQETrace xqeTrace = env.getTrace();
        // run this transformation only if the running/moving/analytic function is not distributed
        if (node.getPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED) != null)
        {
            traceNodeCondition(false, "Running/moving/analytic function is already distributed..", xqeTrace);
            return false;
        }
        // only running/moving/analytic aggregates in the scope of another aggregate are distributed.
        if (!ExpressionAnalyzer.hasAggregateAncestor((V5AggregateFunction) node))
        {
            traceNodeCondition(false,
                "Transformation only applied if running/moving/analytic in a nested scope.", xqeTrace);
            return false;
        }

        // Child 0 is the aggregate's operand, and it may be null; a null operand counts as over
        // details.
        if (runningMovingAnalyticOverDetails(node.getChild(0)))
        {

            // Not processed when the node has an ancestor of type 801025.
            if (node.getAncestorOfType(RQPNodeTypeEnum.RQPTABULARQUERY) != null)
            {
                return false;
            }
            traceNodeCondition(true, "Running/moving/analytic function will be distributed to tabular query.", xqeTrace);
            return true;
        }
        traceNodeCondition(false, "Running/moving/analytic operand is a summarized value.", xqeTrace);
        return false;

    }

    /**
     * Return true if the expression is null, if it contains an analytic or running/moving function or if there are no
     * aggregates in it. If not satisfied, this expression will not be processed by this transformation.
     *
     * @param expr
     *
     * @return true if the operand is over details.
     */
    private boolean runningMovingAnalyticOverDetails(IXQEQueryNode expr)
    {
        if (expr == null)
        {
            return true;
        }
        if (ExpressionAnalyzer.exprOrRefExprHasAnalyticOrRunningMovingFunctions(expr))
        {
            return true;
        }
        // An operand containing a plain aggregate is treated as already summarized, so the node is
        // not distributed.
        return !ExpressionAnalyzer.exprOrRefExprHasAggregate(expr);
    }

    /**
     * Return true if the running/moving/analytic function over a summarized query.
     *
     * @param expr
     * @return returns true if this running /moving/analytic function is over summarized query else false
     */
    private boolean runningMovingAnalyticOverSummaryQuery(IXQEQueryNode expr)
    {
        IXQEQueryNode[] dataItemRefs = expr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for (int i = 0; i < dataItemRefs.length; i++)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef) dataItemRefs[i];
            RQPQuery referencedQuery = dataItemRef.getQuery();
            // 801024 is the summary query type. The first reference into such a query decides the
            // result.
            if (referencedQuery.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY)
            {
                return true;

            }
        }
        return false;
    }
}
