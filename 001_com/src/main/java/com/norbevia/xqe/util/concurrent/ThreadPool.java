package com.norbevia.xqe.util.concurrent;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An application-wide singleton thread pool. Its size is read from the XQE
 * configuration, or derived from the number of processors and the JVM
 * architecture (<code>sun.arch.data.model</code>). Tasks that cannot be
 * handed to a thread are run by the caller. Task start, end and timing are
 * written to the debug log.
 */
public final class ThreadPool extends ThreadPoolExecutor {

	/** 
	 * Constant defining 64-bit arch. 
	 */
	private static final int ARCH_64_BIT     = 64;

	/**
	 * Keep alive time in seconds for idle threads above the core pool size.
	 */
	private static final int KEEP_ALIVE_TIME = 10;

	/**
	 * Statically defined to allow the ThreadPool to initialize from within
	 * a static context.
	 */
	private static ThreadPool threadPool;

	static {
		// Runs when the class is loaded. A configuration failure here makes the class unusable.
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		int maxWorkerThreads = configuration.getIntegerProperty("queryExecution.parallelism.maxWorkerThreads[@value]",0);

		// A configured value of 0, or no value at all, means the size is derived. For example, 4
		// processors give 9 threads, or 18 on a 64-bit JVM.
		if ( maxWorkerThreads == 0 ) {
			// Not configured: use twice the number of processors plus one.
			maxWorkerThreads = Runtime.getRuntime().availableProcessors() * 2 + 1;

			// Double the pool size on a 64-bit JVM.
			int arch = Integer.getInteger("sun.arch.data.model", 0);
			if(arch == ARCH_64_BIT){
				maxWorkerThreads *= 2;
			}
		}

		// The maximum pool size is twice the core size.
		threadPool = new ThreadPool(maxWorkerThreads, maxWorkerThreads * 2);
	}

	/**
	 * Event start time, changes for each thread.
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

	/**
	 * Total number of tasks run.
	 */
	private final AtomicLong        numTasks  = new AtomicLong();

	/**
	 * Total time of all tasks run.
	 */
	private final AtomicLong        totalTime = new AtomicLong();

	/**
	 * Returns the singleton instance of this thread pool.
	 *
	 */
	public static ThreadPool getInstance() {
		return threadPool;
	}

	/**
	 * Constructs the pool with the given core and maximum pool sizes, giving
	 * each thread a unique name for debugging.
	 */
	private ThreadPool(int corePoolSize, int maxPoolSize) {
		super(corePoolSize,
				maxPoolSize,
				KEEP_ALIVE_TIME,
				TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>(),
				new ThreadPoolTaskFactory("XQEThreadPool"), 
				new CallerRunsPolicy());
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute
	 */
	@Override protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		XQEDebugLog.out.println(String.format("Thread %s: start %s", t, r));
		// The start time is kept in a ThreadLocal because before and after run on the same worker
		// thread.
		startTime.set(System.nanoTime());
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute
	 */
	@Override protected void afterExecute(Runnable r, Throwable t) {
		try {
			long endTime = System.nanoTime();
			// This assumes beforeExecute set the start time on this thread. If it failed before
			// the set, unboxing the null start time would throw.
			long taskTime = endTime - startTime.get();
			numTasks.incrementAndGet();
			totalTime.addAndGet(taskTime);
			XQEDebugLog.out.println(String.format("Thread %s: end %s, time=%dns", r, t, taskTime));
		} finally {
			super.afterExecute(r, t);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.ThreadPoolExecutor#terminated
	 */
	@Override protected void terminated() {
		try {
			long tasks = numTasks.get();
			// The tasks == 0 check guards against division by zero.
			XQEDebugLog.out.println(String.format("Terminated: avg time=%dns", tasks == 0 ? 0L : totalTime.get() / tasks));
		} finally {
			super.terminated();
		}
	}
}
