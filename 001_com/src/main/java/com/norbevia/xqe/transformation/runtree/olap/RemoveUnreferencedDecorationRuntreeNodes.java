/*
 * Removes an OLAP decoration-hierarchy node in pass 0 when no edge mapping lies below it, putting
 * a query node from its subtree in its place. passesNodeCondition requires that no
 * XOLAPEDGEMAPPING descendant exists and that an MDX_QUERY node or an XMDX-category node does.
 * apply relies on that check to pick the replacement without bounds tests.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * 
 * See base class for description of Transformation guidelines.
 * 
 */
public class RemoveUnreferencedDecorationRuntreeNodes extends Transformation
{
    public RemoveUnreferencedDecorationRuntreeNodes()
    {
        mName = "Remove unreferenced decoration nodes from run tree.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        OLAPEdgeDecoration olapEdgeDecoration = (OLAPEdgeDecoration)node;
        IXQEQueryNode queryNode = null;
        // An MDX_QUERY descendant is preferred; the XMDX category is searched only when there is
        // none.
        IXQEQueryNode[] mdxQueryNodes = olapEdgeDecoration.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
        // We find the query node below the decoration node and promote that up one level,
        // replacing the decoration node and detaching it.
        if (mdxQueryNodes.length != 0)
        {
            queryNode = mdxQueryNodes[0];
        }
        else
        {
            List<IXQEQueryNode> mMdxNodes = olapEdgeDecoration.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false);
            // The list cannot be empty here because passesNodeCondition rejects decorations with
            // neither kind of query node; calling apply without that check can throw on get(0).
            queryNode = mMdxNodes.get(0);
        }
        // Only the first node found is promoted; the parent's slot that held the decoration now
        // holds that node.
        olapEdgeDecoration.getParent().exchangeChildNode(olapEdgeDecoration, queryNode);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        OLAPEdgeDecoration olapEdgeDecoration = (OLAPEdgeDecoration)node;
        IXQEQueryNode[] xOLAPEdgeMapNodes = olapEdgeDecoration.getDescendantsOfType(XNodeTypeEnum.XOLAPEDGEMAPPING, false);

        IXQEQueryNode[] mdxQueryNodes = olapEdgeDecoration.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
        List<IXQEQueryNode> mMdxNodes = olapEdgeDecoration.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false);
        // Example: a decoration whose subtree holds one XMDX node and no edge mapping passes; the
        // same subtree with any XOLAPEDGEMAPPING fails regardless of its query nodes.
        boolean canApplyTransformation = (xOLAPEdgeMapNodes.length == 0) && ((mdxQueryNodes.length != 0) || !mMdxNodes.isEmpty());
        if (canApplyTransformation)
        {
            traceNodeCondition(true, "The transformation is applicable.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The transformation is not applicable.", trace);
            return false;
        }
    }
}
