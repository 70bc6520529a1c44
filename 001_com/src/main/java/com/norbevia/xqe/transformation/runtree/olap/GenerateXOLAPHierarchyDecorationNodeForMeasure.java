/*
 * Replaces an OLAPHierarchyDecoration on the measures dimension with an XOLAPSetsDecoration
 * runtree node holding one nesting. The sets node is initialized from the decoration, the
 * decoration builds its measure rules into that nesting, and the sets node then takes the
 * decoration's place in its parent. Unlike the non-measure transformations for the same node type,
 * this one does not check embedded decorations, so a measures decoration qualifies with or without
 * them.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXOLAPHierarchyDecorationNodeForMeasure
    extends Transformation
{
    public GenerateXOLAPHierarchyDecorationNodeForMeasure ()
    {
        mName = "Generate The XOLAPHierarchyDecoration node, the runtree node executing an OLAPHierarchyDecoration."; 
        
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY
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
        final OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;
        xSetsDecoration.inititialize(decoNode);        
         
        // build the decoration ruleset under the nesting node, add the rules to the node
        decoNode.buildOLAPMeasureDecorationRules(nesting);
        
        node.getParent().exchangeChildNode(node, xSetsDecoration, true); 
     }
                      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        
        final OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;

        // this transformation handle measures dimenstion.
        if (!decoNode.getHierarchy().getDimension().isMeasuresDimension()) {
            traceNodeCondition(false, "This transformation handle measure dimension only.", trace);
            return false;
        }
            
        // The children are validated before the grouped-decoration first-child check decides the
        // result.
        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace, decoNode);
    }
}
