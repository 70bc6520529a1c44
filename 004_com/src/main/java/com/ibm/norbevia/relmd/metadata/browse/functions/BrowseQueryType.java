/*
 * Lets a browse function say whether it browses regular or system objects, with regular declared
 * as the default.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

public interface BrowseQueryType {

	public static final String ATTRIBUTE_BROWSEQUERYTYPE = "browseQueryType";
	public static final EQueryType ATTRIBUTE_QUERYTYPE_DEFAULTVALUE = EQueryType.regular;
	public enum EQueryType {
		regular,
		systemObjects
	}
	EQueryType queryType();
	
}
