package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that is responsible for dropping hierarchy decoration nodes that are not
 * referenced by any MDX node of the query.
 */
public final class DropHierarchyDecorationWhenNotReferenced extends Transformation
{
    /**
     * Initializes the transformation.
     */
    public DropHierarchyDecorationWhenNotReferenced()
    {
        this.mName = "Drop hierarchy decoration nodes when not referenced."; //$NON-NLS-1$
        this.mPassNumbers = new int[] { 30 };
        // Runs in pass 30 on hierarchy decoration nodes.
        this.mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY };
    }

    /**
     * Drop the unreferenced hierarchy decoration node.
     * 
     * @param node
     *            The node that triggers the transformation.
     * @param queryPlan
     *            The QTE worker / query planner
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;

        /* remove the decoration and anything underneath it */
        OLAPHierarchyDecoration.removeDecoration(decoNode);
    }

    /**
     * Test to see if the transformation passes the node condition.
     * 
     * @param node
     *            the node to test
     * @param queryPlan
     *            the QTE environment
     * @return true if the node is not referenced
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        XQETrace trace = queryPlan.getTrace();

        /* traverse up the tree to the first node that contains the MDXQuery node */
        IXQEQueryNode decoNode;
        OLAPHierarchyDecoration refDeco;

        decoNode = node;
        // Climbs to the nearest ancestor-or-self that contains an MDXQuery, because decorations
        // sit above the query rather than inside it.
        while (decoNode != null && decoNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false).length <= 0)
        {
            decoNode = decoNode.getParent();
        }

        if (decoNode == null)
        {
            traceNodeCondition(false, "Unable to find the MDXQuery node for this decoration.", trace); //$NON-NLS-1$
            return false;
        }

        // Only these MDX node types are scanned for a reference; a decoration referenced only from
        // other node types is still treated as unreferenced.
        IXQEQueryNode[] nodes = decoNode.getDescendantsOfTypes(new int[] {
                OLAPNodeTypeEnum.COGMDX_GROUP,
                OLAPNodeTypeEnum.COGMDX_NEST,
                OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
                OLAPNodeTypeEnum.MDX_BASE_MEMBER,
                OLAPNodeTypeEnum.MDX_DEFAULTMEMBER }, false);

        /* now check each node to see if they reference the decoration */
        for (int i = 0; i < nodes.length; i++)
        {
            refDeco = ((AbstractMDXNode)nodes[i]).getOLAPHierarchyDecorationProperty();
            // References are compared by identity, so an equal but distinct decoration does not
            // keep this one alive.
            if (refDeco == node)
            {
                traceNodeCondition(false, "The decoration node is referenced from another node.", trace); //$NON-NLS-1$
                return false;
            }
        }

        /* didn't find a reference, so this is candidate for removal */
        traceNodeCondition(true, "The decoration node is not referenced from any nodes.", trace); //$NON-NLS-1$
        return true;
    }

}
