package com.norbevia.xqe.ast.olap;

/**
 * This node is a subtype of a Slicer that indicates that the variable
 * slicer is on a projected hierarchy.
 */
public final class TNodeSlicerOnProjectedHierarchy extends TNodeAbstractSlicer
{
	public int getType()
	{
		// Only the type id differs from other slicers.
		return OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY;
	}

    public boolean isOfCategory (int typeCategory)
    {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }
}
