package com.ibm.bi.qs.xqe.request;

import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * This class is used to track a request in progress and it's current status. It is primarily intended to
 * indicate if a request has cancelled so that processing can be stopped.
 *
 */
public class RequestStatus
{
	/** Current state of the request */
	public static enum State
	{
		/**
		 * Only PENDING may become RUNNING; only RUNNING may move to one of the four end states,
		 * each once.
		 */
		PENDING,
		
		RUNNING,
		
		COMPLETED,
		
		FAILED,
		
		CANCELED,
		
		TIMED_OUT,		
	}
	
	/** Free-format identifier indicating the type of request, used to compare metrics against the same type of requests */  
	private final String requestType;
	
	/** Request environment for an XQE request that contains request identifier **/
	private final RequestEnvironment requestEnvironment;
	
	/** Current state of the request */
	private final AtomicReference<State> state;
	
	/** Future that is set when a timeout is configured for this request */
	private volatile ScheduledFuture<?> timeoutFuture;
	
	/** Time the request started */
	private volatile Instant startTime;
	
	/** Time the request stopped  */
	private volatile Instant stopTime;

	/** Any error that caused the request to fail */
	private volatile Throwable error;
	
	/** Reason the request was cancelled, only valid when canceled */
	private volatile CancellationReason cancelReason;
		
	/**
	 * Constructs the request status manager
	 * 
	 * @param  theRequestType (not null) the type of request being tracked
	 * @param  theRequestEnvironment (not null) the request evinronment in context
	 */
	public RequestStatus(String theRequestType, RequestEnvironment theRequestEnvironment)
	{
		if (null == theRequestType)
			throw new IllegalArgumentException("requestType was null");

		if (null == theRequestEnvironment)
			throw new IllegalArgumentException("theRequestEnvironment was null");

		requestType = theRequestType;
		requestEnvironment = theRequestEnvironment;
		
		state = new AtomicReference<>(State.PENDING);	
	}
	
	/**
	 * Free-format identifier indicating the type of request, used to compare metrics against the same type of requests
	 * @return
	 */
	public String getRequestType()
	{
		return requestType;
	}
	
	/**
	 * Gets the inner request identifier
	 * @return
	 */
	public String getRequestId()
	{
		return requestEnvironment.getRequestID();
	}
	
	/**
	 * Gets the current state of the request
	 * @return
	 */
	public State getState()
	{
		return state.get();		
	}
	
	public boolean isRunning()
	{
		return RequestStatus.State.RUNNING == getState();
	}
	
	public boolean hasCompleted()
	{
		return RequestStatus.State.COMPLETED == getState();
	}
	
	public boolean hasCanceled()
	{
		return RequestStatus.State.CANCELED == getState();
	}
	
	public boolean hasTimedOut()
	{
		return RequestStatus.State.TIMED_OUT == getState();
	}
	
	public boolean hasFailed()
	{
		return RequestStatus.State.FAILED == getState();
	}
	
	public Instant getStartTime()
	{
		return startTime;
	}
	
	public Instant getStopTime()
	{
		return stopTime;
	}
	
	/**
	 * Gets the time elapsed since the request started until it completed, was cancelled
	 * or is still running.
	 * @return
	 */
	public Duration elapsedTime()
	{
		if (null == startTime)
			return Duration.ZERO;
		
		if (null == stopTime)
			return Duration.between(startTime, Instant.now());
		else
			return Duration.between(startTime, stopTime);
	}
	
	/**
	 * Gets any error that caused the request to fail, is only valid when hasFailed() returns true
	 * 
	 * @return
	 */
	public Throwable getError()
	{
		return error;
	}
	
	/**
	 * Examines the state and throws an exception if the request has been cancelled,
	 * indicating processing should stop.
	 * 
	 * @throws CancellationException
	 */
	public void checkCancellation() throws CancellationException
	{
		if (hasCanceled())
			throw new CancellationException(requestEnvironment.getRequestID(), cancelReason);		
	}
	
	@Override
	public String toString()
	{
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("requestType", requestType)
				.append("requestId", requestEnvironment.getRequestID())		
				.append("state", state.get())
				.append("startTime", startTime)
				.append("stopTime", stopTime)
				.append("error", error)
				.append("cancelReason", cancelReason)
				.build();
	}
	
	/**
	 * Marks the request as started. This should be called before any processing starts.
	 * 	
	 * @return true if succeeded and false if the request was previously started
	 */
	boolean start()
	{
		// Compare-and-set makes a second start return false, so registration happens once.
		if (state.compareAndSet(State.PENDING, State.RUNNING))
		{
			startTime = Instant.now();
			// Registered under the request id so cancelInXQE can find it by the same id.
			registerInXQE();
			return true;
		}
		else
			return false;
	}
	
	void setTimeoutFuture(ScheduledFuture<?> theFuture)
	{
		timeoutFuture = theFuture;
	}
	
	/**
	 * Cancels any outstanding timeout future, if it exists.
	 */
	private void cancelTimeoutFuture()
	{
		// Read into a local so a concurrent clear cannot cause a null dereference between the
		// check and the call.
		ScheduledFuture<?> future = timeoutFuture;
		if (null != future)
		{
			// false leaves a running timeout task uninterrupted; timeout() fails its
			// compare-and-set once the state has left RUNNING.
			future.cancel(false);
			timeoutFuture = null;
		}
	}
	
	/**
	 * Completes the request normally
	 * 
	 * @return true if request was running and now completed
	 */
	boolean complete()
	{
		// Unlike fail and cancel, normal completion does not call cancelInXQE.
		if (state.compareAndSet(State.RUNNING, State.COMPLETED))
		{	
			stopTime = Instant.now();			
			cancelTimeoutFuture();
		
			return true;
		}
		else 
			return false;
	}

	/**
	 * Fails the request
	 * 
	 * @param  reason not null
	 * @return true if request was running and now failed
	 */
	boolean fail(Throwable reason)
	{		
		if (state.compareAndSet(State.RUNNING, State.FAILED))
		{		
			stopTime = Instant.now();
			error = reason;

			cancelTimeoutFuture();
			cancelInXQE();
			
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Cancels the request.
	 * @return true if the request could be cancelled.
	 */
	boolean cancel(CancellationReason reason)
	{
		if (state.compareAndSet(State.RUNNING, State.CANCELED))
		{
			// Set before stopTime and before leaving this method; checkCancellation may see
			// CANCELED a moment before the reason is written.
			cancelReason = reason;			
			stopTime = Instant.now();						
			cancelTimeoutFuture();
			cancelInXQE();
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Internal method called once the timeout future has fired
	 * 
	 * @return true if the request was running and now timed out
	 */
	boolean timeout()
	{
		if (state.compareAndSet(State.RUNNING, State.TIMED_OUT))
		{
			stopTime = Instant.now();			
			// Runs inside the timeout task itself, so the future is only cleared, not canceled.
			timeoutFuture = null;
			cancelInXQE();	
		
			return true;
		}
		else
			return false;
	}
	
	private void registerInXQE()
	{
		final ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
		final CancelableRequestRegistry cancelableRegistry = executionEnvironment.getCancelableRequestRegistry();
		cancelableRegistry.registerCancelable(requestEnvironment.getRequestID(), executionEnvironment.getCancelManager());
	}
	
	private void cancelInXQE()
	{
		final ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
		final CancelableRequestRegistry cancelableRegistry = executionEnvironment.getCancelableRequestRegistry();
		cancelableRegistry.cancel(requestEnvironment.getRequestID());
	}
}
