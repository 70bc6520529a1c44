package com.zalnenex.mdx;

/**
 * A read or write lock on one cube, handed out by the cube's ILockManager; it is released once,
 * by the thread that acquired it.
 */
public interface ICubeLock {

	/**
	 * Call once, from the thread that acquired the lock.
	 */
	public void releaseLock() throws IllegalMonitorStateException;

	/** The id the lock manager gave this lock; two lock objects with the same id are equal. */
	public int getLockId();
}
