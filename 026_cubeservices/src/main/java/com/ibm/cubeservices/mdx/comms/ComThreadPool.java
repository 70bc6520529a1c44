package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <b>ComThreadPool</b> is a wrapper for
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor}. It
 * extends <code>ThreadPoolExecutor</code> and either provides an
 * <code>AdminFactory</code> or a <code>QueryFactory</code>.
 * <p>
 * A <code>ComThreadPool</code> will either be for Admin Tasks or Query Tasks.
 * The {@link ComService} uses different configuration settings depending on the
 * type of task.
 */
public class ComThreadPool extends ThreadPoolExecutor
{
	private ComService comService;
	private int type;
	private LinkedBlockingQueue<Runnable> queue;

	public ComThreadPool(ComService p_comService,
	        BlockingQueue<Runnable> p_queue, int minActive, int maxActive,
	        long keepAlive, int p_type)
	{
		// The thread factory is chosen by type: query pools get the query factory, every other
		// type gets the admin factory.
		super(minActive, maxActive, keepAlive, TimeUnit.MILLISECONDS, p_queue,
		        Session.isQueryType(p_type) ? p_comService.getQueryFactory()
		                : p_comService.getAdminFactory());
		this.comService = p_comService;
		this.type = p_type;
		// The cast requires the queue passed in to be a LinkedBlockingQueue; any other
		// BlockingQueue fails here with a ClassCastException after the executor is already built.
		this.queue = (LinkedBlockingQueue<Runnable>) p_queue;
	}

	/**
	 * Prestarts all core threads and logs whether the pool could be started.
	 */
	protected boolean start()
	{
		ComCommon comSys = comService.getComSys();
		comSys.getLog();
		int minActive;
		int maxActive;
		long keepAlive;
		int blockingConc = comService.getActualConcurrency();

		if (Session.isQueryType(this.type))
		{
			if (blockingConc == 0)
			{
				minActive = comService.getQueryComMinActive();
				maxActive = comService.getQueryComMaxActive();
			}
			else
			{
				// If we have enhanced blocking support the number of threads
				// must equal the concurrency size
				minActive = blockingConc;
				maxActive = blockingConc;
			}
			keepAlive = comService.getQueryComKeepAlive();
		}
		else
		{
			minActive = comService.getAdminComMinActive();
			maxActive = comService.getAdminComMaxActive();
			keepAlive = comService.getAdminComKeepAlive();
		}

		// Success is judged by comparing the number of prestarted threads with the configured
		// minimum, not with the executor's own core size, so the two must agree for the pool to
		// report started.
		int coreThreads = prestartAllCoreThreads();

		if (coreThreads == minActive)
		{
			if (Session.isQueryType(this.type))
			{
				int numBufs;
				// When concurrency is fixed the buffer count logged comes from the configured
				// query maximum rather than the fixed thread count.
				if (comService.getActualConcurrency() == 0)
				{
					numBufs = maxActive;
				}
				else
				{
					numBufs = comService.getQueryComMaxActive();
				}
				// Buffer size is logged in kilobytes, e.g. 65536 bytes prints as 64.
				LogCommon.print(2203,
				        new Object[] { numBufs, comSys.getBufSize() / 1024,
				                minActive, maxActive, keepAlive });
			}
			else
			{
				LogCommon.print(2204, new Object[] {
				        maxActive, comSys.getBufSize() / 1024, minActive,
				        maxActive, keepAlive });
			}
			return true;
		}
		else
		{
			if (Session.isQueryType(this.type))
			{
				LogCommon.print(2205);
			}
			else
			{
				LogCommon.print(2206);
			}
			return false;
		}

	}

	/**
	 * Stops the pool immediately and returns the tasks that never started.
	 */
	protected List<Runnable> stopNow()
	{
		List<Runnable> activeTasks = shutdownNow();
		return activeTasks;
	}

	/**
	 * Lets queued tasks finish but accepts no new ones; returns without waiting.
	 */
	protected void stop()
	{
		shutdown();
	}
}
