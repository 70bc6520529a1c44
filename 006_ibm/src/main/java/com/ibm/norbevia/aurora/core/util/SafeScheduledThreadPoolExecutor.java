/*
 * Runs a periodic job in two stages: a one-thread scheduler fires a SafeRunnable wrapper at a
 * fixed rate, and the wrapper hands the real work to a separate cached pool. The scheduler thread
 * therefore never blocks on the job, and an exception from the job stays in its Future instead of
 * ending the periodic schedule. The wrapper and the ScheduledFuture returned to callers share one
 * state: cancelling the future marks the wrapper cancelled and cancels the run in progress. Both
 * pools use the same keep-alive, so idle threads on either side exit.
 */
package com.ibm.norbevia.aurora.core.util;

import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SafeScheduledThreadPoolExecutor {

	/**
	 * Schedules only SafeRunnable wrappers, on a single daemon thread named exactly threadName.
	 */
	private class CustomScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
		static final private int ONE_THREAD = 1;

		CustomScheduledThreadPoolExecutor(final String threadName, long keepAliveTime, TimeUnit timeUnit) {
			super(ONE_THREAD, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, threadName);
					thread.setDaemon(true);
					return thread;
				}
			});

			// allowCoreThreadTimeOut(true) throws IllegalArgumentException unless keepAliveTime is
			// above zero, so every constructor needs a positive keep-alive.
			setKeepAliveTime(keepAliveTime, timeUnit);
			allowCoreThreadTimeOut(true);
			setMaximumPoolSize(ONE_THREAD);
		}

		/**
		 * The cast holds because scheduleAtFixedRate is the only path shown that schedules work
		 * here, and it always passes a SafeRunnable.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected <V> RunnableScheduledFuture<V> decorateTask(final Runnable runnable, RunnableScheduledFuture<V> task) {
			SafeRunnable safeRunnable = (SafeRunnable) runnable;
			return new SafeRunnableScheduledFuture<V>(SafeScheduledThreadPoolExecutor.this, safeRunnable, task);
		}
	}

	/**
	 * With no core threads and a SynchronousQueue, each submit goes to an idle thread or starts a
	 * new one, so jobs never wait in a queue and the thread count is unbounded.
	 */
	private static class CachedThreadPoolExecutor extends ThreadPoolExecutor {
		static final private int INITIAL_CORE_POOL_SIZE = 0;
		static final private int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;

		CachedThreadPoolExecutor(ThreadFactory threadFactory, long keepAliveTime, TimeUnit timeUnit) {
			super(INITIAL_CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, keepAliveTime, timeUnit, new SynchronousQueue<Runnable>(),
					threadFactory);
			allowCoreThreadTimeOut(true);
		}

	}

	public interface IErrorHandler {
		void onPreviousRunStillRunning();
	}

	/**
	 * Guards one scheduled job; lock orders the cancelled flag and runningFuture between the
	 * scheduler thread and callers of cancel.
	 */
	private class SafeRunnable implements Runnable {
		private final Runnable unsafeRunnable;
		private final IErrorHandler errorHandler;
		private volatile boolean cancelled;
		private final Object lock;
		private Future<?> runningFuture;

		SafeRunnable(Runnable unsafeRunnable, IErrorHandler errorHandler) {
			this.unsafeRunnable = unsafeRunnable;
			this.errorHandler = errorHandler;
			this.runningFuture = null;
			this.lock = new Object();
			this.cancelled = false;
		}

		/**
		 * Runs on the scheduler thread and only submits, so a slow job never delays the next tick.
		 */
		public void run() {
			boolean error = false;
			synchronized (lock) {
				if (cancelled) {
					return;
				}
				// A new run starts only after the previous Future is done; a job that overruns its
				// period causes skipped ticks, not overlapping runs.
				if (null == runningFuture || runningFuture.isDone()) {
					runningFuture = unsafeRunnableExecutor.submit(unsafeRunnable);
				} else {
					error = true;
				}
			}
			// The handler is called outside the lock so it cannot deadlock with
			// cancelUnsafeRunnable.
			if (error) {
				errorHandler.onPreviousRunStillRunning();
			}
		}

		/**
		 * Setting cancelled under the lock means no run can be submitted after this returns; the
		 * Future is cancelled outside the lock.
		 */
		void cancelUnsafeRunnable(boolean mayInterruptIfRunning) {
			Future<?> runningFuture = null;
			synchronized (lock) {
				cancelled = true;
				runningFuture = this.runningFuture;
			}
			if (null != runningFuture) {
				runningFuture.cancel(mayInterruptIfRunning);
			}
		}

	}

	private class SafeRunnableScheduledFuture<V> extends RunnableScheduledFutureWrapper<V> {
		private final SafeRunnable safeRunnable;

		SafeRunnableScheduledFuture(SafeScheduledThreadPoolExecutor safeScheduledThreadPoolExecutor,
				SafeRunnable safeRunnable, RunnableScheduledFuture<V> task) {
			super(task);
			this.safeRunnable = safeRunnable;
		}

		/**
		 * Stops the job in progress first, then removes the periodic task from the scheduler.
		 */
		public boolean cancel(boolean mayInterruptIfRunning) {
			safeRunnable.cancelUnsafeRunnable(mayInterruptIfRunning);
			return super.cancel(mayInterruptIfRunning);
		}

	}

	private final ScheduledThreadPoolExecutor safeRunnableScheduledTaskExecutor;
	private final ThreadPoolExecutor unsafeRunnableExecutor;

	/**
	 * Creates an executor whose worker threads are daemon threads named
	 * {@code threadBaseName-N}.
	 *
	 * @param keepAliveTime
	 * @param timeUnit
	 * @param threadBaseName
	 */
	public SafeScheduledThreadPoolExecutor(long keepAliveTime, TimeUnit timeUnit, String threadBaseName) {
		this(keepAliveTime, timeUnit, threadBaseName, createThreadFactory(threadBaseName));
	}

	public SafeScheduledThreadPoolExecutor(long keepAliveTime, TimeUnit timeUnit, ThreadFactory threadFactory) {
		this(keepAliveTime, timeUnit, "SafeScheduledThreadPoolExecutor", threadFactory);
	}

	/**
	 * threadName names the scheduler thread only; threadFactory builds the worker threads.
	 */
	public SafeScheduledThreadPoolExecutor(long keepAliveTime, TimeUnit timeUnit, String threadName,
			ThreadFactory threadFactory) {
		safeRunnableScheduledTaskExecutor = new CustomScheduledThreadPoolExecutor(threadName, keepAliveTime, timeUnit);
		unsafeRunnableExecutor = new CachedThreadPoolExecutor(threadFactory, keepAliveTime, timeUnit);
	}

	/**
	 * Periodically submits unsafeRunnable to a separate executor, so that a
	 * failing or slow run does not stop the scheduling. Runs never overlap: if
	 * the previous run is still running, this run is skipped and the
	 * errorHandler is called.
	 *
	 * @param unsafeRunnable
	 *            the command to execute
	 * @param initialDelay
	 *            the time to delay first execution
	 * @param periodTime
	 * @param timeUnit
	 * @param errorHandler
	 *            the error handler
	 * @return the future representing pending completion of the task
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable unsafeRunnable, long initialDelay, long periodTime,
			TimeUnit timeUnit, IErrorHandler errorHandler) {
		return safeRunnableScheduledTaskExecutor.scheduleAtFixedRate(new SafeRunnable(unsafeRunnable, errorHandler),
				initialDelay, periodTime, timeUnit);
	}

	/**
	 * Never more than one, since the scheduler pool is fixed at one thread.
	 */
	public int getSafePoolSize() {
		return safeRunnableScheduledTaskExecutor.getPoolSize();
	}

	public int getPoolSize() {
		return unsafeRunnableExecutor.getPoolSize();
	}

	boolean remove(Runnable task) {
		return safeRunnableScheduledTaskExecutor.remove(task);
	}

	public int getLargestPoolSize() {
		return unsafeRunnableExecutor.getLargestPoolSize();
	}

	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#shutdown()
	 */
	public void shutdown() {
		// The finally block shuts down the worker pool even if the scheduler shutdown throws.
		try {
			safeRunnableScheduledTaskExecutor.shutdown();
		} finally {
			unsafeRunnableExecutor.shutdown();
		}
	}

	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#isShutdown()
	 */
	public boolean isShutdown() {
		// Reports true as soon as either pool is shut down.
		return safeRunnableScheduledTaskExecutor.isShutdown() || unsafeRunnableExecutor.isShutdown();
	}

	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#awaitTermination(long,
	 *      TimeUnit)
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// Each pool gets the full timeout, so this can wait up to twice timeout; if the scheduler
		// does not terminate, the worker pool is not waited on.
		return safeRunnableScheduledTaskExecutor.awaitTermination(timeout, unit)
				&& unsafeRunnableExecutor.awaitTermination(timeout, unit);
	}

	private static ThreadFactory createThreadFactory(final String threadBaseName) {

		return new ThreadFactory() {
			final AtomicInteger threadId = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				// incrementAndGet starts numbering at 1, giving names such as "base-1", "base-2".
				Thread thread = new Thread(r, threadBaseName + '-' + threadId.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
