/*
 * Holds the given logon group string as a connection parameter keyed SAPNW_LOGON_GRP, with both
 * base-class flags set true.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class LogonGroupParameter extends AbstractConnectionParameter<String> {

	public LogonGroupParameter(String grp) {

		super("SAPNW_LOGON_GRP", grp, true, true);
	}

}
