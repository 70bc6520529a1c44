/*
 * Holds the given code page string as a connection parameter keyed SAPNW_CODE_PG, with both
 * base-class flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class CodePageParameter extends AbstractConnectionParameter<String> {

	public CodePageParameter(String page) {

		super("SAPNW_CODE_PG", page, true, true);
	}

}
