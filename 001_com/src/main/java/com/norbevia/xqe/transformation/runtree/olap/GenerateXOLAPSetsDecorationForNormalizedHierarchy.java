/*
 * Turns an OLAPHierarchyNormalizationDecoration into an XOLAPSetsDecoration runtree node with one
 * nesting, filled with the decoration's own normalizer rules, and puts the sets node in the
 * decoration's place. The node qualifies whenever the grouped-decoration first-child condition
 * holds after its children are validated; no dimension check is made.
 * GenerateXOLAPHierCalcDecorationNodeForMeasure makes the same buildRules call for normalization
 * children of a calculation decoration, where the rules join that decoration's shared nesting
 * instead.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXOLAPSetsDecorationForNormalizedHierarchy
    extends Transformation
{
    public GenerateXOLAPSetsDecorationForNormalizedHierarchy()
    {
        mName = "Generate The XOLAPHierarchyDecoration node, the runtree node executing an OLAPHierarchyDecoration."; 
        
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
            LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE
        };
    }

    @Override
    public void apply (IXQEQueryNode node, 
                        PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final XOLAPSetsDecoration xSetsDecoration =
			(XOLAPSetsDecoration)factory.createXNode(XNodeTypeEnum.XOLAPSETSDECORATION);
		final OLAPHierarchyNormalizationDecoration decoNode = (OLAPHierarchyNormalizationDecoration)node;

		xSetsDecoration.inititialize(decoNode);		
         // Initialization comes first, then the single nesting that buildRules fills is added.
         final Nesting nest = xSetsDecoration.addNesting();
         
         // add whatever rule the normalizer needs to generate
         decoNode.buildRules(nest);
         node.getParent().exchangeChildNode(node, xSetsDecoration, true); 
     }
                      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {        
        final XQETrace trace = environment.getTrace();
        final OLAPHierarchyNormalizationDecoration decoNode = (OLAPHierarchyNormalizationDecoration)node;

        // Unlike the hierarchy transformations, this gate has no hierarchy, dimension or
        // embedded-decoration test.
        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace, decoNode);
    }
}
