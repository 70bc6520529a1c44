/*
 * Handles filter expression nodes in pass 2 by calling extract on each one, the same treatment
 * RemoveV5Expression gives plain expression nodes in that pass.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Remove V5 Filter Expression node.
 *
 */
public final class RemoveV5FilterExpression extends Transformation
{
    /**
     * Constructor
     */
    public RemoveV5FilterExpression()
    {
        mName        = "Remove V5 Filter Expression node.";
        mPassNumbers = new int[]{2};
        // Only filter expression nodes match, and the pass is fixed at 2 rather than passed to the
        // constructor.
        mTypes       = new int[]{V5NodeTypeEnum.FILTEREXPRESSION};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(
     * 			com.norbevia.xqe.ast.IXQEQueryNode,
     *      	com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // extract is used here rather than the detach that the filter-dropping rules of this
        // package call.
        node.extract();
    }
}
