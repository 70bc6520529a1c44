/*
 * Removes a sibling hierarchy decoration node that has fewer than two edge decoration children.
 * passesQueryCondition counts the node's edge decoration children and traces its verdict, and
 * apply detaches the node through the static OLAPHierarchyDecoration.removeDecoration.
 */
package com.norbevia.xqe.transformation.olap.optimization.decorations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to remove an invalid sibling decoration node.
 */
public final class RemoveInvalidSiblingDecoration extends Transformation
{
    public RemoveInvalidSiblingDecoration(QTESharedPassNumbers p_sharedPassNumbers)
    {
        // The pass numbers come from the shared pass-number object given to the superclass.
        super(p_sharedPassNumbers);
        StringBuffer name = new StringBuffer("Remove a OLAPSiblingHierarchyDecoration node when it is not ");
        name.append("grouped and has less than 2 OLAPEdgeDecoration children.");
        mName = name.toString();
        // Both methods cast the node to OLAPSiblingHierarchyDecoration, so each node of this type
        // must be one.
        mTypes = new int[] { LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE };
    }

    @Override
    public void apply(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        OLAPSiblingHierarchyDecoration siblingDeco = (OLAPSiblingHierarchyDecoration) p_transformationContext;
        OLAPHierarchyDecoration.removeDecoration(siblingDeco);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        XQETrace trace = p_planningEnvironment.getTrace();
        OLAPSiblingHierarchyDecoration siblingDeco = (OLAPSiblingHierarchyDecoration) p_transformationContext;
        // Only children in the edge decoration category are counted; children of any other
        // category do not affect the result.
        IXQEQueryNode[] edgeDecos = siblingDeco.getChildrenOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        // With zero or one edge child the check returns true and the node is removed; with two or
        // more it is kept.
        if (edgeDecos.length > 1) {
            traceQueryCondition(false, "The target node has 2 or more OLAPEdgeDecoration children.", trace);
            return false;
        }
        traceQueryCondition(true, "The target node has less than 2 OLAPEdgeDecoration children.", trace);
        return true;
    }
}
