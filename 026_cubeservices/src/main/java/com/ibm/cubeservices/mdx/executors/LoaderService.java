/*
 * Runs loader work for sessions on a thread pool taken from the query service. The constructor
 * copies the query service's pool limits and queue into static fields. startLoaderService then
 * fetches that executor and refuses to start unless its sizes and keep-alive match those copies.
 * The open/closed "door" state also belongs to the query service: execLoader waits in one-second
 * steps until it is open, and lockStationForCubeLoad closes it under the door lock so a cube load
 * can go ahead. Cancellation is checked before and between waits, and rejected submissions go back
 * to the worker or end the session.
 */
package com.ibm.cubeservices.mdx.executors;

import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoaderService {
	private static final int MIN_CONCURRENCY = QueryService.getMinConcurrency();
	/**
	 * All state is static, so each constructed instance overwrites it and the static methods see
	 * the last one.
	 */
	private static LoaderCommon loaderSys;
	private static ThreadPoolExecutor loaderService;
	private static LinkedBlockingQueue<Runnable> loaderStation;
	private static int loaderMinAct;
	private static int loaderMaxAct;
	private static long loaderKeepAlive;

	public static int getMinConcurrency() {
		return MIN_CONCURRENCY;
	}
	private LoaderService() {
	}
	public static boolean isOpen() {
		return loaderSys.getQueryService().isOpen();
	}
	public static boolean open() {
		return loaderSys.getQueryService().open();
	}
	public static boolean close() {
		return loaderSys.getQueryService().close();
	}
	public static Object getDoor() {
		return loaderSys.getQueryService().getDoor();
	}
	public LoaderService(LoaderCommon sys) {
		loaderSys = sys;
		loaderSys.getQueryService();
		loaderMinAct = QueryService.getQueryMinActive();
		loaderMaxAct = QueryService.getQueryMaxActive();
		loaderKeepAlive = QueryService.getQueryKeepAlive();
		loaderStation = QueryService.getQueryStation();
	}
	public static int getLoaderMinActive() {
		return loaderMinAct;
	}
	public static int getLoaderMaxActive() {
		return loaderMaxAct;
	}
	public static long getLoaderKeepAlive() {
		return loaderKeepAlive;
	}
	public static LoaderCommon getLoaderSys() {
		return loaderSys;
	}
	/**
	 * loaderService is assigned only here, so the exec methods depend on this having run first.
	 * Each failed check logs message 2260 with its own detail value.
	 */
	protected boolean startLoaderService() {
		QueryService queryService = loaderSys.getQueryService();
		LogCommon mdxLogger = loaderSys.getLog();

		if (queryService == null) {
			LogCommon.print(2260, new Object[] { new Integer( 4) });
			return false;
		}
		loaderService = queryService.getQueryService();
		if (loaderMinAct != loaderService.getCorePoolSize()) {
			LogCommon.print(2260, new Object[] { new Integer( 5) });
			return false;
		}
		if (loaderMaxAct != loaderService.getMaximumPoolSize()) {
			LogCommon.print(2260, new Object[] { new Integer( 6) });
			return false;
		}
		// The comparison is in milliseconds, so loaderKeepAlive must be held in ms: a pool with a
		// 60 s keep-alive reports 60000.
		if (loaderKeepAlive != loaderService.getKeepAliveTime(TimeUnit.MILLISECONDS)) {
			LogCommon.print(2260, new Object[] { new Integer( 7) });
			return false;
		}
		LogCommon.print(2238, loaderMinAct, loaderMaxAct, loaderKeepAlive);
		return true;
	}
	protected List<Runnable> stopLoaderService(boolean immediate) {
		return null;
	}

	/**
	 * The task is attached to the session before waiting so a cancel can reach it; the cancel
	 * paths detach it again. Returns true only once the pool has accepted the task.
	 */
	public boolean execLoader(Session s) {
		if (s.isCancelled()) {
			s.resetCubeContext();
			LogCommon mdxLogger = loaderSys.getLog();
			LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
			return false;
		}

		LoaderWorker loaderWorker = loaderSys.produceLoaderWorker(s);
		FutureTask<Session> loaderTask = new FutureTask<Session>(loaderWorker);
		s.setTask(loaderTask);
		loaderWorker.setLoaderTask(loaderTask);
		// x counts one-second sleeps; on the 61st it logs a still-waiting message and restarts, so
		// the message repeats about every 61 seconds while the door stays closed.
		int x = 0;
		while (! isOpen()) {
			if (s.isCancelled()) {
				s.resetCubeContext();
				s.setTask(null);
				LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
				return false;
			}
		   	try {
		   		Thread.sleep(1000); // 1 second
		   	} catch (InterruptedException e) {
		   		if (s.isCancelled()) {
		   			s.resetCubeContext();
		   			s.setTask(null);
		   			LogCommon mdxLogger = loaderSys.getLog();
					LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
		   		}
		   		LogCommon mdxLogger = loaderSys.getLog();
					LogCommon.print(90094, s.getId(), s.getStatmentId(), s.getUserName());
		   		return false;
	   		}
			if (++x > 60) {
				LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(90087, s.getId(), s.getStatmentId(), s.getUserName());
				x = 0;
			}
		}
		// Checked again because a cancel may arrive during the last sleep before the door opened.
		if (s.isCancelled()) {
			s.resetCubeContext();
			s.setTask(null);
			LogCommon mdxLogger = loaderSys.getLog();
			LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
			return false;
		}
		try {
			loaderService.execute(loaderTask);
			return true;
		} catch (RejectedExecutionException ex) {
			loaderWorker.execRejected(s);
			return false;
		}
	}
	/**
	 * Returns whatever setCancelled reports and logs a different message for each outcome.
	 */
	public boolean cancel(Session s) {
			boolean succ = s.setCancelled(false);
			LogCommon mdxLogger = loaderSys.getLog();
			if (! succ) {
				LogCommon.print(59995, s.getId(), s.getStatmentId(), s.getUserName(), s.getCommand());
				return succ;
			}
			LogCommon.print(59998, s.getId(), s.getStatmentId(), s.getStatus(), s.getOp(), s.getUserName(), s.getCommand());
			return succ;
	}
	/**
	 * Returns 0 once this session closed the door, 10 when the wait budget runs out, -8 on cancel
	 * and -6 on interrupt. waitLeft drops by one per one-second attempt: a wait time of 3 gives
	 * attempts at 0, 1 and 2 seconds, then 10. A wait time of 0 or less still gets one attempt.
	 */
	public static int lockStationForCubeLoad(Session s) {
	   	int x = 0;
    	boolean closedTheDoor = false;
	    long waitLeft = s.getWaitTime();
		do {
			if (s.isCancelled()) {
				s.resetCubeContext();
				s.setTask(null);
		   		LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
				return -8;
			}
			// Checking and closing under the door monitor means two loaders cannot both see it
			// open and both act as its closer.
			synchronized (getDoor()) {							// grab lock
				if (isOpen())
					closedTheDoor = close();
			}
	    	if (closedTheDoor) {
	    		LogCommon mdxLogger = loaderSys.getLog();
	    		LogCommon.print(90089, s.getId(), s.getStatmentId(), s.getUserName());
	    		break;
	    	}
	    	if (--waitLeft <= 0) {
   				return 10;
	    	}
	    	try {
		    	if (s.isCancelled()) {
					s.resetCubeContext();
					s.setTask(null);
			   		LogCommon mdxLogger = loaderSys.getLog();
					LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
					return -8;
				}
		    	Thread.sleep(1000); // 1 second
	    	} catch (InterruptedException e) {
	    		if (s.isCancelled()) {
	    			s.resetCubeContext();
	    			LogCommon mdxLogger = loaderSys.getLog();
					LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
	    		}
		    	return -6; 
		    }
			if (++x > 60) {
				LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(90088, s.getId(), s.getStatmentId(), s.getUserName());
				x = 0;
			}
	    } while (! closedTheDoor);
		return 0; 
	}	
	/**
	 * Builds the task without submitting it; it is meant to be passed to execLoadCube(FutureTask,
	 * Session) later.
	 */
	public FutureTask<Session> produceDelayedLoadTask(String cubeName) {
		LoadCubeWorker loaderWorker = loaderSys.produceLoadCubeWorker(cubeName);
		FutureTask<Session> loaderTask = new FutureTask<Session>(loaderWorker);
		loaderWorker.setLoaderTask(loaderTask);
		return loaderTask;
	}
	public boolean execLoadCube(Session s) {
		LoadCubeWorker loaderWorker = loaderSys.produceLoadCubeWorker(s);
		FutureTask<Session> loaderTask = new FutureTask<Session>(loaderWorker);
		loaderWorker.setLoaderTask(loaderTask);
		// The worker is stored on the session so later code working with the session can reach it.
		s.setWorkObject(loaderWorker);
		return execLoadCube(loaderTask, s);
	}
	/**
	 * If the pool rejects the task, it tries to reopen the door and logs whether that worked. It
	 * then records a dispatch error on the session and terminates it.
	 */
	public boolean execLoadCube(FutureTask<Session> loaderTask, Session s) {
		try {
			loaderService.execute(loaderTask);
			return true;
		} catch (RejectedExecutionException ex) {
			if (! open()) {
				LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(90090, s.getId(), s.getStatmentId(), s.getUserName());
			} else {
				LogCommon mdxLogger = loaderSys.getLog();
				LogCommon.print(90091, s.getId(), s.getStatmentId(), s.getUserName());
			}
			s.setSessError(LoaderCommon.CUBE_INIT_DISPATCH, LoaderCommon.LOADSYS_SUBMIT_ERR);
			LogCommon mdxLogger = loaderSys.getLog();
			LogCommon.print(1873,s.getId(), s.getStatmentId(), s.getStatus(), s.getOp(), s.getError(), s.getUserName(), s.getParent().getId(), loaderSys.getComSys().getNumOfSessions());
			loaderSys.getComSys().terminateSession(s);
			return false;
		}
	}
	/**
	 * Unlike execLoader, this neither waits for the door nor checks for cancellation; a rejection
	 * is left to the worker.
	 */
	public boolean execLoadDim(Session s) {
		LoadDimWorker loaderWorker = loaderSys.produceLoadDimWorker(s);
		FutureTask<Session> loaderTask = new FutureTask<Session>(loaderWorker);
		loaderWorker.setLoaderTask(loaderTask);
		try {
			loaderService.execute(loaderTask);
			return true;
		} catch (RejectedExecutionException ex) {
			loaderWorker.execRejected(s);
			return false;
		}
	}
}
