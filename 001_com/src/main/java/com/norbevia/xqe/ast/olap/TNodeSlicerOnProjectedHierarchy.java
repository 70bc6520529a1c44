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
		return 1098;
	}

    public boolean isOfCategory (int typeCategory)
    {
        if (typeCategory == 1098) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }
}
