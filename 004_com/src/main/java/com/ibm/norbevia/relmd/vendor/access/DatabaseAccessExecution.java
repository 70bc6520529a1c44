package com.ibm.norbevia.relmd.vendor.access;

/**
 * Allow clients to send commands on the database access (IE cancel, etc...)
 * 
 */
@Deprecated
public interface DatabaseAccessExecution {

	/**
	 * Asks the running database access to stop.
	 */
	public void cancel();

}
