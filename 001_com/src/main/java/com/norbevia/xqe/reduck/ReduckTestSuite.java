/*
 * Runs each child suite of a JUnit suite on its own thread and runs plain test cases inline,
 * capping how many suite threads run at once. run counts the child suites and sizes the thread
 * array before JUnit's run hands each child to runTest. runTest waits on this suite's monitor
 * while the running count is at the cap; each ReduckTestThread lowers that count and calls
 * notifyAll when its suite ends. Once the last suite thread has started, runTest joins every
 * stored thread.
 */
package com.norbevia.xqe.reduck;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class ReduckTestSuite extends TestSuite
{
	/**
	 * The default cap is this many threads per available processor; for example, 8 processors
	 * allow 32 suites at once.
	 */
	private static final int CPU_T0_THREAD_FACTOR_4 = 4;
	
	private int totalTests = 0;
	private int maxThreads;
	/**
	 * This is atomic because worker threads decrement it while the runner thread reads and
	 * increments it.
	 */
	private AtomicInteger runningThreads;
	/**
	 * Holds the next free slot in threads, which is also the number of suite threads started.
	 */
	private int currentThread;
	private Thread[] threads;
	/**
	 * Once set, this is never reset, so every later runTest call joins all threads again.
	 */
	private boolean lastThreadStarted;

	public ReduckTestSuite(String name)
	{
		super(name);
		Runtime runtime = Runtime.getRuntime();
		int noaps = runtime.availableProcessors();
		maxThreads = noaps * CPU_T0_THREAD_FACTOR_4;
		runningThreads = new AtomicInteger( 0 );
		currentThread = 0;
		lastThreadStarted = false;
	}

	/**
	 * Uses the caller's cap instead of the processor-based one.
	 */
	public ReduckTestSuite(String name,int maxThreadsToSpawn)
	{
		super(name);
		maxThreads = maxThreadsToSpawn;
		runningThreads = new AtomicInteger( 0 );
		currentThread = 0;
		lastThreadStarted = false;
	}

	public void run(TestResult result)
	{
		// Sized from the number of child suites, so the array holds one slot per suite thread.
		totalTests = 0;
		for ( Enumeration e = tests(); e.hasMoreElements(); )
			if ( e.nextElement() instanceof TestSuite )
				totalTests++;
		threads = new Thread[totalTests];
		super.run( result );
	}

	public void runTest(Test test, TestResult result)
	{
		String name = test.getClass().getName();
		if ( test instanceof TestCase )
			name = name + ((TestCase)test).getName();
		if ( test instanceof TestSuite )
		{
			// wait until a worker thread finishes before starting another suite
			synchronized (this)
			{
				// The loop rechecks the count after each wakeup, since notifyAll wakes every
				// waiter whenever any suite thread ends.
				while ( runningThreads.get() >= maxThreads )
				{
				    try
				    {
				        wait();
				    }
				    catch (InterruptedException e)
				    {
						XQEDebugLog.err.println( e.toString() );
				    }
				}
			}		
			ReduckTestThread tt = new ReduckTestThread(this,test,result);
			tt.start();
			threads[currentThread]=tt;
			currentThread++;
			runningThreads.incrementAndGet();
		}
		else
			super.runTest( test, result );
		
		// currentThread and totalTests both count child suites, so this equality holds once the
		// last suite thread has been started.
		if ( currentThread == totalTests )
			lastThreadStarted = true;
		if ( lastThreadStarted )
		{
			// Joins run in start order, and each join blocks until that suite's thread ends.
			for ( int i=0; i<threads.length; i++ )
			{
				try
				{
					threads[i].join();
				}
				catch ( Exception e)
				{
					XQEDebugLog.out.println( "Problem joining thread " + threads[i] + " " + e.toString());
				}
			}
		}
	}
	/**
	 * ReduckTestThread calls this after its suite ends, then notifies waiters on this suite.
	 */
	protected void decrementRunningThreadCount()
	{
		runningThreads.decrementAndGet();		
	}


}
