package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.comms.ComService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.protocol.ErrorMessage;

import java.nio.channels.SelectionKey;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * A query service object is responsible for initializing the query execution
 * engine and determining how to run the query execution process depending on
 * whether the server shall join the communication service already initialized ---
 * in which case it will be sharing the executor pool with the
 * communication service --- or create its own private query executor pool.
 * <p>
 * MIN_CONCURRENCY is the lowest number of core threads accepted for a
 * private query executor pool.
 * <p>
 * The {@link #QueryService QueryService} constructor creates the query station
 * (queue) or takes it over from the comm service, together with the pool
 * parameters. A pool is not started during the creation of the query service.
 * Rather the {@link #startQueryService startQueryService} method should be
 * called to initiate the query station.
 * <p>
 * The QueryService object itself is in essence unique and so are the
 * query-related fields we store here.
 */
public class QueryService {
	
/**
 * Core-thread floor for a private pool; the private constructor raises any smaller requested
 * minimum to this value.
 */
private static final int MIN_CONCURRENCY = 3;
	
	/**
	 * @return the MIN_CONCURRENCY
	 */
	public static int getMinConcurrency() {
		return MIN_CONCURRENCY;
	}
	
	private static boolean join = false;
	
	private static QueryCommon querySys;

	private static ThreadPoolExecutor queryService;
	
	private static LinkedBlockingQueue<Runnable> queryStation;
	
	private static int queryMinAct;
	
	private static int queryMaxAct;
	
	private static long queryKeepAlive;
	
	private static Available door;
	
	protected static QueryCommon getQuerySys() {
		return querySys;
	}
	
	protected static ComCommon getComSys() {
		QueryCommon querySys = getQuerySys();
		return querySys.getComSys();
	}

	protected static ThreadPoolExecutor getQueryService() {
		return queryService;
	}

	protected static LinkedBlockingQueue<Runnable> getQueryStation() {
		return queryStation;
	}
	
	/**
	 * The flag is a static field, so every Available instance shares one state and the latest
	 * constructor call resets it for all. getAndSet is a separate read and write, not an atomic
	 * swap, so two concurrent callers can both see the same old value.
	 */
	static class Available {
		private static volatile boolean available;
		Available(boolean initVal) {
			available = initVal;
		}
		public static boolean get() {
			return available;
		}
		public static boolean getAndSet(boolean value) {
			final boolean oldVal = available;
			available = value;
			return oldVal;
		}
	}
	
	/**
	 * Hands out the gate object itself, so callers can synchronize or compare against it.
	 */
	public static Object getDoor() {
		return door;
	}
	
	public static boolean isOpen() {
		return door.get();
	}
	
	/**
	 * Returns the previous state, so false means this call opened a closed gate.
	 */
	public static boolean open() {
		return door.getAndSet(true);
	}
	
	public static boolean close() {
		return door.getAndSet(false);
	}
	
	private QueryService() {
		// does nothing
	}
	
	/**
	 * Create a query service object to access a query execution pool that is
	 * shared with the communication service in which the server operates.
	 * <p>
	 * We do not start a pool as part of this constructor; the pool parameters
	 * and the query station are taken over from the communication service and
	 * checked later in startQueryService.
	 * 
	 * @param p_querySys
	 *            The query system object.
	 */
	public QueryService(QueryCommon p_querySys) {
		// All fields are static, so constructing a second QueryService overwrites the state of the
		// first.
		querySys = p_querySys;
		
		join = true;
		
		// copy overall concurrency parameters upfront to be consistent
		// with the comm service.
		ComService comService = querySys.getComService();
		
		// Core and maximum are both set to the comm service's actual concurrency, so the shared
		// pool is expected to have a fixed size; startQueryService fails if the pool does not
		// match.
		queryMinAct = comService.getActualConcurrency();
		queryMaxAct = comService.getActualConcurrency();
		queryKeepAlive = ComService.getKeepAlive();
		
		queryStation = ComService.getQueryStation();
		
		// The gate starts open, so queries are accepted as soon as the pool is running.
		door = new Available(true);
	}

	/**
	 * Create a query service object to access a query execution pool that is
	 * wholly allocated for the server.
	 * <p> We set the query-related pool parameters and create the query station.
	 * <p> We do not start the pool as part of this constructor; this is done
	 * in startQueryService.
	 * 
	 * @param p_querySys
	 *            The query system object.
	 * @param p_queryMinAct
	 *            The requested minimum number of concurrent threads.
	 * @param p_queryMaxAct
	 *            The requested maximum number of concurrent threads.
	 * @param p_queryKeepAlive
	 *            The requested keep alive time in milliseconds for idle
	 *            threads in the query pool.
	 */
	public QueryService(QueryCommon p_querySys,
			                    int p_queryMinAct, int p_queryMaxAct,
			                    long p_queryKeepAlive) {
		
		querySys = p_querySys;

		queryMinAct = p_queryMinAct;
		// The minimum is raised before the maximum is checked, so a maximum below the floor ends
		// up equal to the floor, e.g. min 1 and max 2 give 3 and 3.
		if (queryMinAct < MIN_CONCURRENCY)
			queryMinAct = MIN_CONCURRENCY;
		
		queryMaxAct = p_queryMaxAct;
		if (queryMaxAct < queryMinAct)
			queryMaxAct = queryMinAct;
		
		queryKeepAlive = p_queryKeepAlive;
		
		queryStation = new LinkedBlockingQueue<Runnable>();
		
		door = new Available(true);
	}
	
	/**
	 * @return the minimum number of active threads in the query service.
	 */
	public static int getQueryMinActive() {
		return queryMinAct;
	}
	
	/**
	 * @return the maximum number of active threads in the query service.
	 */
	public static int getQueryMaxActive() {
		return queryMaxAct;
	}
	
	/**
	 * @return the keep alive timeout value for idle query threads in the service.
	 */
	public static long getQueryKeepAlive() {
		return queryKeepAlive;
	}

	/**
	 * Start the query service. If the service is self-contained, we create
	 * the backing thread pool here and start it; in the other case, we verify
	 * that the parameters of the query service were carried over into the
	 * pool being shared.
	 * <ol>
	 * <li> 'join' is true, in that case, we just stash the pointer to the
	 * communication service pool and check its parameters.</li>
	 * <li> 'join' is false, in that case we are in fact responsible for creating
	 * the pool, and we immediately start the pool.</li>
	 * </ol>
	 */
	protected boolean startQueryService() {
		getQuerySys().getLog();
		// In join mode no pool is created; each mismatch logs message 2228 with its own code (4 to
		// 7) and makes the start fail.
		if (join) {
			ComService comService = getQuerySys().getComService();
			if (comService == null) {
				LogCommon.print(2228, new Object[] { 4 });
				return false;
			}
			queryService = comService.getComThreadPool();
			if (queryMinAct != queryService.getCorePoolSize()) {
				LogCommon.print(2228, new Object[] { 5 });
				return false;
			}
			if (queryMaxAct != queryService.getMaximumPoolSize()) {
				LogCommon.print(2228, new Object[] { 6 });
				return false;
			}
			if (queryKeepAlive != queryService
					.getKeepAliveTime(TimeUnit.MILLISECONDS)) {
				LogCommon.print(2228, new Object[] { 7 });
				return false;
			}
			LogCommon.print(2227, queryMinAct, queryMaxAct, queryKeepAlive);
			return true;
		}
		// The pool takes the queue built in the constructor and thread parameters already raised
		// to the floor.
		queryService = new QueryThreadPool(this, queryStation,
				                           queryMinAct, queryMaxAct,
				                           queryKeepAlive);
		return ((QueryThreadPool) queryService).start();
	}

	/**
	 * Stop the query service. If the service is self-contained, we stop the
	 * query pool, either immediately or after the queued work is done. If the
	 * service is a common pool, we do not perform any action.
	 * 
	 * @param immediate
	 *            Set to determine if the stop shall be done now or be stopped
	 *            later. This is ignored if we execute in common mode with the
	 *            comms service.
	 * 
	 * @return List of tasks that never started, or null if the stop is not
	 *         immediate or there are no own worker threads.
	 */
	protected List<Runnable> stopQueryService(boolean immediate) {
		// A shared pool belongs to the comm service, so stopping here would stop communication
		// too; nothing is done.
		if (join)
			return null;
		if (immediate) {
			List<Runnable> activeTasks = ((QueryThreadPool) queryService)
					.stopNow();
			return activeTasks;
		}
		((QueryThreadPool) queryService).stop();
		return null;
	}

	/**
	 * Send the query request to the query processing pool.
	 * 
	 * @param s
	 *            the session object carrying the query
	 * 
	 * @return true if sent successfully, false otherwise.
	 * 
	 */
	public boolean execQuery(Session s) {
		if (s.isCancelled()) {
			s.resetCubeContext();
			getQuerySys().getLog();
			LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
			return false;
		}
		QueryWorker queryWorker = getQuerySys().produceQueryWorker(s);
		// The task is attached to the session before submission so cancel can find and interrupt
		// it at any point after this.
		final FutureTask<Session> queryTask = new FutureTask<Session>(queryWorker);
		s.setTask(queryTask);
		queryWorker.setQueryTask(queryTask);
		int waitRounds = 0;
		// Waits in one-second steps while the gate is closed, rechecking cancellation each round;
		// the wait has no upper bound. Message 90086 is logged about once a minute, after 61
		// rounds, and then the counter restarts.
		while (!isOpen()) {
			if (s.isCancelled()) {
				s.resetCubeContext();
				s.setTask(null);
				getQuerySys().getLog();
				LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt always ends the attempt with false; the session is reset only if it
				// was also cancelled.
				if (s.isCancelled()) {
					s.resetCubeContext();
					s.setTask(null);
					getQuerySys().getLog();
					LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
				}
				getQuerySys().getLog();
				LogCommon.print(90095, s.getId(), s.getStatmentId(), s.getUserName());
				return false;
			}
			if (++waitRounds > 60) {
				getQuerySys().getLog();
				LogCommon.print(90086, s.getId(), s.getStatmentId(), s.getUserName());
				waitRounds = 0;
			}
		}
		// Cancellation is checked once more, because it may arrive between the gate opening and
		// submission.
		if (s.isCancelled()) {
			s.resetCubeContext();
			s.setTask(null);
			getQuerySys().getLog();
			LogCommon.print(59999, s.getId(), s.getStatmentId(), s.getUserName());
			return false;
		}
		try {
			queryService.execute(queryTask);
		} catch (RejectedExecutionException e) {
			queryWorker.execRejected(s);
			return false;
		}
		if (s.isQuerySession()) {
			// Queue length is read right after submission and used only for the size check and
			// tracing.
			final int qSize = queryStation.size();
			getQuerySys().checkQueueSize(qSize);
			if (getQuerySys().traceEnabled())
				getQuerySys().traceReceipt(s, -1, qSize);
		}
		return true;
	}
	
	/**
	 * Cancel an active query. The original session is marked as cancelled and
	 * its task is cancelled. A duplicate session carrying a cancellation error
	 * message then replaces the original one; it is handed back to the
	 * communication service, or, for an embedded session, to the waiting caller.
	 * Finally any SQL statement still running for the session is cancelled.
	 * 
	 * @param originSess the initial session object
	 * @return true if the session was successfully cancelled, false otherwise.
	 */
	public boolean cancel(Session originSess) {
		getQuerySys().getLog();
        Session cancelSess;
        boolean succ = false;
        FutureTask<Session> taskSess = originSess.getTask();
        boolean embedded = originSess.isEmbedded();
        // The duplicate is taken before the original is marked cancelled, so it can carry the
        // error reply. preventCancel keeps the duplicate itself from being cancelled while it is
        // delivered.
        cancelSess = originSess.duplicate();
        cancelSess.preventCancel();
        // If the session cannot be marked cancelled, nothing else is done and false is returned.
        succ = originSess.setCancelled(true);
        if (!succ) {
			LogCommon.print(59995, originSess.getId(),
					originSess.getStatmentId(), originSess.getUserName(),
					originSess.getCommand());
            return succ;
        }
		// Without a task there is nothing to cancel, and the method returns false even though the
		// session is already marked cancelled.
		succ = false; // now depends on the status of the encompassing task
    	LogCommon.print(59997, cancelSess.getId(), cancelSess.getStatmentId(),
						cancelSess.getStatus(),
						cancelSess.getOp(),
						cancelSess.getUserName(),
						cancelSess.getCommand());
        if (taskSess != null) {
        	originSess.setTask(null);
			// A task that has already finished still counts as a successful cancel.
			succ = (taskSess.cancel(true) || (taskSess.isDone()));
        }
        if (!succ) {
            return succ;
        }
		LogCommon.print(59995, cancelSess.getId(), cancelSess.getStatmentId(),
                        cancelSess.getUserName(), cancelSess.getCommand());
        cancelSess.setOutput(true);
        cancelSess.setLastOutputMessage(new ErrorMessage(new CubeException.CancelException(cancelSess)));
        // The duplicate replaces the original in the session registry and on the selection key, so
        // later network events reach the session holding the error.
        getComSys().replaceSessionWithDuplicate(cancelSess);
        SelectionKey sk = cancelSess.getSelKey();
        if (sk != null) {
            sk.attach(cancelSess);
        }
        if (!embedded) { 
			ComService comService = getComSys().getComService();
			int tries = 0;
			// Delivery is retried up to about 100 times, 10 ms apart. With tracing on, each round is
			// traced with the count before the shared increment. On the 100th try the session gets
			// error 13/3, message 2229 is logged and the session is terminated.
			while (!comService.execCom(cancelSess, true)) {
				if (tries < 100) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogCommon.print(90118, cancelSess.getId(), cancelSess.getStatmentId());
						return false;
					}
				}
				if (tries >= 100) {
					cancelSess.setSessError(13, 3);
	                 LogCommon.print(2229, new Object[] {
							100, cancelSess.getId(),
							cancelSess.getStatmentId(), cancelSess.getStatus(),
							cancelSess.getOp(), cancelSess.getError(),
							cancelSess.getTimesUnavailable(),
							getComSys().getNumOfSessions(), cancelSess.getCommand() });
					getComSys().terminateSession(cancelSess);
					succ = false;
					break;
				} else {
					if (getQuerySys().traceEnabled()) {
						int qSize = getQueryStation().size();
						getQuerySys().traceDelivery(cancelSess, tries - 1, qSize);
					}
				}
				tries++;
			}
        }
		else {
			// An embedded caller waits on the dispatch latch; the duplicate is stored first so the
			// caller reads the error reply after the countdown.
			originSess.setSession(cancelSess);
			originSess.getDispatched().countDown();
		}
		cancelSess.allowCancel();
		// The SQL statement is cancelled last, and any failure is ignored, since the task is
		// already cancelled.
		Statement sqlStmnt = originSess.getSQLstatement(); // obtain the statement being executed
		if (sqlStmnt != null) {
			originSess.setSQLstatement(null);
			try {
				sqlStmnt.cancel(); // cancel the active statement
			} catch (SQLException sqle) {
				// nothing to do.
			}
		}
        return succ;
	}
	
	/**
	 * @return the query worker thread factory.
	 */
	protected ThreadFactory getQueryFactory() {
		return new QueryThreadFactory();
	}
	
	static class QueryThreadFactory implements ThreadFactory {
		/**
		 * Read once when the class is initialized, so the query system must exist before the first
		 * factory is created.
		 */
		static final int WORKER_PRIORITY = getComSys().getQueryWorkerPriority();
		static final AtomicInteger poolNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        QueryThreadFactory() {
        	SecurityManager s = System.getSecurityManager();
        	group = (s != null)? s.getThreadGroup() :
        		                 Thread.currentThread().getThreadGroup();
        	// Each factory gets its own pool number, so thread names look like mdxq-1-worker-1,
        	// mdxq-1-worker-2, then mdxq-2-worker-1.
        	namePrefix = "mdxq-"
        			   + poolNumber.getAndIncrement()
        			   +"-worker-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                                  namePrefix + threadNumber.getAndIncrement(),
                                  0);
            // Workers are forced to be non-daemon, so live pool threads keep the JVM running until
            // the pool is shut down.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != WORKER_PRIORITY)
                t.setPriority(WORKER_PRIORITY);
            return t;
        }
    }
}
