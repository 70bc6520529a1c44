package com.norbevia.xqe.util.concurrent;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named worker thread of the {@link ThreadPool} that keeps count of the
 * threads created and alive.
 *
 */
final class ThreadPoolTask extends Thread {

	/**
	 * These counters are shared by every pool that uses this thread class, not kept per pool.
	 */
	private static final AtomicInteger CREATED = new AtomicInteger();

	private static final AtomicInteger ALIVE   = new AtomicInteger();

	ThreadPoolTask(Runnable r, String name) {
		// The name suffix is the global creation count, for example XQEThreadPool-3.
		super(r, name + "-" + CREATED.incrementAndGet());
	}
	public void run() {
		XQEDebugLog.out.println("Created " + getName());

		try {
			ALIVE.incrementAndGet();
			super.run();
		} finally {
			// The decrement is in finally, so the alive count stays correct even when the task
			// throws.
			ALIVE.decrementAndGet();
			XQEDebugLog.out.println("Exiting " + getName());
		}
	}
	public static int getThreadsCreated() {
		return CREATED.get();
	}
	public static int getThreadsAlive() {
		return ALIVE.get();
	}
}
