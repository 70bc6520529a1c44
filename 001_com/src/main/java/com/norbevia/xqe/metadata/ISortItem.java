/*
 * A sort item in the metadata: the object it refers to, its direction and where nulls are placed.
 * Both enums print as the string constants declared here, so each value converts to its text form
 * through toString.
 */
package com.norbevia.xqe.metadata;

public interface ISortItem extends IMetadata {

	public static final String NULL_PLACEMENT_LAST       = "nullsLast";
	public static final String NULL_PLACEMENT_FIRST      = "nullsFirst";

	// IQuerySort interface
	public static final String SORT_ASCENDING            = "ascending";
	public static final String SORT_DESCENDING           = "descending"; 

	/**
	 * toString yields "ascending" or "descending" through the constants above, not the enum
	 * constant's name.
	 */
	public enum SortType {
		ASCENDING,
		DESCENDING;
		@Override
		public String toString() {
			if (this == ASCENDING) { 
				return SORT_ASCENDING;
			} else if (this == DESCENDING) {
				return SORT_DESCENDING;
			}
			return null; 
		}
	} 
	
	/**
	 * toString yields "nullsFirst" or "nullsLast", matching the placement constants above.
	 */
	public enum NullPlacementType {
		NULL_LAST,
		NULL_FIRST;
		@Override
		public String toString() {
			if(this == NULL_FIRST){
				return NULL_PLACEMENT_FIRST;
			}else if(this == NULL_LAST){
				return NULL_PLACEMENT_LAST;
			}
			return null;
		}
	}
	
	public abstract SortType getSort();

	public abstract NullPlacementType getNullPlacement();

	public abstract String getRefObject();

}
