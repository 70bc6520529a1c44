/*
 * Runs session work on two thread pools, one for query sessions and one for admin sessions, each
 * fed by its own unbounded queue. The constructor stores the pool sizing, keep-alive and
 * concurrency settings in static fields, so every instance shares the values from the most recent
 * construction. The start methods build the pools, and the stop methods shut them down. Listeners
 * call execCom to wrap a session's worker in a FutureTask and submit it to the pool that matches
 * the session. Two thread factories name and set the priority of the worker threads each pool
 * creates.
 */
package com.ibm.cubeservices.mdx.comms;

import com.ibm.cubeservices.mdx.common.Session;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ComService
{	
	/**
	 * Static state is overwritten by each constructor call; the getters report whatever the last
	 * construction set.
	 */
	private static ComCommon comSys;
	
	private static ComThreadPool queryService;
	private static ComThreadPool adminService;

	protected static LinkedBlockingQueue<Runnable> queryStation;
	protected static LinkedBlockingQueue<Runnable> adminStation;
	
	private static int queryMinAct;
	private static int queryMaxAct;

	private static int adminMinAct;
	private static int adminMaxAct;
	
	private static long queryKeepAlive;
	private static long adminKeepAlive;

	private static int  actualConcurrency;
	
	public ComCommon getComSys()
	{
		return comSys;
	}
	
	public static ComThreadPool getComThreadPool()
	{
		return queryService;
	}
	
	public static LinkedBlockingQueue<Runnable> getQueryStation()
	{
		return queryStation;
	}

	/**
	 * Static shortcut that returns only the query keep-alive.
	 */
	public static long getKeepAlive()
	{
		return queryKeepAlive;
	}

	@SuppressWarnings("unused")
	private ComService()
	{
	}

	public ComService (ComCommon	sys,
				   int		queryMinActive, int queryMaxActive, long queryKeepAliveTime,
				   int		adminMinActive, int adminMaxActive, long adminKeepAliveTime,
				   int		concurrency)
	{
		comSys 	  = sys;
		
		queryMinAct   = queryMinActive;
		queryMaxAct   = queryMaxActive;
		
		adminMinAct   = adminMinActive;
		adminMaxAct   = adminMaxActive;
		
		queryKeepAlive = queryKeepAliveTime;
		adminKeepAlive = adminKeepAliveTime;
				
		queryStation = new LinkedBlockingQueue<Runnable>();
		adminStation = new LinkedBlockingQueue<Runnable>();
		
		actualConcurrency = concurrency;
	}

	public int getQueryComMinActive()
	{
		return queryMinAct;
	}
	
	public int getAdminComMinActive()
	{
		return adminMinAct;
	}

	public int getQueryComMaxActive()
	{
		return queryMaxAct;
	}
	
	public int getAdminComMaxActive()
	{
		return adminMaxAct;
	}
	
	public long getQueryComKeepAlive()
	{
		return queryKeepAlive;
	}
	
	public long getAdminComKeepAlive()
	{
		return adminKeepAlive;
	}
	
	public int getActualConcurrency()
	{
		return actualConcurrency;
	}

	protected boolean startQueryService()
	{
		// A concurrency of 0 keeps the configured min and max. Any other value fixes the query
		// pool at exactly that many threads; for example, 8 gives min 8 and max 8.
		if (actualConcurrency == 0)
			queryService = new ComThreadPool(this, queryStation, queryMinAct, queryMaxAct, queryKeepAlive, 2);
		else
			queryService = new ComThreadPool(this, queryStation, actualConcurrency, actualConcurrency, queryKeepAlive, 2);
				
		return queryService.start();
	}

	protected boolean startAdminService()
	{		
		adminService = new ComThreadPool(this, adminStation, adminMinAct, adminMaxAct, adminKeepAlive, 4);	
		return adminService.start();
	}

	protected List<Runnable> stopQueryService(boolean immediate)
	{
		if (immediate)
		{
			// Returns the task list from stopNow. The graceful path returns null instead, so
			// callers must handle null.
			List<Runnable> activeTasks  = queryService.stopNow();
			
			return activeTasks;
		}
		queryService.stop();
		
		return null;
	}

	protected List<Runnable> stopAdminService(boolean immediate)
	{
		if (immediate)
		{
			List<Runnable> activeTasks  = adminService.stopNow();
			
			return activeTasks;
		}
		adminService.stop();
		
		return null;
	}
			
	/**
	 * Returns true once the task has been queued and false if the pool rejects it. retry controls
	 * whether execRejected runs on rejection, so a caller that retries can suppress it.
	 */
	public boolean execCom (Session s, boolean retry)
	{		
		// produce new FutureTask with com worker
		ComWorker comWorker = comSys.produceComWorker(s);	
				
		// The task is stored on both the session and the worker before submission, so each can
		// reach it as soon as a pool thread starts running it.
		FutureTask<Session> comTask = new FutureTask<Session>(comWorker);
		
		// set task as session's current running task and enqueue it into thread pool
		s.setTask(comTask);
		comWorker.setComTask(comTask);
		
		try
		{
			if (s.isQuerySession())	
				queryService.execute(comTask);
			else
				adminService.execute(comTask);
			
			// The statement id advances only after a successful submit, and only for non-output
			// sessions.
			if (!s.isOutput())
				s.incrementStatementId();
		}
		catch (RejectedExecutionException e)
		{					
			if (!retry)
				comWorker.execRejected();
			
			return false;		
		}
		
		// Runs only on success, for the queue of the pool just used.
		comSys.checkQueueSize(s.isQuerySession());

		return true;	
	}

	public boolean cancel (Session s)
	{
		// setCancelled decides the outcome. A failure logs 59995 with the session identity, and a
		// success logs 59996 with the INPUT or OUTPUT mode, status and op.
		boolean succ = s.setCancelled(false);		
		
		if (!succ)
		{
	
			comSys.getLog().print(59995,
									s.getId(), s.getStatmentId(), s.getUserName(), s.getCommand());
			
			return succ;
		}
		
		String mode = "INPUT";
		if (s.isOutput())
			mode = "OUTPUT";
		
		comSys.getLog().print(59996,
								mode, s.getId(), s.getStatmentId(),
								s.getStatus(), s.getOp(), s.getUserName(), s.getCommand());		
		return succ;
	}

	static class ComAdminThreadFactory implements ThreadFactory 
	{
		final static int WORKER_PRIORITY =  ComCommon.getAdminComWorkerPriority();
		/**
		 * Static, so each new factory instance takes the next pool number, for example
		 * acom-1-worker-1, then acom-2-worker-1 for the next factory.
		 */
		final static AtomicInteger poolNumber = new AtomicInteger(1);
		final ThreadGroup group;
		final AtomicInteger threadNumber = new AtomicInteger(1);
		final String namePrefix;

		ComAdminThreadFactory()
		{
			SecurityManager s = System.getSecurityManager();
			// Threads join the security manager's thread group when one is installed, and
			// otherwise the creating thread's group.
			group = (s != null)? s.getThreadGroup() :
								 Thread.currentThread().getThreadGroup();
			namePrefix = "acom-" + poolNumber.getAndIncrement() + "-worker-";
		}

		public Thread newThread(Runnable r) 
		{
			// A stack size of 0 makes the Thread constructor ignore that argument.
			Thread t = new Thread(group, r,
								  namePrefix + threadNumber.getAndIncrement(),
								  0);
	
			// Workers are always non-daemon, even when the creating thread is a daemon, which
			// would otherwise pass that property on.
			if (t.isDaemon())
				t.setDaemon(false);
	
			t.setPriority(WORKER_PRIORITY);
			return t;
		}
	}
	
	static class ComQueryThreadFactory implements ThreadFactory 
	{
		final static int WORKER_PRIORITY =  ComCommon.getQueryComWorkerPriority();
		final static AtomicInteger poolNumber = new AtomicInteger(1);
		final ThreadGroup group;
		final AtomicInteger threadNumber = new AtomicInteger(1);
		final String namePrefix;

		ComQueryThreadFactory()
		{
			SecurityManager s = System.getSecurityManager();
			group = (s != null)? s.getThreadGroup() :
								 Thread.currentThread().getThreadGroup();
			namePrefix = "qcom-" + poolNumber.getAndIncrement() + "-worker-";
		}

		public Thread newThread (Runnable r) 
		{
			// Same construction as the admin factory, with the qcom prefix and the query worker
			// priority.
			Thread t = new Thread(group, r,
								  namePrefix + threadNumber.getAndIncrement(),
								  0);
			if (t.isDaemon())
				t.setDaemon(false);
	
			t.setPriority(WORKER_PRIORITY);
			return t;
		}
	}
	
	/**
	 * A new factory is created on every call, so each call advances the pool number in the thread
	 * names.
	 */
	protected ThreadFactory getAdminFactory()
	{
		return new ComAdminThreadFactory();
	}
	
	protected ThreadFactory getQueryFactory()
	{	
		return new ComQueryThreadFactory();
	}
}
