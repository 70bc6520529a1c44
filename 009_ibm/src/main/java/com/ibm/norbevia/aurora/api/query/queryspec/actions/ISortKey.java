package com.ibm.norbevia.aurora.api.query.queryspec.actions;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * This interface is depricated.
 * 
 * Ths class represents a sort key, designed to key a sort based on the name
 * of an attribute or value.
 * 
 * @ibm-no-implement
 */
@Deprecated
public interface ISortKey extends IQueryNode {
    /**
	 * This method is depricated. Instead you
	 * may use the corresponding method on SortAction.
	 * 
     * @return boolean indicating whether or not the sort is ascending
     */
    public boolean isAscending();
    
    /**
	 * This method is depricated. Instead you
	 * may use the corresponding method on SortAction.
	 * 
     * Retrieves whether the key is a hierarchical key
     * 
     * @return boolean indicating a hierarchical sort
     */
    public boolean isHierarchical();

}
