package com.soldavel.util.thread;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * A thread pool implementation for general use.
 */
public class ThreadPool
{
	private static final String HYPHEN = "-";
	
	private static final String THREAD_POOL_IS_SHUTTING_DOWN = "Cannot create thread because thread pool is shutting down.";

	/**
	 * Clean up threads which have been available for more than this many milliseconds
	 */
	private static final long POOL_EXPIRE_TIME = 5 * 60 * 1000;
	
	/**
	 * The counter is static, so thread numbers keep rising across all pools and are never reused.
	 */
	private static int threadCounter = 0;
	
	private Stack<WorkerThread> availableThreads = new Stack<WorkerThread>();

	private ArrayList<WorkerThread> allThreads = new ArrayList<WorkerThread>();
	
	private boolean shutdown;
	
	private LinkedList<Runnable> jobQueue = new LinkedList<Runnable>();
	
	private int maxThreads;
	
	private String poolName;
	
	private ThreadPoolErrorListener listener;
	
	/**
	 * A maxThreads of zero or less means no cap, so the shared pool never queues jobs.
	 */
	private static ThreadPool mainThreadPool = new ThreadPool("WorkerThread", -1);

	/**
	 * Get the singleton thread pool for general use.
	 * 
	 * @return threadPool general use thread pool
	 */
	public static final ThreadPool getInstance()
	{
		return mainThreadPool;
	}
	
	/**
	 * Construct an idle thread pool.
	 * 
	 * @param thePoolName base name of thread created for this pool.
	 * @param theMaxThreads maximum number of threads allowed in the pool
	 */
	public ThreadPool(String thePoolName, int theMaxThreads)
	{
		poolName = thePoolName;
		maxThreads = theMaxThreads;
	}
	
	public int getMaxThreads()
	{
		return maxThreads;
	}
	
	public void setMaxThreads(int size)
	{
		maxThreads = size;
	}
	
	/**
	 * Sets the listener that will receive errors thrown from jobs submitted to this 
	 * thread pool.
	 * @param theListener listener to receive errors from jobs done on this thread pool.
	 */
	public void setErrorListener(ThreadPoolErrorListener theListener)
	{
		this.listener = theListener;
	}
	
	/**
	 * Run this job.  If a thread is available, use it immediately.  
	 * If no thread is available, create a new one. If thread pool is already at maximum number
	 * of threads, this job will wait in a job queue until threads become available
	 * 
	 * @param job job to be run as soon as available thread is found.
	 */
	public void runJob(Runnable job)
	{
		synchronized (this)
		{
			if (shutdown)
			{
				// Once shutdown is set, every new job is refused instead of being queued.
				throw new IllegalStateException(THREAD_POOL_IS_SHUTTING_DOWN);
			}
			
			WorkerThread t = null;
			if (availableThreads.size() > 0) // available thread, use it
			{
				// Popping the stack reuses the most recently returned thread, which leaves older
				// idle threads at the bottom to reach the expiry time.
				t = availableThreads.pop();
			}
			else // no available threads
			{
				// check thread pool size
				if (maxThreads > 0 && allThreads.size() >= maxThreads)
				{
					// no thread available and already at max threads, so hold
					// this job in the job queue until a thread becomes available
					jobQueue.add(job);
					return;
				}
				// create a new thread if haven't reached max
				String name = poolName + HYPHEN +threadCounter++;
				t = new WorkerThread(name, this);
				t.start();
				allThreads.add(t);
			}

			// hand off the job to this thread
			t.processJob(job);
			
			// release old threads
			expireOldThreads();
		}
	}

	/**
	 * Run this job, but don't queue it if max threads is reached.  
	 * Instead, create a thread over the max and run the job immediately.
	 * 
	 * @param job job to be run as soon as available thread is found.
	 */
	public void runJobImmediately(Runnable job)
	{
		synchronized (this)
		{
			if (shutdown)
			{
				throw new IllegalStateException(THREAD_POOL_IS_SHUTTING_DOWN);
			}
			
			WorkerThread t = null;
			if (availableThreads.size() > 0) // available thread, use it
			{
				t = availableThreads.pop();
			}
			else // no available threads
			{
				// create a new thread even if max threads reached
				String name = poolName + HYPHEN + threadCounter++;
				t = new WorkerThread(name, this);
				t.start();
				// This can take allThreads past maxThreads. Later runJob calls queue until the
				// count drops back below the cap.
				allThreads.add(t);
			}
			
			// hand off the job to this thread
			t.processJob(job);
			
			// release old threads
			expireOldThreads();
		}
	}
	
	/**
	 * Put this thread back in the pool when it's done.
	 * 
	 * @param t thread to put in pool for reuse.
	 */
	private void reclaim(WorkerThread t)
	{
		synchronized (this)
		{
			if (jobQueue.size() > 0) // if jobs queued up
			{
				// Jobs are appended at the end of the queue and taken from the front, so the
				// earliest queued job runs first.
				t.processJob(jobQueue.removeFirst()); // pull next job off the queue
			}
			else
			{
				availableThreads.push(t);

				expireOldThreads();				
			}
		}
	}
	
	/**
	 * Remove old threads that haven't been used in awhile.
	 */
	private void expireOldThreads()
	{
		//get current time -- all threads older will be expired
		long curtime = System.currentTimeMillis();
		Iterator<WorkerThread> iter = availableThreads.iterator();
		while (iter.hasNext())
		{
			WorkerThread t = iter.next();
			
			// A lastUsed of 0 means the thread is running a job or has not finished one yet, so
			// such threads are never expired.
			if ((t.getLastUsed() != 0) && ((curtime - t.getLastUsed()) > POOL_EXPIRE_TIME))
			{
				// Remove the thread from the idle stack before stopping it, so runJob can never
				// pop a thread that is shutting down.
				iter.remove();
				
				t.shutdown();
				allThreads.remove(t);
			}
		}
	}
	
	/**
	 * Signal all threads from this pool to shut down.
	 */
	public void shutdown()
	{
		shutdown = true;
		synchronized(this)
		{
			Iterator<WorkerThread> iter = this.allThreads.iterator();
			while (iter.hasNext())
			{
				WorkerThread t = iter.next();
				t.shutdown();
			}
		}
	}

	/**
	 * WorkerThread processes a job.
	 */
	static class WorkerThread extends Thread
	{
		private ThreadPool threadPool;
		
		private Runnable currentJob;
		
		private boolean shutdown;
		
		private long lastUsed;	// time this thread was last used; 0 while running a job
		
		private String baseName;
		
		private int basePriority;
		
		/**
		 * Create a pooled thread.
		 */
		public WorkerThread(String theBaseName, ThreadPool theThreadPool)
		{
			super(theBaseName);
			// Daemon threads do not keep the JVM running after the other threads end.
			setDaemon(true);
			threadPool = theThreadPool;
			baseName = theBaseName;
			basePriority = Thread.NORM_PRIORITY;
		}
		
		/**
		 * Set this thread processing a new queue job. Thread currently must be idle.
		 * (I.e. not already processing another job).
		 * 
		 * @param newJob job to run
		 * @throws IllegalStateException if thread is currently running another job.
		 */
		public void processJob(Runnable newJob)
		{
			synchronized (this)
			{
				// A worker holds at most one job. The pool hands jobs only to popped idle threads
				// or new ones.
				if (currentJob == null)
				{
					currentJob = newJob;
					notify();
					
				}
				else
				{
					throw new IllegalStateException("Thread already has a job");
				}
			}
		}
            
              
		public long getLastUsed()
		{
			return lastUsed;
		}
		
		public void run()
		{
			while (true)
			{
				try
				{
					Runnable job;
					
					synchronized (this)
					{
						// The wait sits in a loop because wait can return without a job. The
						// shutdown flag is checked only while idle, so a job already handed over
						// still runs to the end.
						while (currentJob == null)
						{
							if (shutdown)
							{
								return;
							}
							else
							{
								try
								{
									wait();
								}
								catch (InterruptedException e)
								{
									// The interrupt sent by shutdown lands here, and the loop then
									// sees the shutdown flag and returns.
									XQEDebugLog.err.printStackTrace(e);
								}
							}
						}

						job = currentJob;
						// Mark the thread as busy so expireOldThreads cannot expire it while the
						// job runs.
						lastUsed = 0; 
					}
					
					// run the job
					try
					{
						job.run();
					}
					catch (Throwable e)
					{
						if (threadPool.listener != null)
						{
							threadPool.listener.reportThreadPoolError(e);
						}
					}
					
					// at this point, we've completed the job, cleaned up this
					// thread, and now can add it back to the thread pool
					// clear working job from this thread
					synchronized (this)
					{
						currentJob = null;
					}
					
					// clear priority (may have been set for that job)
					setPriority(basePriority);
					setName(baseName);
					
					// return this thread
					threadPool.reclaim(this);
					// The timestamp is set only after reclaim, so a thread just pushed back still
					// reads 0 and is not expired in that same pass.
					lastUsed = System.currentTimeMillis();
				}
				catch (Throwable e)
				{
					if (threadPool.listener != null)
					{
						threadPool.listener.reportThreadPoolError(e);
					}
				}
				
			}
		}

		/**
		 * Shut down this thread when it's done with its last job.
		 */
		public synchronized void shutdown()
		{
			shutdown = true;
			
			// awaken this thread if waiting
			notify();
			
			// cause any blocking operation to throw an interrupted exception.
			interrupt();
		}
	}
}
