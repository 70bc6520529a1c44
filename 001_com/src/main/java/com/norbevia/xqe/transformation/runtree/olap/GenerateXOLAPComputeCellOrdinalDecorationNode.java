package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPComputeCellOrdinalDecoration;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generates the XOLAPComputeCellOrdinalDecoration runtree node from
 * an input OLAPComputeCellOrdinalDecoration planning node.
 */
public final class GenerateXOLAPComputeCellOrdinalDecorationNode extends Transformation
{
    /**
     *  Constructor.
     */
    public GenerateXOLAPComputeCellOrdinalDecorationNode()
    {
        mName = "Generate The XOLAPComputeCellOrdinalDecoration node, the runtree" +
            " node executing an OLAPComputeCellOrdinalDecoration.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (OLAPComputeCellOrdinalDecoration)
     * @param environment The PlanningEnvironment used for the planning process
     */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        // generates the runtree counterpart
        IXQENodeFactory nFactory = environment.getNodeFactory();
        
        XOLAPComputeCellOrdinalDecoration aXComputeCellOrdinalNode;
        aXComputeCellOrdinalNode = 
        	(XOLAPComputeCellOrdinalDecoration)nFactory.createXNode(
            XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION);
        
        OLAPComputeCellOrdinalDecoration olapComputeCellOrdinalDecoration =
        	(OLAPComputeCellOrdinalDecoration)ASTNode;
        
        // Updates the new runtree node with the edge ordinal and tuple position
        // which are needed to generate result structure.
        aXComputeCellOrdinalNode.setEdgeOrdinal(olapComputeCellOrdinalDecoration.getEdgeOrdinalProperty());
        // The edge ordinal and tuple position are copied before the swap, while the planning node
        // can still be read.
        aXComputeCellOrdinalNode.setTuplePosition(olapComputeCellOrdinalDecoration.getTupleOrdinalProperty());
        ASTNode.getParent().exchangeChildNode(ASTNode, aXComputeCellOrdinalNode, true);
    }

    /**
     * Implements the condition for the transformation.
     * @param ASTNode the node on which the transformation is applyied
     * @param environment The PlanningEnvironment used for the planning process
     * @return true if the transformation is applicable on the node, false otherwise
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        OLAPComputeCellOrdinalDecoration aNode =
           (OLAPComputeCellOrdinalDecoration) ASTNode;
        
        // performs the check on the child
        aNode.validateChildren();

		// Applicability rests on the shared first-child rule for decorations once validateChildren
		// has run.
		return Utility.nodeConditionForDecoFirstChild(this, trace, aNode);
    }
}
