/*
 * Numbers the CogMDXGroups projected by an MDXEdge during planning pass 34. apply takes the edge's
 * CogMDXGroup descendants in the order getDescendantsOfCategoryOrdered returns. It skips those the
 * edge does not report as projected and gives the rest consecutive positions starting at 0. It
 * then tags the edge with TRANSFORMATION_APPLIED, and passesNodeCondition checks that tag to
 * refuse the edge afterwards, so each edge is numbered once.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation sets the position of each projected CogMDXGroup under a
 * MDXEdge node.
 */
public final class SetCogMDXGroupPositionWhitinMDXEdge extends Transformation
{
    /**
     * This is the property key holding the tag that apply sets on the edge.
     */
    public static final String TRANSFORMATION_APPLIED = "CogMDXGroupPositionWhitinMDXEdgeApplied";

    
    public SetCogMDXGroupPositionWhitinMDXEdge()
    {
        mName = "Collect tagging information for egde.";
        mPassNumbers = new int[] { 34 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_EDGE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment context)
    {
        List<IXQEQueryNode> groupNodes = node.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        // Starting at -1 and incrementing before each assignment gives the first projected group
        // position 0. For example, groups A (projected), B (not projected) and C (projected) get A
        // = 0 and C = 1, and B keeps whatever position it had.
        int order = -1;
        for (IXQEQueryNode groupNode : groupNodes)
        {
            CogMDXGroup group = (CogMDXGroup)groupNode;
            if (!((MDXEdge) node).isProjectedDescendant(group))
            {
                continue;
            }
            order++;
            group.setPositionWhitinMDXEdge(order);
        }
        node.setPropertyValue(SetCogMDXGroupPositionWhitinMDXEdge.TRANSFORMATION_APPLIED, Boolean.TRUE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
    PlanningEnvironment context)
    {        
        final XQETrace trace = context.getTrace();
        // The check compares references against Boolean.TRUE, the same instance that apply stores
        // under this key.
        if (node.getPropertyValue(SetCogMDXGroupPositionWhitinMDXEdge.TRANSFORMATION_APPLIED) != Boolean.TRUE)
        {
            // Having CogMDXGroup descendants does not guarantee that any of them is projected. In
            // that case apply assigns no positions but still tags the edge.
            if (node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false).length == 0)
            {
                traceNodeCondition(false, "The target MDXEdge node does not contain any CogMDXGroup nodes.", trace);
                return false;
            }
            traceNodeCondition(true, "The target MDXEdge node contains at least one CogMDXGroup node.", trace);
            return true;
        }

        traceNodeCondition(false, "The transformation was already applied.", trace);
        return false;
    }

}
