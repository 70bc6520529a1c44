/*
 * Replaces an OLAPHierarchyDecoration on a non-measure hierarchy that has no embedded decorations
 * with an XOLAPHierarchyDecoration runtree node. apply copies the edge and tuple ordinals onto the
 * new node, has the decoration build its rules into it, and swaps it in for the decoration in the
 * parent. Two other transformations in this package declare the same node type: the measures case
 * goes to GenerateXOLAPHierarchyDecorationNodeForMeasure and the embedded case to
 * GenerateXOLAPSetsDecorationForMultiRuleSet.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPHierarchyDecoration;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXOLAPHierarchyDecorationNode
    extends Transformation
{
    public GenerateXOLAPHierarchyDecorationNode()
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
        final XOLAPHierarchyDecoration xDecoration =
            (XOLAPHierarchyDecoration)factory.createXNode(XNodeTypeEnum.XOLAPHIERARCHYDECORATE);

        final OLAPHierarchyDecoration decoNode = (OLAPHierarchyDecoration)node;
        // The ordinals are copied and the rules built while the decoration is still in the tree,
        // before the swap at the end.
        xDecoration.setEdgeOrdinal(decoNode.getEdgeOrdinalProperty());
        xDecoration.setTuplePosition(decoNode.getTupleOrdinalProperty());

        // build the decoration ruleset, add the rules to the node
        decoNode.buildDecorationRules(xDecoration);

        node.getParent().exchangeChildNode(node, xDecoration, true); 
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
            
        // this transformation does not handle this case.
        if (decoNode.getEmbeddedDecorationsProperty() != null) {
            traceNodeCondition(false, "The target OLAPHierarchyDecoration node has embedded decorations.", trace);
            return false;
        }

        return validateOLAPHierarchyDecoration(this, trace, decoNode);
    }
    
    /**
     * Shared with GenerateXOLAPSetsDecorationForMultiRuleSet. It validates the decoration's
     * children, then returns the grouped-decoration first-child condition from Utility for the
     * transformation passed in, so traces are reported against the caller rather than this class.
     */
    static boolean validateOLAPHierarchyDecoration(final Transformation transf, 
                                                   final XQETrace trace,
                                                   final OLAPHierarchyDecoration decoNode)
    {
        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(transf, trace, decoNode);       
    }
}
