package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RemoveEdge;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XRemoveAxes;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generate the XRemoveAxe node.
 */
public final class GenerateXRemoveAxes extends Transformation
{

    /**
    * Constructs the transformation for generating the XRemoveAxes runtreeNode.
    */
    public GenerateXRemoveAxes()
    {
        mName = "Generate the XRemoveAxe node.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (current node on the descending visit)
     * @param environment environment
     */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        // generates the runtree counterpart
        IXQENodeFactory nFactory = environment.getNodeFactory();
        XRemoveAxes aXRemoveAxes = (XRemoveAxes)nFactory.createXNode(XNodeTypeEnum.XREMOVEAXES);        
        RemoveEdge deco = (RemoveEdge) ASTNode;
        
        // A RemoveEdge names one edge, so the axes array always has exactly one entry.
        int[] edge_ordinals = {deco.getEdgeOrdinalProperty()};
        aXRemoveAxes.setAxesToRemove(edge_ordinals);
        
        // replace the planning RemoveEdge node with the runtree counterpart
        ASTNode.getParent().exchangeChildNode(ASTNode, aXRemoveAxes, true);
    }

    /**
     * Implements the condition for the transformation.
     * @param ASTNode the node on which the transformation is applyied
     * @param environment environment
     * @return true if the transformation is applicable on the node, false otherwise
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        RemoveEdge aNode = (RemoveEdge) ASTNode;
        
        // performs the check on the child
        aNode.validateChildren();

        // The shared first-child rule decides, the same as for the other decoration
        // transformations.
        return Utility.nodeConditionForDecoFirstChild(this, trace, aNode);
    }

}
