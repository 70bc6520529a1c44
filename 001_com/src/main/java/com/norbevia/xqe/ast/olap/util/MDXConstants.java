/*
 * Holds one shared string constant; the class cannot be instantiated from outside.
 */
package com.norbevia.xqe.ast.olap.util;

public final class MDXConstants {

	public static final String PROPERTY_PROVIDER_UNIQUE_NAME = "externalName";
	
	/**
	 * Private and empty, so no instances are created elsewhere.
	 */
	private MDXConstants()
	{
	}

}
