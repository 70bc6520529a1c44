/*
 * In pass 41, removes a V5_POSITION_ROW node when, viewed as a RenameMember, it has no explicit
 * members to rename. As with the hierarchy calculation decoration, the node condition first
 * requires the calcMUNsApplied property to be Boolean.TRUE, then checks that getExplicitMembers is
 * empty. apply only extracts the node.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RenameMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class RemoveRenameMemberWithNoMembers extends Transformation
{
    public RemoveRenameMemberWithNoMembers()
    {
        super();
        mName = "Remove the RenameMember node when is has no associated MDX CMs.";
        mPassNumbers  = new int[] { 41 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_POSITION_ROW };
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Reached only when no explicit members remain, so the node is dropped from the plan.
        node.extract();
    }

    /**
     * The MUNs must be set in order to determine if there are
     * some calculated members.
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The reference comparison with Boolean.TRUE means a null property, or a property not yet
        // applied, blocks removal.
        if (node.getPropertyValue("calcMUNsApplied") != Boolean.TRUE)
        {
            traceNodeCondition(false, "The MUNs have not been set yet.", trace);
            return false;
        }
        List<AbstractMDXNode> explicitMembers =
            ((RenameMember) node).getExplicitMembers();
        // An empty member list leads to removal. A non-empty list keeps the node.
        if (explicitMembers.isEmpty())
        {
            traceNodeCondition(true, "There a no calculated members to rename.", trace);
            return true;
        }
        traceNodeCondition(false, "There are calculated members to rename.", trace);
        return false;
    }
}
