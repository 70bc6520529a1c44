/*
 * An index in the metadata, which reports whether it is unique.
 */
package com.norbevia.xqe.metadata;

public interface IIndex extends IMetadata {
	public boolean   isUnique();
}
