/*
 * Converts an OLAPSiblingHierarchyDecoration on the measures dimension into an XOLAPSetsDecoration
 * runtree node with one nesting that holds the measure rules the decoration builds. After the
 * rules are built, apply detaches every child but the first, then swaps the sets node into the
 * parent. passesNodeCondition checks for the measures dimension and leaves child validation and
 * the final answer to GenerateXOLAPSiblingHierarchyDecorationNode.validateSiblingDecoChildren.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXOLAPSiblingDecorationForMeasureNode
    extends Transformation
{
    public GenerateXOLAPSiblingDecorationForMeasureNode ()
    {
        mName = "Generate The XOLAPSetsDecoration node, the runtree node executing an OLAPSiblingHierarchyDecoration for the measures."; 
        
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
        	LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE
        };
    }

    @Override
    public void apply (IXQEQueryNode node, 
               PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final XOLAPSetsDecoration xSetsDecoration =
			(XOLAPSetsDecoration)factory.createXNode(XNodeTypeEnum.XOLAPSETSDECORATION);

        // create a single nesting
         final Nesting nesting = xSetsDecoration.addNesting();
         
		final OLAPSiblingHierarchyDecoration decoNode =
			(OLAPSiblingHierarchyDecoration)node;
		// The nesting is added before the sets node is initialized from the decoration, as in the
		// other measure transformations in this package.
		xSetsDecoration.inititialize(decoNode);		
         
         // build the decoration ruleset under the nesting node, add the rules to the node
         decoNode.buildOLAPMeasureDecorationRules(nesting);
         
         // get rid of the nested child qnodes that are part of the nested hierarchy rules.
         node.detachChildrenExceptFirst();

         // Because the other children were dropped first, only the first child is still under the
         // decoration when it is exchanged for the sets node.
         node.getParent().exchangeChildNode(node, xSetsDecoration, true); 
     }
                      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
		final OLAPSiblingHierarchyDecoration decoNode =
			(OLAPSiblingHierarchyDecoration)node;

        // this transformation handle measures dimenstion.
        if (!decoNode.getHierarchy().getDimension().isMeasuresDimension()) {
            traceNodeCondition(false, "This transformation handle measure dimension only.", trace);
            return false;
        }
        
        // Child validation and the final decision are shared with
        // GenerateXOLAPSiblingHierarchyDecorationNode, with this transformation passed in for
        // tracing.
        return GenerateXOLAPSiblingHierarchyDecorationNode.validateSiblingDecoChildren(this, trace, decoNode);
    }
}
