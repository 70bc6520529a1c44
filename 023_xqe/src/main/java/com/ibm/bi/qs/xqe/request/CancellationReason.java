package com.ibm.bi.qs.xqe.request;

/**
 * The reason is stored on the request when it is canceled and carried by the exception.
 */
public enum CancellationReason
{
	/** Requested by a client */
	CLIENT_REQUESTED,
	
	/** Requested by the system during shutdown etc */
	SERVER_STOPPING,
	
	/** Requested by the system to manage workload */
	WORKLOAD_MANAGEMENT
}
