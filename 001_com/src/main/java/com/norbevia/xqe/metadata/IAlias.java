/*
 * Metadata holding an alias as a list of key-value alias entries.
 */
package com.norbevia.xqe.metadata;

import java.util.List;

public interface IAlias extends IMetadata {
	public List<IAliasEntry> getAliasEntries();
}
