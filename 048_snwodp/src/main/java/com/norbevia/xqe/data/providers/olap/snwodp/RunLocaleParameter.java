/*
 * Holds the given run locale string as a connection parameter keyed SAPNW_RUN_LOCALE, with both
 * base-class flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class RunLocaleParameter extends AbstractConnectionParameter<String> {

	public RunLocaleParameter(String loc) {

		super("SAPNW_RUN_LOCALE", loc, true, true);
	}

}
