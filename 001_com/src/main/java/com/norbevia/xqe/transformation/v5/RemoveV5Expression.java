/*
 * Handles expression nodes in pass 2 by calling extract on each one, the same call the redundant
 * data item rule uses, rather than the detach used by most removal rules in this package.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Remove V5 Expression node
 *
 */
public final class RemoveV5Expression extends Transformation
{
    /**
     * Constructor
     */
    public RemoveV5Expression()
    {
        mName        = "Remove V5 expression node.";
        mPassNumbers = new int[]{2};
        // The pass number is fixed here, unlike in the rules that take it as a constructor
        // argument.
        mTypes       = new int[]{V5NodeTypeEnum.EXPRESSION};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(
     * 		com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        node.extract();
    }
}
