package com.ibm.norbevia.pogo.zipi.impl.collector;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is a ThreadFactory that creates thread that belong to a 
 * common thread group. This allows for the threads to be easily identified.
 * Also note that the naming pattern for all threads is incremental!
 * Daemon threads are converted to regular threads.
 * All priorities are set to normal (5)
 */
public class ThreadFactoryImpl implements ThreadFactory {

	/**
	 * The thread id
	 */
	private final AtomicInteger m_threadId = new AtomicInteger(1);
	
	/**
	 * The common thread group
	 */
	private final ThreadGroup m_group;

	/**
	 * The group thread prefix
	 */
	private final String m_threadPrefix;

	/**
	 * Constructor
	 * @param threadPrefix The group thread prefix
	 */
	public ThreadFactoryImpl(String threadPrefix) {
		// Under a security manager its thread group is used, otherwise the creating thread's
		// group, fixed once per factory.
		final SecurityManager sm = System.getSecurityManager();
		m_group = (sm != null ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup());
		m_threadPrefix = threadPrefix;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Thread newThread(final Runnable runnable) {
		// The counter starts at 1, so threads are named prefix1, prefix2 and so on; a stack size
		// of 0 leaves the choice to the JVM.
		final Thread thread = new Thread(m_group, runnable, m_threadPrefix + m_threadId.getAndIncrement(), 0);
		// A new thread inherits daemon status and priority from its creator, so both are reset
		// here to non-daemon and NORM_PRIORITY.
		if (thread.isDaemon()) {
			thread.setDaemon(false);
		}
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
