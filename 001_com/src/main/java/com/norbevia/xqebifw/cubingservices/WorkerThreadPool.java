package com.norbevia.xqebifw.cubingservices;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of the worker threads that run the request workers of a dispatcher. The dispatcher
 * starts it once its listener is bound and stops it at shutdown; queued requests that never
 * started are dropped then.
 */
public class WorkerThreadPool extends ThreadPoolExecutor {

	private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

	public WorkerThreadPool(BlockingQueue<Runnable> queue, int minActive, int maxActive, long keepAlive) {
		// keepAlive is in milliseconds. ThreadPoolExecutor adds threads beyond minActive only when
		// the queue refuses a task, so with an unbounded queue the pool stays at minActive.
		super(minActive, maxActive, keepAlive, TimeUnit.MILLISECONDS, queue, new WorkerThreadFactory());
	}

	/**
	 * Prestarts all core threads; the pool counts as started when every core thread is up.
	 */
	public boolean start() {
		int coreThreads = prestartAllCoreThreads();
		// prestartAllCoreThreads counts only threads started by this call, so calling start() a
		// second time gets 0 and answers false unless the core size is 0.
		return coreThreads == getCorePoolSize();
	}

	/**
	 * Stops the pool immediately and returns the tasks that never started.
	 */
	public List<Runnable> stopNow() {
		// Running workers are interrupted; one that ignores the interrupt runs on.
		return shutdownNow();
	}

	private static class WorkerThreadFactory implements ThreadFactory {
		/**
		 * Drawn once per factory, i.e. per pool: the second pool's threads are DQWorker-2-1,
		 * DQWorker-2-2, ...
		 */
		private final String prefix = "DQWorker-" + POOL_NUMBER.getAndIncrement() + "-";
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, prefix + threadNumber.getAndIncrement());
			// The dispatcher's own thread keeps the process alive; workers do not.
			t.setDaemon(true);
			return t;
		}
	}
}
