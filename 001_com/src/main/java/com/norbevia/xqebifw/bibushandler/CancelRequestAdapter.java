/*
 * Handles a cancel request by reading the target request id from the envelope body, starting a
 * background monitor for that request's threads, and then asking the cancelable-request registry
 * to cancel it. The monitor, CancelLogger, takes the thread queue for the request from
 * DQThreadContext when it is constructed on the calling thread. When it runs on the shared thread
 * pool, it re-checks that queue up to maxTries times, sleeping iterationWaitTime between checks.
 * It then logs either success or the id, state and stack of each thread still listed, and removes
 * the request's thread entries. Both timing values are read from XQE configuration when the
 * adapter is constructed.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqebifw.cubingservices.DQThreadContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.dom4j.Element;

/**
 * Adapter to handle XQE canceling of a pending or active request.
 *
 */
public class CancelRequestAdapter extends RequestAdapter 
{
	/**
	 * Name of XML cancel element.
	 */
	public static final String CANCEL_ELEMENT_NAME = "cancel";
	/**
	 * Default wait between checks, in milliseconds; with the default of 60 checks the monitor
	 * watches for about 60 seconds.
	 */
	private static final int CANCEL_ITERATION_INTERVAL = 1000;
	private static final int CANCEL_MAX_CHECK_ITERATIONS = 60;
	int iterationWaitTime = CANCEL_ITERATION_INTERVAL; // in ms
	int maxTries = CANCEL_MAX_CHECK_ITERATIONS;
	private ThreadPool cancelLoggingThreadPool = null;

	private static final String ID = "id=";
	private static final String NAME = " name=";
	private static final String NEWLINE = "\n";
	
	/**
	 * Created on first use with ERROR as its level, so the INFO-gated thread listings below are
	 * built only when tracing is turned up.
	 */
	private static XQELogger mLogger = null;

	private static XQELogger getLogger() 
	{
		if (mLogger==null) 
		{
			mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Cancel", LogLevel.ERROR);
		}
		return mLogger;
	}

	private boolean isTracing() 
	{
		return getLogger().isOn(LogLevel.INFO);
	}

	/**
	 * Constructs a new instance of this class.
	 */
	public CancelRequestAdapter() 
	{
		super();
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// Configured values override the defaults, so the total watch time is iterationWaitTime
		// times maxTries.
		iterationWaitTime = configuration.getIntegerProperty("Cancel.CancelIterationInterval[@value]", CANCEL_ITERATION_INTERVAL);
		maxTries = configuration.getIntegerProperty("Cancel.CancelMaximumCheckIterations[@value]", CANCEL_MAX_CHECK_ITERATIONS);
	}
	
	@Override
	public ResponseAdapter executeRequest(RequestEnvironment environment) 
	{
		MetricsService.collectMetricInfo(environment, "requestType", CANCEL_ELEMENT_NAME);
		
		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
		Element cancelElement = requestEnvelope.getBody().element(CANCEL_ELEMENT_NAME);

		Element requestIDElement = cancelElement.element("requestID");
		String requestID = requestIDElement.attributeValue("value");

		getLogger().log("Attempting to cancel request " + requestID);

		CancelableRequestRegistry cancelableRequestRegistry = environment.getCancelableRequestRegistry();
		
		// A request environment without a registry has nothing to cancel through, so it is
		// reported as an internal error rather than ignored.
		if (null == cancelableRequestRegistry)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "null == cancelableRequestRegistry");
		}
		
		// The pool is fetched once and reused by later cancels until release() shuts it down and
		// clears this field.
		if (cancelLoggingThreadPool == null)
		{
			cancelLoggingThreadPool = ThreadPool.getInstance();
		}
		// The CancelLogger constructor runs here, before cancel() below, so the thread snapshot
		// reflects the request as it was before cancellation began.
		cancelLoggingThreadPool.submit(new CancelLogger(requestID));
		
		cancelableRequestRegistry.cancel(requestID);

		// A cancel produces no response body of its own.
		return NULL_RESPONSE_ADAPTER;
	}

	@Override
	public String getOperationName() 
	{
		return CANCEL_ELEMENT_NAME;
	}

	@Override
	public boolean sequentializeRequestsInSession() 
	{
		return false;
	}

	@Override
	public boolean requiresMultiRequestContext() 
	{
		return false;
	}
	
	/**
	 * The cancel request itself is not registered as cancelable.
	 */
	@Override
	protected boolean requiresCancelableRegistration()
	{
		return false;
	}
	
	/**
	 * Builds one text line per stack frame, each followed by " at", for the warning about threads
	 * that did not stop.
	 */
	private static String getStackTrace(Thread cancelThread)
	{		
		StackTraceElement[] stack = cancelThread.getStackTrace();
		StringBuilder buffer = new StringBuilder();
		for ( StackTraceElement e:stack)
		{
			buffer.append(e.toString()).append(" at\n");
		}
		return buffer.toString();
		
	}
	
	@Override
	public void release()
	{
		// Shuts down the pool and clears the field, so a later executeRequest fetches a pool
		// again.
		if (cancelLoggingThreadPool != null)
		{
			cancelLoggingThreadPool.shutdown();
			cancelLoggingThreadPool = null;
		}
	}

	/**
	 * Its call() always returns null; the result is never used, and the task exists only for its
	 * logging and cleanup.
	 */
	private class CancelLogger<V>implements Callable<V>
	{
		ConcurrentLinkedQueue<Thread> cancelThreads = null;
		String requestIdToCancel = null;
		
		CancelLogger(String requestID)
		{
			// The loop in call() re-checks this same queue object on every pass, so it ends before
			// maxTries only if the queue's contents shrink.
			cancelThreads =	DQThreadContext.getInstance().getRequestedThreads(requestID);
			requestIdToCancel = requestID;
			if (isTracing())
			{
				StringBuilder threadsInfoMessage = new StringBuilder();

				if (cancelThreads != null && (!cancelThreads.isEmpty()))
				{
					threadsInfoMessage.append("Canceling for requestId=").append(requestID);
					for (Thread t:cancelThreads)
					{
						threadsInfoMessage.append(NEWLINE).append(ID).append(t.getId()).append(NAME).append(t.getName());
					}
					getLogger().log(threadsInfoMessage.toString());
				}
				else
				{
					threadsInfoMessage.append("All threads were already canceled for requestId=").append(requestID);
					getLogger().log(threadsInfoMessage.toString());
				}
			}
		}
		
		@Override
		public V call()
		{
			if (cancelThreads!=null && (!cancelThreads.isEmpty()))
			{
				// Starts at -1 so that an exception thrown before the loop begins is reported as
				// -1 iterations.
				int iter = -1;
				try
				{
					boolean isTracing = isTracing();
					// For example, with the defaults, if the queue empties after the third sleep
					// then iter is 3 and the log reports 3000 ms; if it never empties, iter ends
					// at 60.
					for (iter = 0; iter < maxTries && (cancelThreads != null && (!cancelThreads.isEmpty())); ++iter)
					{
						if (isTracing)
						{
							StringBuilder threadsInfoMessage = new StringBuilder("Still canceling for requestId=").append(requestIdToCancel);
							for (Thread t:cancelThreads)
							{
								threadsInfoMessage.append(NEWLINE).append(ID).append(t.getId()).append(NAME).append(t.getName());
							}
							getLogger().log(threadsInfoMessage.toString());
						}
						Thread.sleep(iterationWaitTime);						
					}
				}
				catch (Exception ex)
				{
					// An interrupted sleep or any other exception is logged and ends the task, but
					// the finally block still logs the outcome and removes the thread entries.
					getLogger().log(ex);
					return null;
				}
				finally
				{		
					StringBuilder successMessage = new StringBuilder();
					// The reported time is iter multiplied by the interval, an estimate from the
					// count of sleeps rather than a measured duration.
					String iterationsTime = new StringBuilder(" iterations. Iterations time = ").append(iter*iterationWaitTime).append(" ms").append(" requestId =").append(requestIdToCancel).toString();
					successMessage.append("Info: all threads have terminated in ");
					successMessage.append(iter);
					successMessage.append(iterationsTime);
					if (cancelThreads != null && (!cancelThreads.isEmpty()))
					{
						StringBuilder message = new StringBuilder();
						message.append("Warning: not all threads have terminated in ").append(iter);
						message.append(iterationsTime).append(NEWLINE);
						//logging the remaining threads
						Thread.State currState;
						for (Thread thread:cancelThreads)
						{
							// The queue can drain while the listing is being built; in that case
							// the success message is logged instead and the listing stops.
							if (cancelThreads == null || cancelThreads.isEmpty())
							{
								getLogger().log(successMessage.toString());
								break;
							}
							currState = thread.getState();
							message.append("Thread id = " + thread.getId()+ " thread name = "+ thread.getName() + " state = " + currState.toString()).append(NEWLINE);
							message.append(getStackTrace(thread));
						}

						if (cancelThreads != null && (!cancelThreads.isEmpty()))
						{
							getLogger().log(message.toString());
						}
						else
						{
							getLogger().log(successMessage.toString());
						}
					}
					else
					{
						getLogger().log(successMessage.toString());
					}
					
					// Entries are removed whatever the outcome, so threads that never stopped are
					// no longer tracked for this request.
					DQThreadContext.getInstance().removeThreads(requestIdToCancel);						
				}
			}
			else
			{
				// No threads were recorded for the request, so there is nothing to watch or
				// remove.
				getLogger().log("All threads were canceled for requestId =" + requestIdToCancel);
				return null;
			}
			return null;
		}
	}
}
