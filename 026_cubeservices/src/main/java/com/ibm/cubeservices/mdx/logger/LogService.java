package com.ibm.cubeservices.mdx.logger;

import com.ibm.cubeservices.mdx.comms.ComCommon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** Asynchronous Log Service
 * Uses a single-threaded executor to process log messages.
 * Requests (messages) are submitted to a queue from multiple
 * sources and processed one by one by the log worker.
 */

public class LogService
{
	// logging services
	private static LogCommon logSys;
	
	// thread pool executor service
	private static ExecutorService service;
	
	// blocking queue of request objects (messages)

	private static BlockingQueue<String> queue;
	
	// the single thread that operates on the queue
	private static LogWorker logWorker;
	
	// status of this service
	private static LogStatus logStatus;
	
	// log task to execute
	private static FutureTask<LogStatus> logTask;
	
	// log sub-system connectors
	protected static ComCommon getComSys() {return logSys.getComSys();}


	/**
	 * Default private constructor
	 */
	private LogService () {};

	/**
	 * LogService constructor
	 */
	public LogService (LogCommon p_logSys)
	{
		// logging
		logSys	= p_logSys;
		
		// executor
		service	= Executors.newSingleThreadExecutor(getLogFactory());
		
		// request queue
		queue	= new LinkedBlockingQueue<String>();
		
		// status
		logStatus 	= new LogStatus();
		
		// create new worker
		logWorker		= new LogWorker(this);
		
		// task to execute
		logTask			= new FutureTask<LogStatus>(logWorker);
	}
	
	// Getters
	
	public LogCommon getLogSys() {return logSys;}
	
	public BlockingQueue<String> getQueue() {return queue;}
	
	public LogStatus getLogStatus() {return logStatus;}
	
	/**
	 * Marks the service started, hands the worker task to the single-thread executor, then polls
	 * up to 119 times at one-second intervals until the worker reports RUNNING. Returns false if
	 * the executor rejects the task or the worker never reaches RUNNING within that window.
	 */
	public boolean start()
	{
		boolean		success		= false;
		// set status	
		logStatus.setStatus(LogStatus.FLAGS_STARTED);
		int i=1;
		try 
		{
			service.execute(logTask);
		}
		catch (RejectedExecutionException e)
		{
			logStatus.setStatus(LogStatus.FLAGS_REJECTED);
			return success;
		}
		// The loop runs with i from 1 to 119, so a worker that never starts is abandoned after
		// roughly two minutes. An interrupt during the sleep is swallowed and the polling simply
		// continues.
		while(!success && i < 120) 
		{
			success	= logStatus.isStatus(LogStatus.FLAGS_RUNNING);
			Thread.yield();
			if(!success)
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {}
			i++;
		}
		return success;
	} // start
	

	/**
	 * Records are accepted only while the RUNNING flag is set. Once the worker clears it, after a
	 * closing message or a failure, every later call returns false without queueing anything.
	 */
	public boolean logRequest(String logRecord)
	{
		boolean		success	= false;
		
		if(!logStatus.isStatus(LogStatus.FLAGS_RUNNING)) return success;		
		
		success	= true;
		try
		{
			// When the worker has flagged more than 100000 pending records, each producer is
			// delayed by one millisecond before queueing.
			if(logStatus.isOverloaded()) 
			{
				System.err.println("Log service is overloaded, message creation is slowed down.");
				Thread.sleep(1);
			}
			queue.put(logRecord);
		}
		catch (InterruptedException ie)
		{
			// attempt a last shot on putting the message
			try{Thread.sleep(1);}catch (InterruptedException sie){}
			// A second put is tried after an interrupt. If that one is interrupted too, the record
			// is lost and INTERRUPTED is set on the shared status.
			try
			{
				queue.put(logRecord);
			}
			catch (InterruptedException ise)
			{
				System.err.println("Log service was interrupted while processing record:" + logRecord);
				logStatus.setStatus(LogStatus.FLAGS_INTERRUPTED);
				success		= false;
			}
		}
		return success;
	}
	
	/**
	 * STOPPED is set before the poison pill is queued. If the pill cannot be queued, the worker
	 * cannot be told to finish, so the task is closed or cancelled directly.
	 */
	public LogStatus stop()
	{
		LogStatus 	result	= null;
		logStatus.setStatus(LogStatus.FLAGS_STOPPED);
		String logRecord	= logSys.getPoisonPill();
		if(!logRequest(logRecord))
		{
			logStatus.setStatus(LogStatus.FLAGS_OUTOFSERVICE);
			result	= closeLogTask();
		}
		else
		{
			try
			{
				// Waits at most 180 seconds for the worker to drain the queue and return. On
				// interrupt, failure or timeout the shared status object is returned with the
				// matching flag set.
				result	= logTask.get(180, TimeUnit.SECONDS);
			}
			catch (InterruptedException ie)
			{
				result		= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_INTERRUPTED);
			}
			catch (ExecutionException ee)
			{
				result		= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_EXCEPTED);
			}
			catch (TimeoutException te)
			{
				result		= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_TIMEDOUT);
			}
		}
		
		// Session has shut down or timed out - obtain remaining entries
		// from queue and keep them
		logStatus.setLeftOver((LinkedBlockingQueue<String>) queue);
		
		// If time out occurs 
		if(logStatus.isStatus(LogStatus.FLAGS_TIMEDOUT)) result	= closeLogTask();

		// The close time is stamped after draining, so it covers leftover collection and any
		// forced close.
		logStatus.setTime();
		
		// Requests are stopped, no more
		// Shutdown Executor service
		if (!service.isShutdown() )
		{
			// SHUTDOWN is recorded only when no queued executor tasks were still waiting to run.
			List<Runnable> tasks = service.shutdownNow();
			if (tasks.size() == 0)
				logStatus.setClosed();
		}
		return result;
		
	} // stop
	
	/**
	 * Closes the log task if it is done, otherwise tries to cancel it.
	 */
	private LogStatus closeLogTask()
	{
		LogStatus	result	= null;

		// A finished task yields its own result and is marked TERMINATED. CLOSED stays set as
		// well, because flags are only ever added here.
		if(logTask.isDone() )
		{
			logStatus.setStatus(LogStatus.FLAGS_CLOSED);
			try
			{
				result	= logTask.get();
			}
			catch (InterruptedException ie)
			{
				result		= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_INTERRUPTED);
			}
			catch (ExecutionException ee)
			{
				result		= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_EXCEPTED);
			}
			logStatus.setStatus(LogStatus.FLAGS_TERMINATED); // closed normally
		}
		else
		{
			logStatus.setStatus(LogStatus.FLAGS_CANCELLED); 
			// cancel(true) interrupts the worker, which is then blocked in take() or processing a
			// record. If cancel fails, the task may have completed in the meantime, so isDone is
			// checked again.
			if(!logTask.cancel(true))
			{	// logTask cancel was unsuccessful
				if(logTask.isDone())
				{
					logStatus.setStatus(LogStatus.FLAGS_CLOSED);
					try
					{
						result	= logTask.get();
					}
					catch (InterruptedException ie)
					{
						result	= logStatus;
						logStatus.setStatus(LogStatus.FLAGS_INTERRUPTED);
					}
					catch (ExecutionException ee)
					{
						result	= logStatus;
						logStatus.setStatus(LogStatus.FLAGS_EXCEPTED);
					}
					logStatus.setStatus(LogStatus.FLAGS_TERMINATED);
				}
				else // nothing worked
				{
					result		= logStatus;
					logStatus.setStatus(LogStatus.FLAGS_UNKNOWN);
				}
			}
			else
			{
				result	= logStatus;
				logStatus.setStatus(LogStatus.FLAGS_TERMINATED);
			}	
		}

		return result;
	} // closeLogTask
	
	protected ThreadFactory getLogFactory()
	{
		return new LogThreadFactory();
	} // getLogFactory
	
	
	static class LogThreadFactory implements ThreadFactory
	{
		/**
		 * Read once, when the factory class is initialised. This assumes logSys has already been
		 * assigned by a LogService constructor, since the static field is dereferenced at that
		 * point.
		 */
		final static int	WORKER_PRIORITY	= getComSys().getLogWorkerPriority();
		
		final static AtomicInteger poolNumber = new AtomicInteger(1);
		
		final ThreadGroup group;
		
		final AtomicInteger threadNumber = new AtomicInteger(1);
		
		final String namePrefix;

		LogThreadFactory()
		{
			SecurityManager s = System.getSecurityManager();
			group = ( s != null) ? s.getThreadGroup() :
							Thread.currentThread().getThreadGroup();
			namePrefix = "logd-" + poolNumber.getAndIncrement() +
									"-worker-";
		}


		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// Worker threads are forced to be non-daemon, so a running log worker keeps the JVM
			// alive until it is stopped.
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != WORKER_PRIORITY)
				t.setPriority(WORKER_PRIORITY);
			return t;
		}
	}

}
