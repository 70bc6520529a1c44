/*
 * Static tests that decide whether a calculated member reference forms a grouped nested level
 * calculation, and which hierarchy it can be moved to. isNestedLevelCalculation classifies a
 * reference by walking up to the group node whose second operand contains it.
 * getHierarchyToMoveTheCalculationTo picks a target hierarchy, using
 * getAncestorSetForMovingTheCalculationToDiffHierarchy to find the group or crossjoin being moved
 * out of and canMoveToOtherGroupNodes to confirm that the other operand offers a no member on that
 * hierarchy. projectesNLC and isNestedExprDependentOnCalc are separate query-level and dependency
 * tests. The class has no state and cannot be instantiated.
 */
package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Util
{
    private Util ()
    {
    }

    // finds the hierarchy of a default no member that the calculation can be moved to
    public static IHierarchy getHierarchyToMoveTheCalculationTo(MDXCalculatedMemberReference calcRef)
    {
        // For a tuple parent, the tuple's own no members decide the result. For a set parent, the
        // calculation must be alone in its set or in a set made only of calculations, and the
        // hierarchy must pass canMoveToOtherGroupNodes. Any other parent yields null.
        IXQEQueryNode parent = calcRef.getParent();

        // two options: see if we have a tuple or a set
        if (parent.isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
        {
            for ( int i = 0 ; i < parent.getNumberChildren(); i++)
            {
                if(parent.getChild(i).isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) &&
                    ((MDXDefaultMember)parent.getChild(i)).getPropertyIsNoMember())
                {
                    // The first no member in tuple order is returned, so for (calc, no member of
                    // A, no member of B) the result is A.
                    return ((MDXDefaultMember)parent.getChild(i)).getHierarchy();
                } 
            }
        }
        else 
        if (parent.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // For example, {calc, someMember} returns null here, while {calc} or {calcA, calcB}
            // continues.
            if (!isInASetOFCalculations(calcRef) && parent.getNumberChildren() > 1)     // allow a case of a single member in a set
            {
                return null;
            }
            
            AbstractMDXSet ancestorSet = getAncestorSetForMovingTheCalculationToDiffHierarchy(calcRef);

            if (ancestorSet == null)
            {
                return null;
            }
            
            // The ancestor is a crossjoin when the outer set found for the calculation is a
            // crossjoin operand. Its referenced hierarchies are tried only when that crossjoin is
            // itself an operand of another crossjoin, whose children canMoveToOtherGroupNodes then
            // inspects.
            if (ancestorSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
            {
                IXQEQueryNode crossJoin = ancestorSet.getParent();
                if (crossJoin.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                    Set<IHierarchy> hierarchies = ((MDXCrossjoin)crossJoin).getReferencedHierarchies();
                    
                    // Candidates are tried in the iteration order of the returned set, and the
                    // first that passes is used.
                    for ( Iterator<IHierarchy> it = hierarchies.iterator(); it.hasNext(); )
                    {
                        IHierarchy hier = it.next();
                        if (canMoveToOtherGroupNodes(crossJoin, hier))
                        {
                            return hier;
                        }
                    }
                }
            }
            else
            {
                // the second operand must not depend on the calculation's hierarchy
                if (ancestorSet.getNumberChildren() == 2 && ((AbstractMDXSet)ancestorSet.getChild(1)).isContextDependent(calcRef.getHierarchy()))
                {
                    return null;
                }
                
                Set<IHierarchy> hierarchies = ancestorSet.getReferencedHierarchies();

                for ( Iterator<IHierarchy> it = hierarchies.iterator(); it.hasNext(); )
                {
                    IHierarchy hier = it.next();
                    // The group node itself is passed, so its child 1, or its only child, is
                    // inspected as the other side.
                    if(canMoveToOtherGroupNodes(ancestorSet, hier))
                    {
                        return hier;
                    }
                }


            }
        }

        return null;  // default value
    }

    
    /**
     * Obtains the projected ancestor set (the group node or an enclosing crossjoin)
     * that the calculation can be moved out of, or null if there is none.
     */
    public static AbstractMDXSet getAncestorSetForMovingTheCalculationToDiffHierarchy(AbstractMDXMember aMember)
    {
        // 1. Get the first ancestor group node
        CogMDXGroup calcAncestorGroup = (CogMDXGroup)aMember.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        
        // A member outside any group has nothing to be moved out of.
        if (calcAncestorGroup == null)
        {
            return calcAncestorGroup;
        }

        // A report summary with a single operand is passed over in favor of the next group above
        // it, which is looked up by type rather than by category.
        if ((calcAncestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) && (calcAncestorGroup.getNumberChildren() == 1))
        {
            calcAncestorGroup = (CogMDXGroup)calcAncestorGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
       
            if (calcAncestorGroup == null)
            {
                return calcAncestorGroup;
            }
        }

        // The group's first operand bounds the outer-set search below and is compared with its
        // result.
        AbstractMDXSet groupFirstChild = (AbstractMDXSet)calcAncestorGroup.getChild(0);

        // check to see that if the group is in a set alias, that the set alias is projected.
        MDXSetAliasDefinition setAliasDefinition = (MDXSetAliasDefinition)calcAncestorGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
        
        // Inside a set alias, projection is checked for the alias definition on its edge, or on
        // the query when there is no edge. In that case the member's own projection through the
        // group is not checked.
        if (setAliasDefinition != null)
        {
            boolean isProj = false;
            MDXEdge edge = (MDXEdge)setAliasDefinition.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            // not projected on EDGE
            if (edge == null)
            {
                MDXQuery query = (MDXQuery)setAliasDefinition.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

                if (query == null)
                {
                    // A set alias definition without an enclosing query is treated as an internal
                    // error.
                    setAliasDefinition.throwInternalError("query == null");
                }
                else
                {
                    isProj = query.isProjectedDescendant(setAliasDefinition); 
                }
            }
            else
            {
                isProj = edge.isProjectedDescendant(setAliasDefinition);
            }

            if (isProj == false)
            {
                return null;
            }
        }
        else if (groupFirstChild.isProjectedDescendant(aMember) == false)
        {
            return null;
        }

      
        // The search is bounded by the group's first operand; a null result means there is no
        // candidate set.
        AbstractMDXSet ancestorSet = MiscellaneousUtilities.getOuterSetProjSingleMemberWithinBoundary(groupFirstChild, aMember);  
        
        if(ancestorSet == null)
        {
            return ancestorSet;
        }
        
        // the simple case: returning an ancestor set case 
        if (ancestorSet == groupFirstChild)
        {   
            // When the found set is the operand itself, the group node is returned rather than its
            // operand, so that callers inspect the group's children.
            return calcAncestorGroup;
        }
        // case of crossjoins: the found ancestor is the set within the crossjoin, so return the crossjoin.
        if (ancestorSet.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            // When the found set is a crossjoin operand, the crossjoin is returned; any other
            // position gives null.
            return (AbstractMDXSet)ancestorSet.getParent();
        }
        
        // other cases are not supported
        return null;
    }

    /**
     * True only for a calculated member reference whose parent is a set of two or more children
     * that are all calculated member references. For example, {calcA, calcB} gives true, while
     * {calcA, member} and the single-child {calcA} give false.
     */
    public static boolean isInASetOFCalculations(AbstractMDXMember aMember)
    {
        IXQEQueryNode parent = aMember.getParent();

        if (parent.getType() != OLAPNodeTypeEnum.MDX_SET || aMember.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            return false;
        }
        
        IXQEQueryNode[] setChildren = parent.getChildren();

        if (parent.getNumberChildren() == 1)
        {
            return false;   // set-explicit has one child scenario 
        }

        for (IXQEQueryNode currChild : setChildren)
        {
            if (currChild.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                return false;
            }
        }

        // passes all the tests
        return true;
    }

    /**
     * Checks that the other operand of aGroup can take the calculation on targetHier. Each member
     * there must be a no member of targetHier, a tuple holding one, or a nested group, head/tail
     * or head-suppression wrapper that passes the same test; set alias definitions are ignored.
     * MoveNestedLevelCalculation.addToOtherGroupNodes applies the matching replacements.
     */
    private static boolean  canMoveToOtherGroupNodes(IXQEQueryNode     aGroup, 
                                                     IHierarchy targetHier)
    {
        IXQEQueryNode otherGroup;

        // A one-child node is accepted only when that child is a set whose single child is a tuple
        // or a member, and that set is then checked as the other side.
        if (aGroup.getNumberChildren() == 1)
        {
            if (aGroup.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_SET) && 

                aGroup.getChild(0).getNumberChildren() == 1 && 

                aGroup.getChild(0).getChild(0).isOfCategories(new int[] {OLAPNodeTypeEnum.MDX_TUPLE, OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER}))
            {
                otherGroup = aGroup.getChild(0);
            }
            else
            {
                return false;
            }
        }
        else
        {
            otherGroup =  aGroup.getChild(1);   // go to the other side of the nested expression
        }

        // A nested group is judged by its own other side.
        if (otherGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {
        
            // call this function to do the other side of the nesting group 
            return canMoveToOtherGroupNodes((CogMDXGroup)otherGroup, targetHier);
        }
        else
        if (otherGroup.getType() == OLAPNodeTypeEnum.MDX_SET
            && otherGroup.getNumberChildren() == 1
            && otherGroup.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER))
        {
            // the single member has to be a no member on the target hierarchy
            if (((MDXDefaultMember)otherGroup.getChild(0)).getHierarchy() == targetHier &&
                ((MDXDefaultMember)otherGroup.getChild(0)).getPropertyIsNoMember())
            {
                return true;
            } 
            return false;
        }
        else
        if (otherGroup.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // Every child must pass, and one failing child rejects the whole set; an empty set
            // falls through to true.
            for (int setIndex = 0; setIndex < otherGroup.getNumberChildren(); setIndex++)
            {
                IXQEQueryNode setChild = otherGroup.getChild(setIndex);
        
                if (setChild.isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) && 
                    ((MDXDefaultMember)setChild).getPropertyIsNoMember() && 
                    ((MDXDefaultMember)setChild).getHierarchy() == targetHier)
                {
                    // a no member on the target hierarchy
                }
                else
                if (setChild.isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
                {
                    // the tuple must contain a no member on the target hierarchy
                    int tupleIndex;

                    // tupleIndex reaching the child count means the tuple holds no no member of
                    // targetHier.
                    for (tupleIndex = 0; tupleIndex < setChild.getNumberChildren(); tupleIndex++)
                    {
                        IXQEQueryNode tupleChild = setChild.getChild(tupleIndex);

                        if (tupleChild.isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) && 
                            ((MDXDefaultMember)tupleChild).getPropertyIsNoMember() && 
                            ((MDXDefaultMember)tupleChild).getHierarchy() == targetHier)
                        {
                            break;
                        }
                    }
                    if (tupleIndex == setChild.getNumberChildren())
                    {
                        return false;
                    }
                }
                else
                if (setChild.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION || setChild.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION)
                {
                    // These wrappers are judged by their first child, which the cast requires to
                    // be a group node.
                    if (!canMoveToOtherGroupNodes((CogMDXGroup)setChild.getChild(0), targetHier))
                    {
                        return false;
                    }
                }
                else
                if (setChild.getType() != OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
                {
                    // Any other child passes only as a group that passes recursively, so a
                    // calculated member, or a default member on another hierarchy, fails here.
                    if (!setChild.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) || !canMoveToOtherGroupNodes((CogMDXGroup)setChild, targetHier))
                    {
                        return false;   // a calculate member expression might be in the set
                    }
                }

            }
            return true;       

        }
        else
        {
            // An operand that is neither a group nor a plain set, such as a crossjoin, is
            // rejected.
            return false;
        }
    }

    // check the query to see any projected NLCs.
    public static boolean projectesNLC(AbstractMDXNode root)
    {
        List<AbstractMDXNode> calcMembers = 
            root.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
                                             false,         
                                             false,                 
                                             true,
                                             true,
                                             false);
        // The references are scanned in list order, and the scan stops at the first one that
        // carries the nested level flag and is projected from root.
        for (int calcIndex = 0; calcIndex < calcMembers.size(); ++calcIndex)
        {
            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)calcMembers.get(calcIndex);
            if(calcRef.getDefinition().isNestedLevelCalc() && root.isProjectedDescendant(calcRef))
            {
                return true;
            }
        }
        
        return false;
    }

    // check whether the second operand of the enclosing group depends on the calculation's hierarchy
    public static boolean isNestedExprDependentOnCalc(MDXCalculatedMemberReference calcRef)
    {
        IXQEQueryNode parent;

        // Climbs from the parent to the nearest group node. Every node on the way must be a set
        // that is the first child of its parent; otherwise the calculation is not on the group's
        // first operand and the answer is false.
        for (parent = calcRef.getParent();
            parent != null && parent.getType() != OLAPNodeTypeEnum.COGMDX_GROUP; 
            parent = parent.getParent())
        {
            if (!parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) || parent.getParent() == null || parent.getParent().getPositionOfChild(parent) != 0)
            {
                return false;
            }
        }

        // No group above the reference means there is no nested expression.
        if (parent == null)
        {
            return false;
        }

        // For example, with {calc} as child 0 of a two-child group, the result is whether child 1
        // is context dependent on the calculation's hierarchy; a one-child group gives false.
        if (parent.getNumberChildren() != 2)
        {
            return false;
        }

        AbstractMDXNode secondChild = (AbstractMDXNode)parent.getChild(1);

        if (secondChild.isContextDependent(calcRef.getHierarchy()))
        {
            return true;
        }

        return false;
    }

    /**
     * Classifies a reference and appends exactly one sentence with the reason before each return.
     * The tests run in order and the first failing one decides. Null arguments throw
     * IllegalArgumentException.
     */
    public static boolean isNestedLevelCalculation(MDXCalculatedMemberReference calcRef,
                                                   StringBuilder                 msgStr)
    {
        if (calcRef == null || msgStr == null)
        {
            throw new IllegalArgumentException();
        }

        MDXCalculatedMemberReference calcNewRef;
    
        // 1. Check if the calculation is already marked as a nested level 
        //    calculation.
        if (calcRef.getDefinition().isNestedLevelCalc())
        {
            // An existing flag is accepted without rerunning any of the checks below.
            msgStr.append("The expression is already flagged as a nested level calculation.");
            return true;
        }

        // 2. Check the ancestor of the calculated member reference.

        // Projection on an edge
        MDXEdge edge = (MDXEdge)calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        
        if (edge != null)
        {
            // Validated before child 0 of the edge is cast to a set.
            edge.throwOnInvalidChildCategories();
        
            if (!((AbstractMDXSet)edge.getChild(0)).isProjectedDescendant(calcRef))
            {
                msgStr.append("The calculated member is not projected on the edge.");
                return false;
            }
        }

        // defined in a non-Measure dimension
        IHierarchy calcHier = calcRef.getHierarchy();

        // A calculation on the measures dimension is never classified as a nested level
        // calculation.
        if (calcHier.getDimension().isMeasuresDimension())
        {
            msgStr.append("The calculated member is defined in the measure dimension.");
            return false;
        }

        // Hierarchy-dependent
        if (!calcRef.getDefinition().isContextDependent(calcHier))
        {
            // When the definition does not depend on its own hierarchy directly, one calculation
            // referenced inside it that does depend on it is enough; the scan stops at the first
            // such reference.
            boolean contextDependent = false;
            int i = 0;

            List<AbstractMDXNode> refList = 
                    calcRef.getDefinition().getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
                                                      false,        
                                                      true,         
                                                      false,        
                                                      true,         
                                                      false);

            while (i < refList.size() && !contextDependent)
            {
                contextDependent = ((MDXCalculatedMemberReference)refList.get(i++)).getDefinition().isContextDependent(calcHier);
            }

            if (!contextDependent)
            {
                msgStr.append("The calculated member is not dependent on the hierarchy it's defined in.");
                return false;
            }
        }

        // Ancestor CogMDXGroup 
        CogMDXGroup mdxGroupNode;
        IXQEQueryNode parent = calcRef.getParent();
        IXQEQueryNode child = calcRef;
        // Used to map a calculation definition back to its references when the walk below leaves
        // the definition subtree.
        MDXQuery mdxQuery = (MDXQuery)calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        List<IXQEQueryNode> refList;
        calcNewRef = calcRef;

        // Walks up until a group node has the current subtree as its second operand. When calcRef
        // is not under an edge and the walk reaches a definition referenced exactly once in the
        // query, it continues from that single reference, and calcNewRef records it as the top
        // reference.
        while (parent != null)
        {
            if (parent.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION && edge == null)
            {
                if ((refList = mdxQuery.getCalcMemberRefForDefinition((MDXCalculatedMemberDefinition)parent)).size() == 1)
                {
                    calcNewRef = (MDXCalculatedMemberReference)refList.get(0);
                    parent = calcNewRef;
                }
            }

            if (parent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
            {
                mdxGroupNode = (CogMDXGroup)parent;

                if (mdxGroupNode.getNumberChildren() > 1 && mdxGroupNode.getChild(1) == child)
                {
                    break;
                }
            }

            child = parent;
            parent = parent.getParent();
        }

        // Reaching the root means no group holds the calculation in its second operand.
        if (parent == null)
        {
            msgStr.append("The calculated member is not part of a nested expression.");
            return false;
        }

        // validate the operands of the group node
        if (!((CogMDXGroup)parent).validateChildCategories())
        {
            msgStr.append("The operands of the ancestor CogMDXGroup node are invalid.");
            return false;
        }

        // The first operand must project the calculation's hierarchy. For example, group(Years
        // set, {calc on Years}) passes, while group(Products set, {calc on Years}) fails.
        MDXHierInfo contextInfo = ((AbstractMDXSet)parent.getChild(0)).getHierarchyInfo();

        if (!contextInfo.projectsHierarchy(calcHier))
        {
            msgStr.append("The calculated member is not part of a grouped nested level expression.");
            return false;
        }
  
        // calcNewRef is calcRef itself unless the walk jumped to a referencing calculation; either
        // way, this top reference must be projected on an edge.
        if (calcNewRef != null)
        {
            edge = (MDXEdge)calcNewRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            
            if (edge == null)
            {
                msgStr.append("The top nested calculated member is not on the edge.");
                return false;
            }
            
            edge.throwOnInvalidChildCategories();
        
            if (!((AbstractMDXSet)edge.getChild(0)).isProjectedDescendant(calcNewRef))
            {
                msgStr.append("The top nested calculated member is not projected on the edge.");
                return false;
            }
            
        }

        msgStr.append("The calculated member is a grouped nested level expression.");

        return true;
    }
 
}
