package com.ibm.bi.qs.xqe.request;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Monitors the load of the executing requests and periodically updates the generated output
 * 
 */
public class LoadMonitor
{	
	/** Period between updating the metrics */
	private final Duration updatePeriod;
	
	/** RequestManager to query for data */
	private final RequestManager requestManager;
	
	/** Count of active requests */
	private int activeRequestCount = 0;
	
	/** Total running time of all executing requests */
	private Duration activeRequestElapsedTime = Duration.ZERO;
	
	/** Computed load of existing requests */
	private double requestLoad = 0;
	
	/** Instant the metrics were last updated */
	private Instant lastUpdate = Instant.now();
		
	
	
	
	/**
	 * The first update runs only after a full period from construction, since lastUpdate starts at
	 * construction time.
	 */
	public LoadMonitor(Duration theUpdatePeriod, RequestManager theRequestManager)
	{
		updatePeriod = theUpdatePeriod;	
		requestManager = theRequestManager;
	}
	
	
	/**
	 * Updates the load statistics
	 */
	public void update()
	{
		// Only run once every updatePeriod
		Duration timeSinceLastUpdate = Duration.between(lastUpdate, Instant.now());		
		// Calls within the period return early and keep the previous values.
		if (timeSinceLastUpdate.compareTo(updatePeriod) < 0)
			return;
		
		List<RequestStatus> activeRequests = requestManager.getActiveRequests();
						
		// Totals are rebuilt from scratch on each update, not accumulated across updates.
		activeRequestCount = 0;
		activeRequestElapsedTime = Duration.ZERO;
		requestLoad = 0.0;
		
		for (RequestStatus requestStatus : activeRequests)
		{						
			// Pending and finished requests still in the list are skipped.
			if (requestStatus.isRunning())
			{
				activeRequestCount++;
				Duration elapsedTime = requestStatus.elapsedTime();
				activeRequestElapsedTime = activeRequestElapsedTime.plus(elapsedTime);			

				// load is measured in seconds, computed from milliseconds
				requestLoad += elapsedTime.toMillis() / 1000.0;				
			}
		}	
		
		// Taken after the scan, so the next period is measured from the end of this update.
		lastUpdate = Instant.now();
	}
	
	public int getActiveRequestCount()
	{
		return activeRequestCount;
	}
	
	public Duration getActiveRequestElapsedTime()
	{
		return activeRequestElapsedTime;
	}
	
	public double getRequestLoad()
	{
		return requestLoad;
	}
}
