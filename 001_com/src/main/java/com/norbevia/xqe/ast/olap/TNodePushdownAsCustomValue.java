package com.norbevia.xqe.ast.olap;

/**
 * TNodePushdownAsCustomValue nodes represent 1 value expression to be pushed down as a custom value.
 * 
 * <p>
 * <b>Children:</b> 0: single value node
 * <p>
 */
public class TNodePushdownAsCustomValue extends 
	AbstractMDXNumericValueExpression
{
	public TNodePushdownAsCustomValue()
	{
	}

	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE;
	}
	
	public boolean isOfCategory(int typeCategory)
	{
		if (typeCategory == OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE) {
			return true;
		}

		return super.isOfCategory(typeCategory);
	}

	public int getMinimumNumberChildren()
	{
		return 1;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int i)
	{
		// The single child may be any value expression (category 1001).
		return new int [] {OLAPNodeTypeEnum.ABSTRACT_MDX_NODE};
	}
}
