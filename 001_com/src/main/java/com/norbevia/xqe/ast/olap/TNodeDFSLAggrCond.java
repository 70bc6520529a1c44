package com.norbevia.xqe.ast.olap;

/**
 * Numeric value expression whose only typed child, at index 0, must be of category 1071.
 */
public class TNodeDFSLAggrCond
extends TNodeAbstractMDXNumericValueExpression {

@Override
public int getType()
{
	return OLAPNodeTypeEnum.TNODE_DFSL_AGGR_COND;
}

@Override
public boolean isOfCategory(int i_type)
{
    if (i_type == OLAPNodeTypeEnum.TNODE_DFSL_AGGR_COND) 
	{
		return true;
	}
	return super.isOfCategory(i_type);
}

/**
* @return the minimum number of children allowed by this category of
*         nodes.
*/
@Override
public int getMinimumNumberChildren()
{
	return 1;
}

/**
* Return the appropriate required categories for the child
* at the specified index.
* 
* @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
*/
@Override
public int[] getRequiredCategoriesForChildAtIndex(int i_index)
{


	// Only index 0 has a required category; every other index returns an empty array.
	if (i_index == 0)
	{
		return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
	}
		return new int[] {};
	}

}
