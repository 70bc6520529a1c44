/*
 * Metadata for a catalog of cubes, listed as an array or looked up by name.
 */
package com.norbevia.xqe.metadata;

public interface ICatalog extends IMetadata { 
	public ICube[] getCubes();
	public ICube getCube(String CubeName);
}
