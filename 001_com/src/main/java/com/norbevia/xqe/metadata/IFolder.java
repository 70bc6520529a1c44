package com.norbevia.xqe.metadata;

/**
 * Folder used for grouping only; it adds no members.
 */
public interface IFolder extends IMetadata {
   	// not needed for use right now.
}
