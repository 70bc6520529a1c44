/*
 * Holds the user name under key UID; the selector compares it for requests without user class IDs.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class TM1RESTUserNameParameter extends AbstractConnectionParameter<String> {
	public TM1RESTUserNameParameter(String userID) {
		super("UID", userID, true, false);
	}
}
