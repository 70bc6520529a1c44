/*
 * Converts an OLAPNestedHierarchyDecoration into an XOLAPSetsDecoration runtree node that carries
 * its hierarchy, non-empty flag, edge and tuple ordinals, and the rules it builds. For a ragged
 * hierarchy, apply also decides whether ancestors must be queried. The answer is true if the
 * decoration's own flag is set or if any edge-category descendant under a child after the first
 * reports it. The nested children are then detached, keeping only the first, and the sets node
 * replaces the decoration in its parent. The ancestor flag is set on the sets node last.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPNestedHierarchyDecoration;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public final class GenerateXOLAPNestedHierarchyDecorationNode
    extends Transformation
{
    public GenerateXOLAPNestedHierarchyDecorationNode()
    {
        mName = "Generate The XOLAPNestedHierarchyDecoration node, the runtree node executing an OLAPNestedHierarchyDecoration."; 
        
        mPassNumbers = new int[] { 
            7
        };
            
        mTypes = new int[] { 
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE 
        };
    }

    @Override
    public void apply (IXQEQueryNode node, 
                        PlanningEnvironment environment)
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final XOLAPSetsDecoration xSetsDecoration =
            (XOLAPSetsDecoration)factory.createXNode(XNodeTypeEnum.XOLAPSETSDECORATION);
         
        final OLAPNestedHierarchyDecoration decoNode = (OLAPNestedHierarchyDecoration)node;
        final IHierarchy h = decoNode.getHierarchy();
        xSetsDecoration.setHierarchy(h);
        xSetsDecoration.setNonEmpty(decoNode.getNonEmptyProperty());
        xSetsDecoration.setEdgeOrdinal(decoNode.getEdgeOrdinalProperty());
        xSetsDecoration.setTuplePosition(decoNode.getTupleOrdinalProperty());
       
        // Walk tree to see if there is a need to fetch ancestors
        boolean ancestorQuery = decoNode.getAncestorQueryRequiredForRaggedMembers();
       
        // Non-ragged hierarchies skip the scan entirely, and the check at the end ignores the flag
        // for them as well.
        if (h.isRagged() && !ancestorQuery) {
           
           // Child 0 is skipped; it is the only child detachChildrenExceptFirst leaves below. Both
           // loops stop as soon as one edge decoration reports true. For example, if the second
           // matching descendant of child 2 answers true, no later descendant or child is read.
           for (int c=1; (c < decoNode.getNumberChildren() && !ancestorQuery); c++) {
               
               IXQEQueryNode child = decoNode.getChild(c);
               
               List<IXQEQueryNode> conditionalSetDeco = 
                   child.getDescendantsOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE, true);
               
               for (Iterator<IXQEQueryNode> it = conditionalSetDeco.iterator(); (!ancestorQuery && it.hasNext());){
                   
                   // Each matching descendant is read as an OLAPEdgeDecoration, and its flag
                   // becomes the result, so the first true ends the search.
                   OLAPEdgeDecoration deco = (OLAPEdgeDecoration) it.next();
                   ancestorQuery = deco.getAncestorQueryRequiredForRaggedMembers();
                   
               }
           }
            
        }        
       
        // Rules are built while every child is still attached, because the next step drops all the
        // nested children except the first.
        decoNode.buildDecorationRules(xSetsDecoration);
       
        // get rid of the nested child qnodes that are part of the nested hierarchy rules.
        node.detachChildrenExceptFirst();

        node.getParent().exchangeChildNode(node, xSetsDecoration, true);
         
        // If there is a need for getting ancestors, set the flag now.
        if (h.isRagged() && ancestorQuery) {
            xSetsDecoration.setAncestorsQueryRequired(true);
        }
     } 
                      
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();
        OLAPNestedHierarchyDecoration decoNode = (OLAPNestedHierarchyDecoration)node;

        decoNode.validateChildren();
        return Utility.nodeConditionForGroupedDecoFirstChild(this, trace, decoNode);       
    } 
}
