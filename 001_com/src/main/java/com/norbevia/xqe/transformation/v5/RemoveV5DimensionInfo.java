/*
 * Removes each dimensionInfo node from the tree and adds a deprecation warning to the planning
 * response messages. The class overrides no node condition, and apply does both steps for
 * whichever node it is given.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Remove the dimensionInfo node from the V5 tree and report it as deprecated.
 *
 */
public class RemoveV5DimensionInfo extends Transformation
{
    public RemoveV5DimensionInfo(int passNumber)
    {
        mName = "Remove dimensionInfo from V5 tree";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { V5NodeTypeEnum.DIMENSIONINFO };
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The node is detached first, and then one warning is queued for each removed node.
        node.detach();
        
        // Severity 1 is the same value the rule that removes unreferenced queries passes with its
        // warning message.
        int aSeverity = 1;
        
        environment.getResponseMessageFolder().appendPlanningResponseMessage(
              new ResponseMessage(
                    aSeverity,
                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                    XQEMessageKeys.WRN_DeprecatedDimensionInfo));

    }
}
