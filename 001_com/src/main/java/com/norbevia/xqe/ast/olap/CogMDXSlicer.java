/*
 * Query-tree node for a slicer clause that requires at least one child, either a member or a set
 * node, at index 0. It reports its own type and category, and passes hierarchy and level lookups
 * to that first child. Each lookup first runs the inherited child-category check. It also keeps an
 * optional original-expression string as a node property.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public final class CogMDXSlicer extends AbstractMDXNode
{
	@Override
    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_SLICER;
    }

    /**
     * Matches its own slicer type directly; any other category is answered by the superclass
     * chain.
     */
    public boolean isOfCategory( int category )
    {
        if ( category == OLAPNodeTypeEnum.COGMDX_SLICER )
        {
            return true;
        }
        else
        {
            return super.isOfCategory(category);
        }
    }

	public String getMDXTextName()
    {
    	return "SLICER";
    }
   
    public int isValidPlannedQuery()
    {
		int nodeId = getId();               
		return nodeId;
	}

	public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories(); 

        // SLICER has at most one child
		if ( getNumberChildren() > 0 )
        {
            AbstractMDXNode child = (AbstractMDXNode )getChild(0);  
            // The member info for this clause is defined by the child clause
			return child.getHierarchyInfo();
		}
        else
        {
            return new MDXHierInfo();
		}
	}
    
    protected MDXLevelInfo getLevelInfo( IHierarchy hierarchy )
    {        
        throwOnInvalidChildCategories(); 

        // Reads child 0 without checking the child count first, so this depends on the node
        // already having its child.
        AbstractMDXNode child = (AbstractMDXNode )getChild(0);  
        // The member info for this clause is defined by the child clause
        return child.getLevelInfo(hierarchy);
    }

	public int getMinimumNumberChildren()
    {
    	return 1;
    }
    
    public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        int[] childCategories = null;
        // Index 0 accepts a member or a set node; every other index gets an empty array.
        if(index == 0)
        {
            childCategories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else
        {
            childCategories = new int[] {};
        }
        
        return childCategories;
    }

    public void setOriginalExpression(String origExpr)
    {
        // A null argument removes the property rather than storing null.
        if (origExpr != null)
        {
            setPropertyValue("originalExpression",
                    origExpr);
        }
        else
        {        
           removeProperty("originalExpression");      
        }
    }
    
    public String getOriginalExpression()
    {
        return (String)getPropertyValue("originalExpression");
    }
}
