package com.norbevia.xqe.cubingservices;

/**
 * 
 * Listener interface for the shutdown operation on {@link IV5Provider}.
 *
 */

public interface IShutdownListener {

	/**
	 * Called when the provider shuts down.
	 */
	public void shutdown();

}
