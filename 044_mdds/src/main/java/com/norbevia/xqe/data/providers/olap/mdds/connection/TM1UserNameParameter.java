package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Connection parameter for TM1 security user name
 * 
 */
public class TM1UserNameParameter extends AbstractConnectionParameter<String> {
	/**
	 * Constructor
	 * 
	 * @param userID
	 *            the user name for the connection
	 */
	public TM1UserNameParameter(String userID) {
		// The parameter is registered under the name UID, so it is looked up and written under
		// that name rather than under the class name.
		super("UID", userID, true, false);
	}
}
