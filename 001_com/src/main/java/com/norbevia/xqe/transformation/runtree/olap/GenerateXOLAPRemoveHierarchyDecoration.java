/*
 * Replaces an OLAPRemoveHierarchyDecoration with an XOLAPRemoveHierarchyDecoration runtree node
 * carrying the same edge and tuple ordinals. Removing a hierarchy from an edge shifts the later
 * tuple positions on it. So apply first climbs the enclosing decorations and decrements the tuple
 * ordinal of each one on the same edge that sits after the removed position. Only then does it
 * give the new node the decoration's own ordinals and swap it in for the decoration.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.AbstractOLAPDecoration;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPRemoveHierarchyDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPRemoveHierarchyDecoration;
import com.norbevia.xqe.trace.XQETrace;

public final class GenerateXOLAPRemoveHierarchyDecoration
    extends Transformation
{
    public GenerateXOLAPRemoveHierarchyDecoration()
    {
        mName = "Generate The X node removing a hierarchy from a edge in the result."; 
        
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
            LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT
        };
    }

    @Override
    public void apply (IXQEQueryNode node, 
                        PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final XOLAPRemoveHierarchyDecoration xDecoration =
            (XOLAPRemoveHierarchyDecoration)factory.createXNode(XNodeTypeEnum.XOLAPREMOVEHIERARCHYDECORATION);

        final OLAPRemoveHierarchyDecoration decoNode = (OLAPRemoveHierarchyDecoration)node;

        final IXQEQueryNode parent = decoNode.getParent();
        // This must run while the decoration still has its parent, since the walk starts there and
        // the swap below replaces the decoration in that parent.
        adjustTupleOrdinals(decoNode, parent);

        xDecoration.setEdgeOrdinal(decoNode.getEdgeOrdinalProperty());
        xDecoration.setTuplePosition(decoNode.getTupleOrdinalProperty());

        node.getParent().exchangeChildNode(node, xDecoration, true); 
     }
    
    /**
     * Climbs from the parent while each ancestor is of category 601007. At each level it adjusts
     * the ancestor and that ancestor's direct children of the same category, except the child the
     * climb came from, which was already adjusted a level down. At the first level prevParent is
     * null, so decoNode itself is checked, but its tuple ordinal is not greater than its own and
     * stays. Deeper descendants of those children are not visited.
     */
    void adjustTupleOrdinals(final OLAPRemoveHierarchyDecoration decoNode, final IXQEQueryNode parent)
    {
        IXQEQueryNode prevParent = null;
        
        IXQEQueryNode p = parent;
        while (p.isOfCategory(601007)) {
        
            AbstractOLAPDecoration parentDeco = (AbstractOLAPDecoration)p;
            
            adjustTupleOrdinal(decoNode, parentDeco);

            for (IXQEQueryNode childNode: p.getChildren()){
                 if ((childNode != prevParent) && 
                     (childNode.isOfCategory(601007))) 
                 {            
                     adjustTupleOrdinal(decoNode, (AbstractOLAPDecoration)childNode);
                 }
            }
            
            prevParent=p;
            p = p.getParent();
        }
    }
    
    /**
     * Example: removing tuple 2 on edge 1 turns a decoration at edge 1, tuple 4 into tuple 3.
     * Tuples 1 and 2 on edge 1, and any tuple on another edge, are left as they are.
     */
    void adjustTupleOrdinal(final OLAPRemoveHierarchyDecoration decoNode, final AbstractOLAPDecoration parentDeco)
    {
        if ((parentDeco.getEdgeOrdinalProperty() == decoNode.getEdgeOrdinalProperty()) 
            && (parentDeco.getTupleOrdinalProperty() > decoNode.getTupleOrdinalProperty()))
        {
            parentDeco.setTupleOrdinal(parentDeco.getTupleOrdinalProperty() - 1);
        }
    }
                      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        final OLAPRemoveHierarchyDecoration decoNode = (OLAPRemoveHierarchyDecoration)node;

        // The children are validated before the grouped-decoration first-child check decides the
        // result. No dimension or edge test is made.
        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace, decoNode);       
    }    
}
