package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.QueueableRequestReporter;
import com.norbevia.pogo.monitoring.RequestInfo;

/**
 * Request reporter for the query service whose reporting methods are overridden to report nothing.
 */
public class QueryServiceRequestReporter extends QueueableRequestReporter
{
	/**
	 * Creates a request reporter for the given service.
	 * 
	 * @param serviceName the name of the service that will be used when reporting metrics
	 * @param serviceType the type of service
	 */
	public QueryServiceRequestReporter(final String serviceName, final String serviceType)
	{
		// The name and type still reach the base reporter even though every reporting method here
		// is empty.
		super(serviceName, serviceType);
	}

	/**
	 * Reports nothing for a successfully fulfilled request.
	 * 
	 * @param ri the request information for reporting
	 */
	public synchronized void reportSuccess(final RequestInfo ri)
	{
	}

	/**
	 * Private and empty, and not called by any code in this class.
	 */
	private void setQueueTimeDepth(final RequestInfo ri)
	{
	}

	/**
	 * Reports nothing for the processing time of a successfully fulfilled request.
	 * 
	 * @param msProcessTime the request processing time in milliseconds
	 */
	public synchronized void reportSuccess(final long msProcessTime)
	{
	}

	/**
	 * Reports nothing for a failed or rejected request.
	 * 
	 * @param ri the request information of the failure
	 */
	public void reportFailure(final RequestInfo ri)
	{
	}

	/**
	 * Reports nothing for the processing time of a failed request.
	 * 
	 * @param msProcessTime the request processing time in milliseconds
	 */
	public synchronized void reportFailure(final long msProcessTime)
	{
	}

	/**
	 * Reports nothing for the queue depth.
	 * 
	 * @param iDepth the queue depth value to report
	 */
	public synchronized void reportQueueDepth(final int iDepth)
	{
	}

	/**
	 * Discards the process count, like every other report method in this class.
	 */
	public synchronized void reportProcessCount(final int processCount)
	{
	}

	/**
	 * Unlike most overrides here this one is not synchronized; since it does nothing, no shared
	 * state is touched.
	 */
	public void reportConfiguredProcessCount(final int processCount)
	{
	}
}
