/*
 * Inherits all StartsWith behavior and overrides only the reported function name.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.string;

public class EndsWith extends StartsWith {

	@Override
	public String getName() {
		return ENDS_WITH_FUNCTION_NAME;
	}

}
