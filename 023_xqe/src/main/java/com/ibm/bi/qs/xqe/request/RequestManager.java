package com.ibm.bi.qs.xqe.request;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.ibm.bi.qs.xqe.service.XQEServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request manager tracks all active requests and their status from start to finish.
 *   
 */
public class RequestManager
{
	private final static Logger LOGGER = LoggerFactory.getLogger(RequestManager.class);
		
	/** Collection of all active requests being tracked */
	private final ConcurrentMap<String, RequestStatus> activeRequests = new ConcurrentHashMap<>();		
	
	private final XQEServiceImpl xqeServiceImpl;

	public RequestManager(XQEServiceImpl xqeServiceImpl)
	{
		this.xqeServiceImpl = xqeServiceImpl;
		LOGGER.info("RequestManager initialized");				
	}
	
	/**
	 * Returns a list of active requests
	 *  
	 * @return not null
	 */
	public List<RequestStatus> getActiveRequests()
	{
		// Copied so callers can iterate while requests are added or removed concurrently.
		return new ArrayList<>(activeRequests.values());
	}
	
	/**
	 * The request is not tracked until startRequest is called.
	 */
	public RequestStatus createRequest(String requestType, RequestEnvironment requestEnvironment)
	{
		if (StringUtils.isEmpty(requestEnvironment.getRequestID()))
		{
			// Assigns a random id when none is given, so every tracked request has a map key.
			requestEnvironment.setRequestID(UUID.randomUUID().toString());
		}

		return new RequestStatus(requestType, requestEnvironment);
	}
	
	
	/**
	 * Starts the request and sets a timeout on the request, if the request does not finish
	 * within the amount of time specified.
	 *
	 * @param   request 
	 * @param   timeoutSeconds timeouts request after the specified number of seconds
	 * @throws  IllegalStateException if the request could not be started.
	 */
	public void startRequest(RequestStatus request, int timeoutSeconds)
	{
		if (request.start())
		{			
			LOGGER.info("Starting request [id:{}, type:{} timeout:{}], activeRequests:{}", 
					request.getRequestId(), request.getRequestType(), timeoutSeconds, activeRequests.size());		
			
			// Keeps any request already stored under the same id.
			activeRequests.putIfAbsent(request.getRequestId(), request);
								
			// Zero or negative means no timeout is scheduled.
			if (timeoutSeconds > 0)
				request.setTimeoutFuture(
						xqeServiceImpl.getScheduler().schedule(() -> timeoutRequest(request), timeoutSeconds, TimeUnit.SECONDS));
		}
		else
			throw new IllegalStateException("Request could not be started");
	}
	   
	/**
	 * The finish methods return false when the state change loses to another transition, and then
	 * leave the map alone.
	 */
	private boolean completeRequest(RequestStatus request)
	{
		if (request.complete())
		{
			LOGGER.info("Completed request [id:{}, type:{}, elapsedMs:{}]", 
					request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis());
			// Removes only if the map still holds this same instance, so another request reusing
			// the id is left alone.
			activeRequests.remove(request.getRequestId(), request);
			return true;
		}
		else
		{
			return false;
		}
 	}

	private boolean failRequest(RequestStatus request, Throwable reason)
	{
		if (request.fail(reason))
		{
			LOGGER.info("Failed request [id:{}, type:{}, elapsedMs:{}]", 
					request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis(), reason);
			activeRequests.remove(request.getRequestId(), request);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private boolean timeoutRequest(RequestStatus request)
	{
		if (request.timeout())
		{
			LOGGER.info("Exceeded timeout for request [id:{}, type:{}, elapsedMs:{}]", 
					request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis());									
			activeRequests.remove(request.getRequestId(), request);						
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean cancelByRequestId(String requestId)
	{	
		// Removed before canceling, so a later finishRequest for this id returns early.
		RequestStatus request = activeRequests.remove(requestId);
		if (null == request)
			return false;
		
		if (request.cancel(CancellationReason.CLIENT_REQUESTED))
		{							
			LOGGER.info("Canceled request [id:{}, type:{}, elapsedMs:{}", requestId, request.getRequestType(), 
					request.elapsedTime().toMillis());
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void cancelAllRequests()
	{
		LOGGER.info("System is canceling all active requests");

		// Iterates over a snapshot, so removal during the loop is allowed.
		for (RequestStatus request : getActiveRequests())
		{						
			activeRequests.remove(request.getRequestId());
		
			if (request.cancel(CancellationReason.SERVER_STOPPING))
			{									
				LOGGER.info("System has canceled request [id:{}, type:{}, elapsedMs:{}]", 
						request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis());
				
				// Short pause after each cancellation
				try 
				{
					// An interrupt ends this pause only; the loop goes on and the interrupt flag
					// is not restored.
					Thread.sleep(100);
				} 
				catch (InterruptedException ex) 
				{
					// Ignore
				}
			}
		}				
	}
	
	/**
	 * Acknowledges that a request has finished execution. A request may be finished more than once;
	 * later calls for a request that is no longer tracked are ignored.
	 * 
	 * @param  requestId The id of the request to finish
	 * @param  error     If the a failure/error occured during processing of the request this will be passed
	 */
	public void finishRequest(String requestId, Throwable error)
	{
		// An unknown id is ignored, which makes repeated calls harmless.
		RequestStatus request = activeRequests.get(requestId);
		if (request == null)
		{
			// no longer tracking, assume already handled as one of the following
			//   1. manually abort, removed from activeRequests
			//   2. transition for running to an end state
			return;
		}
		
		if (null != error)
		{
			if (failRequest(request, error))
				return;
		}
		else
		{
			if (completeRequest(request))
				return;
		}
				
		// Reached when the request left RUNNING first, e.g. the timeout fired before the work
		// returned.
		if (request.hasCanceled())
		{
			LOGGER.info("Acknowledging cancellation of request [id:{}, type:{}, elapsedMs:{}]", 
					request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis());									
		}
		else if (request.hasTimedOut())
		{
			LOGGER.info("Acknowledging time out of request [id:{}, type:{}, elapsedMs:{}]", 
					request.getRequestId(), request.getRequestType(), request.elapsedTime().toMillis());
		}
		else
		{
			// if none of the above, it's unknown why this occured.
			throw new IllegalStateException("Request: " + request.getRequestId() + " An unknown error occured");
		}
	}
	
	public RequestStatus getRequestStatusByRequestId(String requestId)
	{
		return activeRequests.get(requestId);
	}
}
