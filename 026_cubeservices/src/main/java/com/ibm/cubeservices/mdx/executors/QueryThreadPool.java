package com.ibm.cubeservices.mdx.executors;

import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A query thread pool is a parameterized
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor}.
 */
public class  QueryThreadPool
extends       ThreadPoolExecutor {
	
	private QueryService   queryService;
	
	/**
	 * The queue is kept to report its length; the cast in the constructor requires a
	 * LinkedBlockingQueue or it throws ClassCastException.
	 */
	private LinkedBlockingQueue<Runnable> queue;
	
	protected LinkedBlockingQueue<Runnable> getQueryStation() {
		return queue;
	}

	/**
	 * Simply assign variables from query service.
	 * 
	 * @param p_queryService the query service.
	 * @param p_queue the query queue assigned.
	 * @param minActive the minimum number of queries served simultaneously.
	 * @param maxActive the maximum number of queries served simultaneously.
	 * @param keepAlive the time in ms an idle thread above the core size is kept.
	 */
	public QueryThreadPool(QueryService             p_queryService,
			               BlockingQueue<Runnable>  p_queue,
			               int                      minActive, int maxActive,
			               long                     keepAlive) {
		// The factory is taken from the service before the super constructor returns, so the
		// service must be fully set up first.
		super(minActive, maxActive, keepAlive,
			  TimeUnit.MILLISECONDS,
			  p_queue, p_queryService.getQueryFactory());
		queryService = p_queryService;
		queue = (LinkedBlockingQueue<Runnable>) p_queue;
	}
	/**
	 * Start the query service. This prestarts all core threads and checks
	 * that their number matches the minimum concurrency.
	 */
	protected boolean start() {
		queryService.getQuerySys().getLog();
		// Parameters are read from the service statics, which the constructor also received; the
		// count compared below is the service's minimum.
		int minActive = queryService.getQueryMinActive();
		int maxActive = queryService.getQueryMaxActive();
		long keepAlive = queryService.getQueryKeepAlive();
		// prestartAllCoreThreads returns the number of threads started by this call, so a second
		// call returns 0 and the check fails.
		int coreThreads = prestartAllCoreThreads();
		if (coreThreads == minActive) {
			LogCommon.print(2227, minActive, maxActive, keepAlive);
			return true;
		}
		LogCommon.print(2228, new Object[] { 0 });
		return false;
	}
	
	/**
	 * Stop the query server immediately. The queue station is emptied
	 * and all the threads in the server are shutdown.
	 * 
	 * @return the list of queries that never started.
	 */
	protected List<Runnable> stopNow() {
		// Running workers are interrupted; the returned list holds only queued tasks that never
		// started.
		List<Runnable> activeTasks = shutdownNow();
		return activeTasks;
	}
	/**
	 * Stop the query service. The service shall accept no new queries
	 * but shall let all the commands in the pool be computed first.
	 */
	protected void stop() {
		// Queued work still runs to completion; new submissions are rejected, which execQuery
		// reports as false.
		shutdown();
	}
}
