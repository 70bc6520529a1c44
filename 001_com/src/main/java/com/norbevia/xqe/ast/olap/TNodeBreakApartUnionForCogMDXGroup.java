package com.norbevia.xqe.ast.olap;

public class TNodeBreakApartUnionForCogMDXGroup extends TNodeAbstractMDXSet
{	
	public int getType()
	{
		return 1153;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == 1153)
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
			// The first child may belong to any one of these three categories.
			return new int[]{1027, 1030, 1057};
		}
		return new int[]{};		
    }
}
