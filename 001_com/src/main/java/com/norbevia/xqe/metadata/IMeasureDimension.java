package com.norbevia.xqe.metadata;

/**
 * Special case interface to go with the dimension to handle the 'Measures'
 * metadata concept, where MSAS sees the dimension 'Measures' with a single
 * level and all of the KF's as members of that level, but the level property
 * mdc:measures="true"
 */
public interface IMeasureDimension {
	//No methods
}
