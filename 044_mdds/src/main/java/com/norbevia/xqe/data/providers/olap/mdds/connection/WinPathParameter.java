package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * Connection parameter for TM1 Windows path
 * 
 */
public final class WinPathParameter extends
		AbstractConnectionParameter<String> {
	/**
	 * Constructor
	 * 
	 * @param winPath
	 *            the Windows path to connect TM1
	 */
	public WinPathParameter(String winPath) {
		// The parameter is registered under the name WIN_PATH; the cache key prefers it over a
		// UNIX path when no admin host is present.
		super("WIN_PATH", winPath, true, true);
	}
}
