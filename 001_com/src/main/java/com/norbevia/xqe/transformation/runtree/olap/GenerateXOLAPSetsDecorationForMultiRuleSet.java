/*
 * Handles an OLAPHierarchyDecoration on a non-measure hierarchy that has embedded decorations,
 * producing an XOLAPSetsDecoration runtree node with a single nesting. The sets node is
 * initialized from the decoration. A nesting is then added, and the decoration builds its set
 * rules into it before the sets node replaces the decoration in the parent. This class is the
 * counterpart of GenerateXOLAPHierarchyDecorationNode: that condition requires the
 * embedded-decorations property to be null, this one requires it non-null, and both share the same
 * validation.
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

public final class GenerateXOLAPSetsDecorationForMultiRuleSet
    extends Transformation
{
    public GenerateXOLAPSetsDecorationForMultiRuleSet()
    {
        mName = "Generate the XOLAPSetsDecoration node, for OLAPHierarchyDecoration nodes with embedded decorations."; 
        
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
		final OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;
		// Initialization from the decoration comes before the nesting is added. All the rules
		// built next go into this one nesting.
		xSetsDecoration.inititialize(decoNode);		
        Nesting nest = xSetsDecoration.addNesting();
         
        // build the decoration ruleset, add the rules to the node
        decoNode.buildOLAPSetDecorationRules(nest);
        node.getParent().exchangeChildNode(node, xSetsDecoration, true); 
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
		final OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;

        // this transformation handle non-measures dimenstion.
        if (decoNode.getHierarchy().getDimension().isMeasuresDimension()) {
            traceNodeCondition(false, "This transformation handles non-measure dimensions only.", trace);
        	return false;
        }

        // this transformation addresses OLAPHierarchyDecoration nodes that have some embedded decorations.
        if (decoNode.getEmbeddedDecorationsProperty() == null) {
            traceNodeCondition(false, "The target OLAPHierarchyDecoration node has no embedded decoration.", trace);
        	return false;
        }

        // Child validation and the final grouped-decoration check are shared with
        // GenerateXOLAPHierarchyDecorationNode, with this transformation passed along for tracing.
        return GenerateXOLAPHierarchyDecorationNode.validateOLAPHierarchyDecoration(this, trace, decoNode);
    }
}
