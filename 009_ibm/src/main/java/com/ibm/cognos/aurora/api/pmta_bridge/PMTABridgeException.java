/*
 * Unchecked exception for the bridge API. Because it extends RuntimeException, the throws clauses
 * there document it but do not force callers to catch it.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public class PMTABridgeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PMTABridgeException()
	{
		super();
	}

	public PMTABridgeException(final String message)
	{
		super(message);
	}

	public PMTABridgeException(final Throwable cause)
	{
		super(cause);
	}

	public PMTABridgeException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
