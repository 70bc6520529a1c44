package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

// -------------------------------------------------------------------------
public final class TM1AdminHostParameter extends AbstractConnectionParameter<String>
// -------------------------------------------------------------------------
{
	// -------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------

	/**
	 * Construct an instance of the TM1AdminHostParameter class.
	 * 
	 * @param tm1AdminHost
	 *            the TM1 Admin Host
	 */

	public TM1AdminHostParameter(String tm1AdminHost)
	{
		// The admin host is always matchable, so connections to different admin hosts are not
		// shared.
		super("TM1_ADMIN_HOST", tm1AdminHost, true, true);
	}
}
