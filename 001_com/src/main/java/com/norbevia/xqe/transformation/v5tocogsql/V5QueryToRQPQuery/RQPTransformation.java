/*
 * Base class for RQP transformations, whose default node condition accepts a node only when it is
 * itself an RQPQuery or lies within RQPQuery or MDX query scope, and traces which outcome
 * occurred. A subclass that calls super.passesNodeCondition reaches this check, as
 * PutForClauseItemsInMinOrGroupByForAnalyticFunctions does.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public abstract class RQPTransformation extends Transformation
{
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
    {
        return superPassesNodeCondition(aNode, aEnvironment);
    }

    /**
     * Kept separate from passesNodeCondition so that subclasses can reach the scope check directly
     * while overriding passesNodeCondition.
     */
    protected boolean superPassesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
    {
        XQETrace xqeTrace = aEnvironment.getTrace();

        // Make sure we're under a query
        if (aNode.getType() != RQPNodeTypeEnum.RQPQUERY
            && !aNode.isWithinScope(RQPNodeTypeEnum.RQPQUERY,
                                    OLAPNodeTypeEnum.MDX_QUERY))
        {
            traceNodeCondition(false, "The node is not a child of RQPQuery.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "The node is a child of RQPQuery.", xqeTrace);
        return true;
    }
}
