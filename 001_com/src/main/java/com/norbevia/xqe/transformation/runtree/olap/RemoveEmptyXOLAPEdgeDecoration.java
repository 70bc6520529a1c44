/*
 * Drops empty-row and empty-value-set decorations from the run tree during pass 11.
 * passesNodeCondition treats a decoration as empty when none of its edge-mapping descendants
 * carries the decoration's own edge ordinal, and apply then extracts the decoration node.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Remove XOLAPEdgeDecoration node with no XOLAPEdgeMapping node from run tree. Tested at pass 11.
 * 
 */
public class RemoveEmptyXOLAPEdgeDecoration extends Transformation
{
    public RemoveEmptyXOLAPEdgeDecoration()
    {
        mName = "Remove empty XOLAPEmptyRowDecoration and XOLAPEmptyValueSetDecoration nodes from run tree.";
        mPassNumbers = new int[] { 11 };
        // Both registered types are cast to XOLAPEdgeDecoration at the start of
        // passesNodeCondition, so any type added here must also be one.
        mTypes = new int[] { XNodeTypeEnum.XOLAPEMPTYROWDECORATION, XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        // Remove the decoration node.
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        XOLAPEdgeDecoration edgeDeco = (XOLAPEdgeDecoration)node;
        // Get its edge mapping descendants
        IXQEQueryNode[] xOLAPEdgeMappings = edgeDeco.getDescendantsOfType(XNodeTypeEnum.XOLAPEDGEMAPPING, false);
        // A null or empty descendant array skips the loop and counts as empty, so the decoration
        // is removed.
        if (xOLAPEdgeMappings != null && xOLAPEdgeMappings.length > 0)
        {
            // Check whether any XOLAPEdgeMapping descendant belongs to the decoration's edge.
            for (IXQEQueryNode xOLAPEdgeMapping : xOLAPEdgeMappings)
            {
                // One matching ordinal keeps the node; for a decoration on edge 1 with mappings
                // for edges 0 and 2 the loop finds no match and the node is removed.
                if (((XOLAPEdgeMapping)xOLAPEdgeMapping).getEdgeOrdinal() == edgeDeco.getEdgeOrdinal())
                {
                    traceNodeCondition(false, "Target XOLAPEdgeMapping node is not empty.", trace);
                    return false;
                }
            }
        }
        traceNodeCondition(true, "Target XOLAPEdgeDecoration node is empty.", trace);
        return true;
    }
}
