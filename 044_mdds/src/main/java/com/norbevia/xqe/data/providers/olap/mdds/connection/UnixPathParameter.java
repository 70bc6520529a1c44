package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Connection parameter for TM1 UNIX path
 * 
 */
public final class UnixPathParameter extends
		AbstractConnectionParameter<String> {
	/**
	 * Constructor
	 * 
	 * @param unixPath
	 *            the UNIX path to connect TM1
	 */
	public UnixPathParameter(String unixPath) {
		// The parameter is registered under the name UNIX_PATH; the cache key uses this path only
		// when neither an admin host nor a Windows path is present.
		super("UNIX_PATH", unixPath, true, true);
	}
}
