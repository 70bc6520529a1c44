/*
 * Adds an includeSystemObjects attribute, named by the constant below, to the all-branch types
 * that extend it; here those are the catalog and schema variants.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.all;

public interface SelectedSystemLevelAllObjects
	extends
		SelectedAllObjects
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String ATTRIBUTE_includeSystemObjects = "includeSystemObjects";
	/**
	 * Boxed false; Boolean.valueOf caches TRUE and FALSE, so this constant is the same instance as
	 * Boolean.FALSE.
	 */
	public static final Boolean DEFAULTVALUE_includeSystemObjects = Boolean.valueOf(false);
	
	// --------------------------------------------------------------------------------------
	// Convenience methods
	// --------------------------------------------------------------------------------------
	public Boolean includeSystemObjects();
}
