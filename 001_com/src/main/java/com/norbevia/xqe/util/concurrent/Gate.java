package com.norbevia.xqe.util.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A gate that threads can wait on until it is opened.
 */
public final class Gate
{
	// fields
	
	/** indicates whether this Gate is open */
	private final AtomicBoolean mOpen = new AtomicBoolean(false);
	
	private final Lock mSync = new ReentrantLock();
	private final Condition mOpenCond = mSync.newCondition();
	private final Runnable mOpenCallback;
	
	// constructors
	
	public Gate()
	{
		this(null);
	}
	
	public Gate(Runnable openCallback)
	{
		mOpenCallback = openCallback;
	}

	// methods
	
	/**
	 * Conditionally wait until the {@link #open} method has been called by some
	 * other thread.
	 * 
	 * <p>
	 * 
	 * @effects If {@link #isOpen} is true.
	 *          Return.
	 *          Otherwise, if {@link #close} has not been called.
	 *          Wait until {@link #open} is called.
	 *          Otherwise, if {@link #close} has been called.
	 *          Previously waiting and subsequently called threads will contine
	 *          to wait until {@link #open} is called.
	 *          
	 * @throws InterruptedException if the current thread is interrupted
	 * 			while waiting.
	 */
	public void await() throws InterruptedException
	{
		// return immediately if the gate is open
		if ( mOpen.get() ) {
			// Fast path without the lock; the flag is atomic, so a stale read at worst falls
			// through to the locked loop below.
			return;
		}
		
		mSync.lock();
		try {
			// wait until the gate is open
			while (!mOpen.get()) {
				mOpenCond.await();
			}
		}
		finally {
			mSync.unlock();
		}
	}
	
	/**
	 * Conditionally wait until the {@link #open} method has been called by some
	 * other thread.
	 * 
	 * <p>
	 * 
	 * @effects If {@link #isOpen} is true.
	 *          Return true.
	 *          Otherwise, if {@link #close} has not been called.
	 *          Wait the specified amount of time for {@link #open} to be
	 *          called.
	 *          If the wait times out, return false.
	 *          Otherwise, if {@link #close} has been called.
	 *          Previously waiting and subsequently called threads will contine
	 *          to wait until {@link #open} is called.
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException
	{
		// return immediately if the gate is open
		if (mOpen.get()) {
			return true;
		}
		
		// lock the synchronizer
		mSync.lock();
		try {
			long nanos = unit.toNanos(timeout);
			do {
				// return if the gate has opened
				if (mOpen.get()) {
					return true;
				}
				
				// otherwise, wait for the remaining time for the gate to become open
				if ( nanos <= 0L ) {
					return false;
				}
				nanos = mOpenCond.awaitNanos(nanos);
			} while (true);
		}
		finally {
			mSync.unlock();
		}
	}
	
	/**
	 * Conditionally wait until the {@link #open} method has been called by some
	 * other thread.
	 * 
	 * <p>
	 * 
	 * @effects If {@link #isOpen} is true.
	 *          Return.
	 *          Otherwise, if {@link #close} has not been called.
	 *          Wait until {@link #open} is called.
	 *          Otherwise, if {@link #close} has been called.
	 *          Previously waiting and subsequently called threads will contine
	 *          to wait until {@link #open} is called.
	 */
	public void awaitUninterruptibly()
	{
		// return immediately if the gate is open
		if ( mOpen.get() ) {
			return;
		}
		
		mSync.lock();
		try {
			// wait until the gate is open
			while ( !mOpen.get() ) {
				mOpenCond.awaitUninterruptibly();
			}
		}
		finally {
			mSync.unlock();
		}
	}

	/**
	 * Returns true if this Gate is open.
	 */
	public boolean isOpen()
	{
		return mOpen.get();
	}

	/**
	 * Opens the gate and notifies any waiting threads.
	 * <p>
	 * @effects If already open, return. Otherwise, open the gate and notify any
	 * 			threads waiting in {@link #await()}.
	 */
	public void open()
	{
		// Only the thread that wins the false-to-true switch runs the callback and signals, so
		// repeated or concurrent calls run the callback at most once per opening.
		if ( mOpen.compareAndSet(false, true) ) {
			try {
				if ( null != mOpenCallback) {
					// The callback runs before the waiters are signalled and outside the lock; if it
					// throws, waiting threads are still woken and the exception propagates.
					mOpenCallback.run();
				}
			}
			finally {
				// Signalling under the lock pairs with the waiters' check-then-await under the same
				// lock, so a waiter cannot miss the signal between its check and its await.
				mSync.lock();
				try {
					mOpenCond.signalAll();
				}
				finally {
					mSync.unlock();
				}
			}
		}
	}
	
	/**
	 * Closes this gate.
	 * <p>
	 * @effects If already closed, return. Otherwise, close the gate.
	 */
	public void close()
	{
			// Threads already released stay released; only later calls to await block again.
			// Calling this twice is harmless.
			mOpen.set(false);
	}
}
