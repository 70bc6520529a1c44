package com.norbevia.xqe.ast.olap;

/**
 * This node is a subtype of a slicer that indicates that the variable
 * slicer is on a referenced hierarchy.
 */
public final class TNodeSlicerOnReferencedHierarchy extends TNodeAbstractSlicer
{
	public int getType()
	{
		// Only the type id differs from other slicers.
		return OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY;
	}

    public boolean isOfCategory (int typeCategory)
    {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }
}
