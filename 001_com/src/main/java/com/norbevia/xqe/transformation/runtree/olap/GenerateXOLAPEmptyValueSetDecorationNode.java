package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyValueSetDecoration;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEmptyValueSetDecoration;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Generates the XOLAPEmptyValueSetDecoration runtree node from an input
 * OLAPEmptyValuesetDecoration planning node.
 */
public final class GenerateXOLAPEmptyValueSetDecorationNode extends Transformation
{
    /**
     *  Constructor.
     */
    public GenerateXOLAPEmptyValueSetDecorationNode()
    {
        mName = "Generate The XOLAPEmptyValueSetDecoration" +
        " node, the runtree node executing an OLAPEmptyValuesetDecoration.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET};
    }

    /**
     * Applies the transformation to the query.
     * @param ASTNode where to apply the transformation (OLAPEmptyValuesetDecoration)
     * @param environment The PlanningEnvironment used for the planning process
     */
    @Override
    public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
    {
        // generates the runtree counterpart 
        IXQENodeFactory nFactory = environment.getNodeFactory();
        XOLAPEmptyValueSetDecoration aXEmptyValueSetNode;
        
        aXEmptyValueSetNode = (XOLAPEmptyValueSetDecoration)
        		nFactory.createXNode(XNodeTypeEnum.XOLAPEMPTYVALUESETDECORATION);
 
        OLAPEmptyValueSetDecoration olapEmptyValueSetDeco =
            (OLAPEmptyValueSetDecoration)ASTNode;
        
        // Every rule is carried over in list order; an empty list leaves the node with no rules.
        List<OLAPEmptyRowDecorationRules> emptyRowDecoArray = 
            olapEmptyValueSetDeco.getEmptyDecoRulesProperty();
        
        for( OLAPEmptyRowDecorationRules emptyRowDeco : emptyRowDecoArray)
        {
        	// copy the decoration rules for the MDXHeaderDataSet calculation
        	aXEmptyValueSetNode.addDecorationRules(emptyRowDeco);
        }
        
        RSAPIEdgeRowset rsapiRowset =
        	    (RSAPIEdgeRowset) olapEmptyValueSetDeco.getRSAPIRowsetProperty();
        
        IHierarchy emptyValueSetDecoHier = olapEmptyValueSetDeco.getHierarchy();
        
        // get all XOLAPEdgeMappingNodes
        IXQEQueryNode[] xEdgeMappingNodes = olapEmptyValueSetDeco.getDescendantsOfType(XNodeTypeEnum.XOLAPEDGEMAPPING,false);
                
        // The same edge and tuple lookup as the empty row decoration keeps both node kinds on one
        // edge and tuple scheme.
        int edgeTupleOrdinals[] = GenerateXOLAPEmptyRowDecorationNode.getTupleEdgeOrdinals(rsapiRowset,emptyValueSetDecoHier,xEdgeMappingNodes);
        aXEmptyValueSetNode.setEdgeOrdinal(edgeTupleOrdinals[0]);
        aXEmptyValueSetNode.setTuplePosition(edgeTupleOrdinals[1]);
        
        // replace the planning OLAPEmptyValueSetDecoration node with the
        // runtree counterpart
        olapEmptyValueSetDeco.getParent().exchangeChildNode(
            olapEmptyValueSetDeco, aXEmptyValueSetNode, true);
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
        
        OLAPEmptyValueSetDecoration aNode =
           (OLAPEmptyValueSetDecoration) ASTNode;
        
        // performs the check on the child
        aNode.validateChildren();
        
        if (Utility.nodeConditionForDecoFirstChild(this, trace, aNode))
        {
        	String aMsg = "The trasformation is applicable.";
            boolean aSuccess = true;
			// After the shared check, the transformation applies only if the first child is a
			// runtree decoration or the parent is a query node of category 601008.
			if (!ASTNode.getChild(0).isQueryNode() && ((XNode)ASTNode.getChild(0)).isDecorationNode())
			{
				traceNodeCondition(aSuccess, aMsg, trace);
				return aSuccess;
			}
			// Both tests can pass; the first one that does returns at once.
			if (ASTNode.getParent().isQueryNode() && ASTNode.getParent().isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
			{
				traceNodeCondition(aSuccess, aMsg, trace);
				return aSuccess;
			}
        }
        // Reached both when the shared first-child check fails and when neither extra test holds.
        String aMsg = "The trasformation is not applicable.";
    	boolean aSuccess = false;
   		traceNodeCondition(aSuccess, aMsg, trace);
		return aSuccess;
    }
}
