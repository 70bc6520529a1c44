/*
 * Provides one shared cached thread pool for the whole process, created once when the class loads;
 * its nested factory takes each thread from the default factory and prefixes its name with
 * THREAD_NAME_PREFIX.
 */
package com.norbevia.xqe.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A singleton cached thread pool for use by all Unbounded Java executor objects
 */

public class UnboundedThreadPool {
	private static ExecutorService threadPoolService = 
			Executors.newCachedThreadPool(new UnboundedThreadPoolFactory());
	public static final String THREAD_NAME_PREFIX = "UnboundedThreadPool: ";

	public static ExecutorService getThreadPool(){
		return threadPoolService;
	}
	

	
	private static class UnboundedThreadPoolFactory implements ThreadFactory{
		public Thread newThread(Runnable r){
			ThreadFactory defaultFactory= Executors.defaultThreadFactory();
			Thread thd = defaultFactory.newThread(r);
			// For example, a default name such as pool-1-thread-3 becomes "UnboundedThreadPool:
			// pool-1-thread-3".
			thd.setName(UnboundedThreadPool.THREAD_NAME_PREFIX + thd.getName());
			return thd;
		}
	}
}
