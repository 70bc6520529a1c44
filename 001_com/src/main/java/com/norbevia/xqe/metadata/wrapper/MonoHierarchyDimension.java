/*
 * Dimension wrapper with its own name over a root dimension, whose isDirectWrapping is false for
 * every unique name.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IDimension;

/** Wrapper for mono-hierarchy dimensions.
 */
public class MonoHierarchyDimension extends AbstractDimensionWrapper {
		
	/** Package-private constructor.
	 */
	MonoHierarchyDimension(String nName, CubeWrapper cCube, IDimension rootDim) {
		super(cCube, rootDim);
		
		this.name = nName;
	}

	/** Always false.
	 * @see com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper#isDirectWrapping(java.lang.String)
	 */
	public boolean isDirectWrapping(String uniqueName) {
		return false;
	}
}
