package com.norbevia.xqe.metadata;

import java.util.List;

/**
 * A model object representing an physical index.
 * This object is unique for a given PhysicalSource even if it is used by more than one PhysicalTable
 */
public interface IPhysicalIndex extends IIndex {
    
	/**
	 * The columns of this index in order
	 */
	List<String> getColumns();
}
