/*
 * Removes RQPJoinInfo nodes from the query tree in pass 48 by extracting each node the rule
 * visits, with no condition to meet.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class RemoveRQPJoinInfo extends Transformation
{
    public RemoveRQPJoinInfo()
    {
        mName = "Remove RQPJoinInfo node from query tree.";

        mPassNumbers = new int[]
                        {
                            48
                        };

        mTypes = new int[]
                        {
                            RQPNodeTypeEnum.RQPJOININFO
                        };

        // RemoveV5Objects uses the same mode and already collapses RQPJoinInfo descendants of each
        // RQPQuery, in pass 47.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        //remove RQPJoinInfo node
        node.extract();
    }

    /**
     * Always true, so each RQPJoinInfo node reached is extracted whatever its parent or contents.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // No node condition needs to be defined in this rule
        return true;
    }
}
