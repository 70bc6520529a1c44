package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that is responsible for finding sibling hierarchy decoration nodes that are not needed.
 */
public final class DropSiblingHierarchyDecorationWithNoChildDecorations extends Transformation
{
    /**
     * Initializes the transformation.
     */
    public DropSiblingHierarchyDecorationWithNoChildDecorations()
    {
        this.mName = "Drop sibling hierarchy decoration nodes when there are no child decorations.";
        // Runs in both pass 30 and pass 41, so a sibling decoration is also removed once it
        // becomes empty after later passes.
        this.mPassNumbers = new int[] { 30, 41 }; 
        this.mTypes = new int[] { LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }

    /**
     * Drop the sibling hierarchy decoration node.
     * 
     * @param node
     *            The node that triggers the transformation.
     * @param queryPlan
     *            The QTE worker / query planner
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        // Only this node is extracted; its children stay in the tree.
        node.extract();
    }

    /**
     * Test to see if the transformation passes the node condition.
     * 
     * @param node
     *            the node to test
     * @param queryPlan
     *            the QTE environment
     * @return true if the node has no child decorations
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        XQETrace trace = queryPlan.getTrace();

        /* traverse up the tree to the first node that contains the MDXQuery node */
        IXQEQueryNode decoNode;
        decoNode = node;
        while (decoNode != null && decoNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false).length <= 0)
        {
            decoNode = decoNode.getParent();
        }

        if (decoNode == null)
        {
            traceNodeCondition(false, "Unable to find the MDXQuery node for this decoration.", trace);
            return false;
        }

        // A non-grouped sibling decoration normally has one non-decoration child, while a grouped
        // one has none. For example, a non-grouped node with 2 children still has one child
        // decoration and is kept.
        int expectedNonDecoChildren = 1;

        OLAPSiblingHierarchyDecoration siblingDeco = (OLAPSiblingHierarchyDecoration)node;
        if (siblingDeco.getIsGroupedDecoration())
        {
            expectedNonDecoChildren = 0;
        }

        /* any children beyond the expected non-decoration ones are decorations */
        if (siblingDeco.getNumberChildren() > expectedNonDecoChildren)
        {
            traceNodeCondition(false, "The decoration node has some child decorations.", trace);
            return false;
        }

        /* there were no more decoration children so this is candidate for removal */
        traceNodeCondition(true, "The decoration node has no child decorations.", trace);
        return true;
    }

}
