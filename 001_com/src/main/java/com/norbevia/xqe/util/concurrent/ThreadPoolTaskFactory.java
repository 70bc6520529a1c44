package com.norbevia.xqe.util.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} which produces {@link ThreadPoolTask} threads
 * named after the pool.
 */
class ThreadPoolTaskFactory implements ThreadFactory {

	private final String poolName;

	ThreadPoolTaskFactory(String thePoolName) {
		poolName = thePoolName;
	}
	/**
	 * Each new thread gets the pool name with a creation number appended.
	 */
	public Thread newThread(Runnable r) {
		return new ThreadPoolTask(r, poolName);
	}
}
