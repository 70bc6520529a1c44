/*
 * Runs on the service's executor thread, taking log records from the shared queue and passing each
 * to the log subsystem until a closing message, an interrupt or a processing exception ends the
 * loop. The constructor copies queue, subsystem and status from an already built LogService, and
 * setting RUNNING here is what LogService.start polls for.
 */
package com.ibm.cubeservices.mdx.logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

public class LogWorker implements Callable<LogStatus>
{
	// log communication sub-system
	private static LogCommon logSys;

	// queue
	private static BlockingQueue<String> queue;

	// status
	private static LogStatus logStatus;

	private LogWorker() {};
	
	public LogWorker(LogService service)
	{
		// logging sub-system
		logSys		= service.getLogSys();
		
		// request queue
		queue		= service.getQueue();
		
		// status
		logStatus	= service.getLogStatus();
	} // LogWorker constructor

	/**
	 * Takes records from the queue and processes them until a closing message arrives
	 */
	public LogStatus call() throws Exception
	{
		logStatus.setStatus(LogStatus.FLAGS_RUNNING);
		String	logRecord	= "";
		do
		{
			try
			{
				logRecord	= queue.take();
				// Rechecks the queue size after each take, raising or clearing the overloaded flag
				// that makes logRequest pause producers.
				logStatus.setOverload((LinkedBlockingQueue<String>) queue);
			}
			catch (InterruptedException ie)
			{
				logStatus.resetStatus(LogStatus.FLAGS_RUNNING);
				logStatus.setStatus(LogStatus.FLAGS_INTERRUPTED);
				logStatus.setStatus(LogStatus.FLAGS_ABORTED);
				return logStatus;
			}
				
			try
			{
				// Clearing RUNNING here ends the do-while, so the closing message itself is never
				// processed or counted.
				if(logSys.isClosingMsg(logRecord) ) // closing message
					logStatus.resetStatus(LogStatus.FLAGS_RUNNING);
				else
				{
					logSys.processLogMsg(logRecord);
					logStatus.incrementReqNo();
				}
			}
			catch (Exception e)
			{
				logStatus.resetStatus(LogStatus.FLAGS_RUNNING);
				logStatus.setStatus(LogStatus.FLAGS_EXCEPTED);
				logStatus.setStatus(LogStatus.FLAGS_ABORTED);
				return logStatus;
			}
		}
		while(logStatus.isStatus(LogStatus.FLAGS_RUNNING)); // while
		logStatus.setStatus(LogStatus.FLAGS_EXITED);
		
		return logStatus;
	} // call
	
}
