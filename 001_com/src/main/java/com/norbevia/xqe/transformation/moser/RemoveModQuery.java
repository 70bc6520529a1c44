package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Remove ModQuery from the query model for SQL generation.
 */
public final class RemoveModQuery extends Transformation
{

    /**
     * Construct a transformation that will operate on a ModQuery.
     * @param passNumber the pass number for this rule
     */
    public RemoveModQuery(final int passNumber)
    {
        mName = "Remove ModQuery";
        mPassNumbers = new int[] { passNumber };
        // node type of ModQuery
        mTypes = new int[] { V5NodeTypeEnum.MODQUERY };
    }

    /**
     * Always passes; traces that the ModQuery needs to be removed.
     * 
     * @param node
     *            Node to validate
     * @param environment
     *            Controlling environment
     * @return Always true
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
            final PlanningEnvironment environment)
    {
        // Tracing happens for every matched node, since the condition never rejects one.
        final XQETrace trace = environment.getTrace();
        traceQueryCondition(true, "need to remove ModQuery.", trace);
        return true;
    }

    @Override
    public void apply(final IXQEQueryNode node,
            final PlanningEnvironment environment)
    {
        // Detaching drops the ModQuery node from the tree so that later SQL generation never
        // encounters it.
        node.detach();
    }

}
