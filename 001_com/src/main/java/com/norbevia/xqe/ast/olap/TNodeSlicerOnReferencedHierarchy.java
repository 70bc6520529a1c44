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
		return 1185;
	}

    public boolean isOfCategory (int typeCategory)
    {
        if (typeCategory == 1185) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }
}
