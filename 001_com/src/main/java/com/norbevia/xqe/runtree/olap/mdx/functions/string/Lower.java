/*
 * Reuses LCase unchanged except for the function name it reports, "Lower".
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.string;

import com.norbevia.xqe.runtree.olap.mdx.functions.vb.LCase;

public class Lower extends LCase {

	private static final String LOWER_FUNCTION_NAME = "Lower";

	@Override
	public String getName() {
		return LOWER_FUNCTION_NAME;
	}

}
