package com.norbevia.xqe.ast.olap;

/**
 * Set node of category 1133 whose only typed child, at index 0, must itself be a set (category
 * 1021).
 */
public class TNodeDFSLAggrSet
extends TNodeAbstractMDXSet {

@Override
public int getType()
{
	return OLAPNodeTypeEnum.TNODE_DFSL_AGGR_SET;
}

@Override
public boolean isOfCategory(int i_type)
{
    if (i_type == OLAPNodeTypeEnum.TNODE_DFSL_AGGR_SET) 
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


	// Index 0 must be a set; every other index returns an empty array.
	if (i_index == 0)
	{
		return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
	}
		return new int[] {};
	}

}
