/*
 * Describes a metadata object that exposes its list of cubes.
 */
package com.norbevia.xqe.metadata;

import java.util.List;

public interface IDatabase extends IMetadata {
	
	public List<ICube> getCubes();
	
}
