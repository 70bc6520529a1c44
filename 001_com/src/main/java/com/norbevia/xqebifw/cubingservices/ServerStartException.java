/*
 * Checked exception for server startup failures, built from a message, a cause, or both.
 */
package com.norbevia.xqebifw.cubingservices;

/**
* 
* Any exception thrown on startup of the XQEServer
*/
public class ServerStartException extends Exception
{
	/**
	 * Fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 5035193425005278607L;

	public ServerStartException(String message)
	{
		super(message);
	}
	
	public ServerStartException(Throwable cause)
	{
		super(cause);
	}
	
	public ServerStartException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
