/*
 * Member node that stands in for a nested-level calculation. Hierarchy, level, context-dependence
 * and ascendant/descendant queries are delegated to child 0, which must be a current-member
 * expression. The optional child 1, a calculated member reference, is consulted only when
 * searching for projected descendants. The referenced calculation is also kept in the nlcRef
 * property, and the node always reports itself as a calculated member that cannot resolve to an
 * empty member.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.Collection;

/**
 * This class is a node which encapsulates the replacement for a
 * nested level calculation.  This replacement is a CurrentMember
 * expression.
 * 
 * <p> <b>Properties:</b> nlcRef : MDXCalculatedMemberReference, 
 *                                               referenced calculation
 * <p> <b>Children:</b>    Child 0: MDXCurrentMember, the replacement
 *                         Child 1: optional hidden node
 *
 */
public class TNodeNestedLevelCalcReplacement extends TNodeAbstractMDXMember
{
    // Reference to the nested level calculation
    public static final String NL_CALC_REF  = "nlcRef";                
    
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT;
    }

    public boolean isOfCategory (int typeCategory)
    {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }    

    public void setNLCalcReference (MDXCalculatedMemberReference calcRef)
    {
        setPropertyValue(NL_CALC_REF, calcRef);
    }

    /**
     * Returns null until setNLCalcReference has been called.
     */
    public MDXCalculatedMemberReference getNLCalcReference ()
    {
        return (MDXCalculatedMemberReference)getPropertyValue (NL_CALC_REF);
    }

    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return getNLCReplacement().getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo (IHierarchy hier)
    {
        throwOnInvalidChildCategories();
        return getNLCReplacement().getLevelInfo (hier);
    }

    /**
     * Category validation happens inside getNLCReplacement before delegating.
     */
    protected boolean isContextDependent (AbstractMDXNode contextBoundary)
    {
        return getNLCReplacement().isContextDependent (contextBoundary);
    }

    protected boolean isContextDependent (IHierarchy parentPovHier, AbstractMDXNode contextBoundary)
    {
        return getNLCReplacement().isContextDependent (parentPovHier, contextBoundary);
    }

    public boolean isCalculatedMember()
    {
        return true;
    }

    public boolean isAscendantOrDescendantOfCurrentMember()
    {
        return getNLCReplacement().isAscendantOrDescendantOfCurrentMember();
    }

    public boolean couldResolveToEmptyMember() 
    { 
        return false; 
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }
    
    /**
     * Index 0 needs a current member and index 1 a calculated member reference; higher indexes get
     * an empty array.
     */
    public int[] getRequiredCategoriesForChildAtIndex (int nChild)
    {
        if (nChild == 0) {
            return new int[] { OLAPNodeTypeEnum.MDX_CURRENTMEMBER };
        }
        else if (nChild == 1) {
            return new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
        }

        return new int[0];
    }
    
    /**
     * Children are validated before the cast, so child 0 has already been checked against its
     * required current-member category.
     */
    MDXCurrentMember getNLCReplacement()
    {
        throwOnInvalidChildCategories();
        return (MDXCurrentMember)getChild (0);
    }

    /**
     * The node itself matches. Otherwise the search goes to child 1 only, when present, and child
     * 0 is never searched.
     */
    public boolean isProjectedDescendant(AbstractMDXNode descendant)
    {
        throwOnInvalidChildCategories();
        
        if (descendant == this) {
            return true;
        }
        
        if (getNumberChildren() > 1) {
            return ((AbstractMDXNode) getChild(1)).isProjectedDescendant(descendant);            
        }
        
        return false;    
    }
    
    /**
     * After moving this node across if present, the search continues into child 1 only while some
     * descendants are still unmatched.
     */
    public void isProjectedDescendant(Collection<IXQEQueryNode> descendants, Collection<IXQEQueryNode> projectedDescendants)
    {
        throwOnInvalidChildCategories();       
                
        if (descendants.contains(this)) {
            projectedDescendants.add(this);
            descendants.remove(this);
        }      
        
        if (descendants.size() > 0) {
            if (getNumberChildren() > 1) {
                ((AbstractMDXNode) getChild(1)).isProjectedDescendant(descendants, projectedDescendants);
            }
        }  
    }
}
