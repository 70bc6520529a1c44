package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.nestedlevelcalculation.Util;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Miscellaneous static utility methods for Xelerator transformations.
 */
public final class MiscellaneousUtilities
{
    private static final String STRING_TRUE = "true";
    private static final String STRING_FALSE = "false";

    /**
     * Determines if an MDX member node is the single projected member of a set node.
     * @param aMember The target member node.
     * @param ancestorSet The ancestor set node.
     * @return true if the target member node is the single projected member of the set. Otherwise, false.
     */
    public static boolean isSingleProjMemberForSet(AbstractMDXMember aMember, AbstractMDXSet ancestorSet)
    {
        // The flag starts true and each failed rule clears it, so a member that is a projected
        // descendant of any other set type passes unless one of the later rules applies.
        boolean result = true;

        // The member must be a projected descendant of the set.
        if (!ancestorSet.isProjectedDescendant(aMember))
        {
            result = false;
        } 

        // For this set type the member must also be projected by the second operand.
        if (ancestorSet.getType() == OLAPNodeTypeEnum.MDX_GENERATE 
                && !( (AbstractMDXSet) ancestorSet.getChild(1)).isProjectedDescendant(aMember))
        {
            result = false;
        }
        
        // A set with more than one operand does not project a single member.
        if (ancestorSet.getType() == OLAPNodeTypeEnum.MDX_SET
            && ancestorSet.getNumberChildren() > 1)
        {
            result = false;
        }
        
        return result;
    }
    

    /**
     * Gets the outer-most set, up to a boundary set, for which a target member is the single projected member.
     * <p>
     * The search starts at the nearest set ancestor of the member and walks up towards the boundary set. It stops
     * early at a set whose parent is a CrossJoin or a group with more than one child.
     * @param boundarySet An ancestor set.
     * @param aMember The target member.
     * @return <code>null</code> if the target member is not the single projected member of a set on the path;
     * otherwise the outer-most set found on the path.
     */
    public static AbstractMDXSet getOuterSetProjSingleMemberWithinBoundary(AbstractMDXSet boundarySet,
                                                                           AbstractMDXMember aMember)
    {
        // The walk starts at the nearest ancestor of category 1021 and climbs only through parents
        // that are themselves sets; a non-set parent below the boundary would fail the cast on the
        // next step.
        AbstractMDXSet ancestorSet =
            (AbstractMDXSet) aMember.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);

        // Comparison is by identity, so the boundary must be an ancestor of the member or the loop
        // climbs past it.
        while (ancestorSet != boundarySet)
        {

            // If the ancestor set is not the singleton member definition, return null.
            if (!isSingleProjMemberForSet(aMember, ancestorSet) && !Util.isInASetOFCalculations(aMember))
            {
                ancestorSet = null;
                break;
            }
            // Stop at an operand of a CrossJoin or of a group with more than one child.
            if (ancestorSet.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN
                    || (ancestorSet.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                    && ancestorSet.getParent().getNumberChildren() > 1))
            {
                break;
            }
            ancestorSet = (AbstractMDXSet) ancestorSet.getParent();
        }

        // The boundary set itself must also project the single member.
        if (ancestorSet == boundarySet && !isSingleProjMemberForSet(aMember, ancestorSet) 
                && !Util.isInASetOFCalculations(aMember))
        {
            ancestorSet = null;
        }
        return ancestorSet;
    }
    
    
    /**
     * Get the single projected member of the given node types within a set node.
     * @param targetSet Set to determine whether members with the target node types are projected.
     * @param nodeTypes The node types of interest.
     * @return the single projected member of the given set node, or null if there is none.
     */
    public static AbstractMDXMember doesTargetSetProjASingleMemberOfTypes(
            AbstractMDXSet targetSet, 
            int[] nodeTypes)
    {
        // Only the two group/nest node types are accepted; any other target is reported as an
        // internal error.
        int[] types = new int[] {OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.COGMDX_GROUP};
        if (!targetSet.isOfTypes(types))
        {
            targetSet.throwInternalError("!targetSet.isOfTypes(types)");
        }
        AbstractMDXSet firstChild = (AbstractMDXSet)targetSet.getChild(0);
        List<IXQEQueryNode> abstractMDXMembers = new ArrayList<IXQEQueryNode>();
        IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant(firstChild);
        isProjCalcRef.setNodeTypes(nodeTypes);
        // Collects projected descendants of the first child that match the given node types; the
        // last argument is passed as false.
        firstChild.getDescendantsForCondition(abstractMDXMembers, isProjCalcRef, false);
        
        AbstractMDXMember abstractMDXMember = null;
        // Zero or several matches both give null, so a result means exactly one member was found.
        if (abstractMDXMembers.size() == 1)
        {
            abstractMDXMember = (AbstractMDXMember)abstractMDXMembers.get(0);
            AbstractMDXSet ancestorSet = getOuterSetProjSingleMemberWithinBoundary(firstChild, abstractMDXMember);
            // The member only counts when the outer-most qualifying set reaches the first child
            // itself; stopping lower, or getting null, rejects it.
            if (ancestorSet != firstChild)
            {
                abstractMDXMember = null;
            }
        }
        
        return abstractMDXMember;
    }

	   /*
     * Returns -1 if node1 is before node2, 0 if node1 is node2, or 1 if node1 is after node2.
     * If node1 or node2 are null or are not in this subtree, comparison 0 is returned. 
     */
    public static int getOrderOfNodesInSubtree(IXQEQueryNode root, IXQEQueryNode node1, IXQEQueryNode node2) {
    	// A null node compares as equal rather than failing.
    	if (node1==null || node2==null) return 0;
    	// Ancestors are searched nearest first, so the first one that also contains node2 is the
    	// closest common ancestor, and the order of the two subtrees under it decides the result.
    	IXQEQueryNode[] node1Ancestors = node1.getAncestorsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
    	for (int i=0; i<node1Ancestors.length; i++) {
    		if (node2.isAncestor(node1Ancestors[i])) {	// ok. lets find out which one is first
    			int node1SubtreeIndex = node1Ancestors[i].getSubtreeIndexForDescendant(node1);
    			int node2SubtreeIndex = node1Ancestors[i].getSubtreeIndexForDescendant(node2);
    			
    			// Equal subtree indexes, such as when one node contains the other, give 0.
    			if (node1SubtreeIndex < node2SubtreeIndex) {return -1;}
    			else if (node1SubtreeIndex > node2SubtreeIndex) {return 1;}
    			else {return 0;}    			
    		}
    	}
    	return 0;
    }
    /**
     * Examines a CogMDX Group Nest to see if it has a detail set.
     *   
     * This method determines whether an mdx detail set can be built off the group nest node
     *
     * @param cogMDXGroupNest the group nest node to be examined  
     * @return a boolean value determining whether an mdx detail part of the set can be built off the group nest
     * 
     */
    public static boolean hasDetailSet(AbstractMDXSet cogMDXGroupNest)
    {
        // Any node that is not of type 1027 is treated as having a detail set.
        boolean detail = true;                
        if (cogMDXGroupNest.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {                        
            // An explicit detail property wins; only when it is neither "false" nor "true" is the
            // answer worked out from the projected levels.
            if (STRING_FALSE.equals(((CogMDXGroup)cogMDXGroupNest).getDetailProperty()))
            {
                detail = false;
            }
            else if (STRING_TRUE.equals(((CogMDXGroup)cogMDXGroupNest).getDetailProperty()))
            {
                //do nothing here
            }
            else
            {

                MDXLevelInfo levelInfo = ((AbstractMDXSet)cogMDXGroupNest.getChild(0)).getLevelInfo();

                List<IHierarchy> projHiers = levelInfo.getHierarchyInfo().getProjectedHierarchies();
                Iterator<IHierarchy> it = projHiers.iterator();
                // There is detail when any projected hierarchy has a projected level, skipping
                // calculations.
                detail = false;
                while (it.hasNext())
                {
                    if (!levelInfo.getProjectedLevelsSkipCalculation(it.next()).isEmpty())
                    {
                        detail = true;
                    }
                }                       

                if (detail == false)
                {
                   //look at the parent to see if there is a detail part in there
                   IXQEQueryNode parentOfGroup = cogMDXGroupNest.getParent();              
                   // Only a group inside a set of type 1039 looks at its siblings; elsewhere, no
                   // projected levels means no detail.
                   if (parentOfGroup.getType() == OLAPNodeTypeEnum.MDX_SET)
                   {
                      Iterator<IXQEQueryNode> childIt =  parentOfGroup.getChildrenIterator();
                      boolean foundDetail = false;
                      while (!foundDetail && childIt.hasNext())
                      {   //look through all the children in the set looking for a detail 
                          IXQEQueryNode child = childIt.next();
                          // The group itself is skipped, so only siblings can supply a detail
                          // part.
                          if (child != cogMDXGroupNest)
                          {
                              if (child.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                              {
                                  if (STRING_FALSE.equals(((CogMDXGroup)child).getDetailProperty()))
                                  {
                                    //do nothing here
                                  }
                                  else if (STRING_TRUE.equals(
                                          ((CogMDXGroup)child).getDetailProperty()))
                                  {
                                      foundDetail = true;
                                  }
                                  else
                                  {
                                      MDXLevelInfo childLevelInfo = 
                                          ((AbstractMDXSet)child.getChild(0)).getLevelInfo();

                                      List<IHierarchy> childProjHiers = childLevelInfo.getHierarchyInfo().getProjectedHierarchies();
                                      Iterator<IHierarchy> childHierIt = childProjHiers.iterator();
                                      // This assignment is overwritten after the loop, since both
                                      // outcomes of foundDetail set detail there.
                                      detail = false;
                                      while (childHierIt.hasNext())
                                      {
                                          if (!childLevelInfo.getProjectedLevelsSkipCalculation(childHierIt.next()).isEmpty())
                                          {
                                              foundDetail = true;
                                              break;
                                          }
                                      }
                                      
                                  }
                              }
                          }
                      }
                      // The group is kept as detail only when no sibling has a detail part; if a
                      // sibling supplies one, this group is reported as non-detail and can be
                      // removed.
                      if (foundDetail == false)
                      {
                          detail = true;
                      }
                   }
                   
                }
            }
        }
        return detail;
    }
   
}
