package com.norbevia.xqe.transformation.v5tocogmdx.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the hierarchy decorations of sibling value sets of an edge group under a sibling decoration.
 */
public final class InsertSiblingDecorationForSiblingValueSetNew extends AbstractV5ToCogMDXTransformation
{
    /**
     * The name of the custom property used to keep track of which OLAP edge groups have already 
     * been processed for sibling decorations.
     */
    private static final String TRANS_SPECIFIC_CUSTOM_PROPERTY = "SiblingDecorationProcessed";
     
    public InsertSiblingDecorationForSiblingValueSetNew() 
    {
        mName = "Insert a sibling decoration for sibling V5 value set";
        mPassNumbers = new int[] { 8 };
        // V5 edge group nodes
        mTypes = new int[] { V5NodeTypeEnum.EDGEGROUP };
    }

    /**
     * Wraps the decorations of two or more sibling value sets in a single sibling decoration
     * inserted above the query.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Prevent the node from being processed again
        node.setPropertyValue(TRANS_SPECIFIC_CUSTOM_PROPERTY, "true");
        
        IXQEQueryNode[] valueSets = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        List<OLAPHierarchyDecoration> collectedDecos = new ArrayList<OLAPHierarchyDecoration>();
          
        for (int idxValueSet = 0; idxValueSet < valueSets.length; idxValueSet++)
        {
            V5ValueSet valueSet = (V5ValueSet) valueSets[idxValueSet];
            OLAPHierarchyDecoration decoNode = valueSet.getOLAPHierarchyDecorationProperty();
            if (decoNode != null)
                collectedDecos.add(decoNode);
        }
        
        // Value sets without a decoration are left out, so fewer than two collected decorations
        // leaves the tree unchanged even when the condition passed.
        if (collectedDecos.size() > 1)
        {
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            OLAPSiblingHierarchyDecoration siblingDeco = 
                (OLAPSiblingHierarchyDecoration) nodeFactory.createNode(
                        LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);

            IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // The sibling decoration goes above the query first; each collected decoration is then
            // removed from its place and moved beneath it, keeping value set order.
            mdxQuery.insertParent(siblingDeco);
            
            for (int idxDeco = 0; idxDeco < collectedDecos.size(); idxDeco++)
            {
                OLAPHierarchyDecoration decoNode = collectedDecos.get(idxDeco);            
                decoNode.extract();
                decoNode.setIsGroupedDecoration(true);
                siblingDeco.addChild(decoNode);
            }
        }
    }
    
    /**
     * Determines if a given edge group may pass it's node condition.
     * 
     * @param node the node which is to be evaluated.
     * @param environment the environment used during evaluation.
     * 
     * @return If the node passes it's condition, then {@code true}, otherwise {@code false}.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // Only continue if the sibling decoration for this node has not been processed yet
        if (node.getPropertyValue(TRANS_SPECIFIC_CUSTOM_PROPERTY) != null)
        {
            traceNodeCondition(false, "The edgegroup already processed.", trace);
            return false;
        }
        
        // Always check if the edge group has more than one child value set
        IXQEQueryNode[] childrenValueSets = 
            node.getChildrenOfType(V5NodeTypeEnum.VALUESET);
        
        // A single value set has no siblings to group.
        if (childrenValueSets.length < 2)
        {
            traceNodeCondition(false, "The edgegroup has no sibling projected expression.", trace);
            return false;
        }
        
        traceNodeCondition(true, "The edgegroup need to process sibling decorations.", trace);
        return true;
    }
}
