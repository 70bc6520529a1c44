package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPCellMappingDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XCellMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generates the XCellMapping runtree node based on the optimized query.
 */
public final class GenerateXCellMappingNode extends Transformation
{
    /**
     *  Constructor.
     */
    public GenerateXCellMappingNode()
    {
        // The name only feeds condition tracing; the pass number and node type decide when the
        // engine offers this transformation.
        mName = "Generate The XCellMapping node, the runtree node" +
            " executing an OLAPCellMappingDecoration.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.OLAP_DECORATION_CELL_MAPPING};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (OLAPCellMappingDecoration)
     * @param environment The PlanningEnvironment used for the planning process
     */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        
        // generates the runtree counterpart
        IXQENodeFactory nFactory = environment.getNodeFactory();
        XCellMapping aXCellMappingNode ;
                		
        // The factory returns a generic node, so the cast holds only while this id creates an
        // XCellMapping.
        aXCellMappingNode = (XCellMapping) nFactory.createXNode(XNodeTypeEnum.XCELLMAPPING);
        OLAPCellMappingDecoration deco = (OLAPCellMappingDecoration) ASTNode;
        // The mapping spec must be filled before the exchange, because after the swap the
        // decoration is no longer reachable from the tree.
        deco.buildEdgeCellMappingSpec(aXCellMappingNode);
        
        // The decoration is swapped in place for the runtree node, so the parent keeps the same
        // child position.
        ASTNode.getParent().exchangeChildNode(ASTNode, aXCellMappingNode, true);
 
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
        // The condition always passes; validateChildren is the only check that can stop the
        // transformation.
        boolean aSuccess = true;
        XQETrace trace = environment.getTrace();
        
        OLAPCellMappingDecoration aNode =
           (OLAPCellMappingDecoration) ASTNode;
        
        // performs the check on the child
        aNode.validateChildren();

        // can be executed as many times as the OLAPCellMappingDecoration are
        // present in the query 
        
        traceNodeCondition(aSuccess, "The node is OLAPCellMappingDecoration.", trace);
        return aSuccess;
    }
}
