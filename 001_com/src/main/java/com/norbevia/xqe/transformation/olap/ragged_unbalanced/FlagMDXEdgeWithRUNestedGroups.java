/*
 * Decides whether an MDX edge projects a ragged or unbalanced non-measures hierarchy that is used
 * by a CogMDX group nested inside another CogMDX group on the same hierarchy, and stores the
 * answer on the edge. The transformation registers for pass 14 and MDX_EDGE nodes.
 * passesNodeCondition admits an edge only while its nesting property is unset, so apply computes
 * the flag once per edge and always leaves it set to true or false.
 */
package com.norbevia.xqe.transformation.olap.ragged_unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class FlagMDXEdgeWithRUNestedGroups extends Transformation
{  
    public FlagMDXEdgeWithRUNestedGroups()
    {        
        mName = "Flags MDXEdge node containing ragged/unbalanced nested MDXGroups nodes.";
        
        // Pass and node type that select where apply runs.
        mPassNumbers = new int[]{14};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_EDGE};           
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {        
        MDXEdge mdxEdge = (MDXEdge) node;

        //get hierarchy information.
        MDXHierInfo hierInfo = mdxEdge.getHierarchyInfo();
        
        // Filled lazily, once, and only when a qualifying hierarchy exists, so edges without
        // ragged/unbalanced hierarchies never walk their descendants.
        IXQEQueryNode[] groups = null;
        
        // iterate through all of the hierarchies that can be seen by downward
        // projections.        
        for (IHierarchy currHierarchy : hierInfo.getProjectedHierarchies())
        {
            // only ragged or unbalanced non-measures hierarchies are checked
            // for nested groups of the same hierarchy.
            if (!currHierarchy.getDimension().isMeasuresDimension() && 
                 (currHierarchy.isRagged() || currHierarchy.isUnbalanced()))
            {
                if (groups == null)
                {
                    groups = mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
                }
                
                for (IXQEQueryNode group : groups)
                {
                    CogMDXGroup currGroup = (CogMDXGroup) group;
                    
                    // Groups not reachable by downward projection from the edge are ignored.
                    if (mdxEdge.isProjectedDescendant(currGroup))
                    {
                        IHierarchy currGroupHier = 
                              currGroup.getHierarchyInfo().getProjectedHierarchy(0);
                        
                        // Only the group's first projected hierarchy is compared; a group with
                        // none is skipped.
                        if (currGroupHier != null &&
                           currGroupHier.equals(currHierarchy))
                        {                                           
                            // The nearest enclosing CogMDX group, which must also project this
                            // group, forms the nesting pair.
                            CogMDXGroup ancestorGroup = 
                                (CogMDXGroup)currGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                            
                            if (ancestorGroup != null &&
                                ancestorGroup.isProjectedDescendant(currGroup))
                            {
                                // compare ancestor and current hierarchy.
                                IHierarchy ancestorGroupHier = 
                                    ancestorGroup.getHierarchyInfo().getProjectedHierarchy(0);
                                // For example, a ragged hierarchy grouped at two nested levels of
                                // the edge matches here.
                                if (ancestorGroupHier.equals(currGroupHier))
                                {
                                    // One nested pair is enough, so the search stops at once.
                                    mdxEdge.setHasRUNesting(true);
                                    return;
                                }
                            }
                        }
                    }
                }
              }
            }
            
            // Reached when no qualifying pair exists, including when no hierarchy qualifies;
            // writing false still marks the edge as evaluated.
            mdxEdge.setHasRUNesting(false);
    }   
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       PlanningEnvironment env)
    {
        XQETrace t = env.getTrace();
        MDXEdge mdxEdge = (MDXEdge) node;
        
        // A stored value of either true or false means apply already ran for this edge.
        if (mdxEdge.getRUNesting() != null)
        {
            traceNodeCondition(
                    false, "PROPERTY_RU_NESTING is already set.", t);
            return false;
        }
        else
        {
            traceNodeCondition(
                    true, "PROPERTY_RU_NESTING needs to be set.", t);
            return true;
        }
    }   
}
