/*
 * Metadata for one alias entry, a string key paired with a string value.
 */
package com.norbevia.xqe.metadata;

public interface IAliasEntry extends IMetadata {
	public String getKey();
	public String getValue();
}
