/*
 * Set node whose first child must belong to the COGMDX_GROUP, MDX_CROSSJOIN or MDX_GENERATE
 * category. It needs at least one child, and any later children may be of any category.
 */
package com.norbevia.xqe.ast.olap;

public class TNodeBreakApartUnionForCogMDXGroup extends TNodeAbstractMDXSet
{	
	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	public int getMinimumNumberChildren()
	{
		return 1;
	}
	
	public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
		if(index==0)
		{
			return new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.MDX_GENERATE};
		}
		return new int[]{};		
    }
}
