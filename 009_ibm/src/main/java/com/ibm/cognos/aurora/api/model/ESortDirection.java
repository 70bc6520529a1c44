package com.ibm.cognos.aurora.api.model;

/**
 * This enum represents the direction (ascending or descending) in which to sort a list
 */
public enum ESortDirection
{
	/**
	 * Both sort directions; there is no unknown or unsorted value.
	 */
	Ascending,
	Descending
}
