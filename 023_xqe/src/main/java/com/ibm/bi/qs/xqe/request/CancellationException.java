/*
 * Checked exception that records which request was cancelled and why, and builds its message from
 * those two values rather than from a stored message string.
 */
package com.ibm.bi.qs.xqe.request;

/**
 * This exception is thrown when canceling a request
 *
 */
public class CancellationException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String requestId;
	
	private final CancellationReason cancellationReason;

	/**
	 * Package-private, so only code in this package can create the exception.
	 */
	CancellationException(String requestId, CancellationReason cancellationReason)
	{
		this.requestId = requestId;
		this.cancellationReason = cancellationReason;
	}
	
	@Override
	public String getLocalizedMessage()
	{	
		String reason = null;
		// With no reason, the message reads "reason:null", e.g. "Cancelled request [id:42,
		// reason:null]".
		if (cancellationReason != null)
			reason = cancellationReason.name();	
		return "Cancelled request [id:" + requestId + ", reason:" + reason + "]";
	}

	/**
	 * Gets the request id
	 * @return
	 */
	public String getRequestId()
	{
		return requestId;
	}
	
	public CancellationReason getReason()
	{
		return cancellationReason;
	}
}
