/*
 * Wraps the edge part of an OLAP plan in a compute-cell-ordinal decoration when that edge projects
 * measures. apply and passesNodeCondition both climb from the given edge mapping to the outermost
 * enclosing edge mapping, then past any edge-decoration ancestors, and act at the first other
 * ancestor. The condition rejects the node if a compute cell ordinal decoration already sits
 * there, or if no measures tuple position exists. apply inserts the new decoration at that spot
 * and fills it from the originally matched mapping.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

public class AddComputeCellOrdinalDecorationNew extends Transformation
{

    public AddComputeCellOrdinalDecorationNew()
    {
        super();
        mName = "This transformation inject a OLAP Compute Cell Ordinal in presence of projected measure.";
        // Sets this transformation's filters: pass 36, and edge mapping nodes only.
        mPassNumbers = new int[]{36};
        mTypes = new int[]{XNodeTypeEnum.XOLAPEDGEMAPPING};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // The cast relies on mTypes naming only edge mapping nodes.
        XOLAPEdgeMapping xOLAPEdgeMapping = (XOLAPEdgeMapping)node;
        XOLAPEdgeMapping topXOLAPEdgeMapping = xOLAPEdgeMapping;

                // Move up to top XOLAPedgeMapping in nested edges, 
                // then climb up until you find a non-decoration ancestor
                // and insert the compute cell ordinal decoration node there.
        while (topXOLAPEdgeMapping.getParent().getType() == XNodeTypeEnum.XOLAPEDGEMAPPING)
        {
            // For mapping A nested in B nested in C, the loop ends at C. The original node is kept
            // in xOLAPEdgeMapping because the ordinals below come from it.
            topXOLAPEdgeMapping = (XOLAPEdgeMapping)topXOLAPEdgeMapping.getParent();
        }
                
        IXQEQueryNode topEdgeDecoration = topXOLAPEdgeMapping;
                
        while (topEdgeDecoration.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            // Each parent is assumed non-null; the climb stops at the first ancestor outside the
            // edge decoration category.
            topEdgeDecoration = topEdgeDecoration.getParent();
        }
                
        IXQENodeFactory nodeFactory = env.getNodeFactory();
                
        // Attach new compute cell ordinal decoration node as parent of top edge decoration node.   
        OLAPComputeCellOrdinalDecoration computeCellOrdinaNode = (OLAPComputeCellOrdinalDecoration)
         nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL);
        // The new node becomes the parent of topEdgeDecoration. That is exactly the position
        // passesNodeCondition inspects, so a second match on the same edge is rejected.
        topEdgeDecoration.insertParent(computeCellOrdinaNode);            
               
        // passesNodeCondition guaranteed a non-null root row cycle with a position other than -1.
        computeCellOrdinaNode.setTupleOrdinal(xOLAPEdgeMapping.getRootRowCycle().getMeasuresFinalTuplePosition());         
        computeCellOrdinaNode.setEdgeOrdinal(xOLAPEdgeMapping.getEdgeOrdinal());
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // The result remains false on both rejecting paths.
        boolean result = false;

        XOLAPEdgeMapping xOLAPEdgeMapping = (XOLAPEdgeMapping)node;
        XOLAPEdgeMapping topXOLAPEdgeMapping = xOLAPEdgeMapping;

                // Move up to top XOLAPedgeMapping in nested edges, 
                // then climb up until you find a non-decoration ancestor.
        while (topXOLAPEdgeMapping.getParent().getType() == XNodeTypeEnum.XOLAPEDGEMAPPING)
        {
            topXOLAPEdgeMapping = (XOLAPEdgeMapping)topXOLAPEdgeMapping.getParent(); 
        }

        IXQEQueryNode topEdgeDecoration = topXOLAPEdgeMapping;

        while (topEdgeDecoration.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            topEdgeDecoration = topEdgeDecoration.getParent();
        }

        // Repeats apply's climb, so this finds any decoration apply already inserted.
        if (topEdgeDecoration.getParent().getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
        {
            traceNodeCondition(result, "This transformation was applied already.", trace);
            return result;
        }

        // A position of -1 counts as no projected measures.
        if (xOLAPEdgeMapping.getRootRowCycle() != null && xOLAPEdgeMapping.getRootRowCycle().getMeasuresFinalTuplePosition() != -1 )                                                               
        {
            result = true;
            traceNodeCondition(result, "The edge described by target XOLAPEdgeMapping does project measures.", trace);
            return result;            
        }        

        traceNodeCondition(result, "The edge described by target XOLAPEdgeMapping does not project measure", trace);
        return result;
    }
}
