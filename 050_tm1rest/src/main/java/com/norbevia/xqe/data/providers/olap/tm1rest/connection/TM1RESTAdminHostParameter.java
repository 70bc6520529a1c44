package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * TM1RESTAdminHostParameter.
 * 
 */
public final class TM1RESTAdminHostParameter extends AbstractConnectionParameter<String> {

	/**
	 * TM1 admin host parameter constructor
	 * @param tm1AdminHost
	 */
	public TM1RESTAdminHostParameter(String tm1AdminHost) {
		// Both flags are true for the admin host.
		super("TM1_ADMIN_HOST", tm1AdminHost, true, true); //$NON-NLS-1$
	}
}
