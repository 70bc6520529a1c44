package com.ibm.cubeservices.mdx.logger;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/** Internal status to represent the entire service status
 */
public class LogStatus
{

	/** logging service thread status codes
	 * 
	 */
	public static final int	FLAGS_CREATED			= 1;
	/**
	 * Each code is a distinct power of two. Status is a bit set, and several codes can be set at
	 * once.
	 */
	public static final int	FLAGS_STARTED			= 2;
	public static final int	FLAGS_REJECTED			= 4;
	public static final int	FLAGS_RUNNING			= 8;
	public static final int	FLAGS_INTERRUPTED		= 16;

	public static final int	FLAGS_STOPPED			= 32;
	public static final int	FLAGS_EXCEPTED			= 64;
	public static final int	FLAGS_CLOSED			= 128;
	public static final int	FLAGS_EXITED			= 256;
	public static final int FLAGS_ABORTED			= 512;
	public static final int	FLAGS_TIMEDOUT			= 1024;
	public static final int	FLAGS_CANCELLED			= 2048;
	public static final int	FLAGS_TERMINATED		= 4096;
	public static final int	FLAGS_CLEANEDUP			= 8192;
	public static final int	FLAGS_SHUTDOWN			= 16384;
	public static final int FLAGS_UNKNOWN			= 32768;
	
	public static final int	FLAGS_OUTOFSERVICE		= 65536;
	public static final int FLAGS_OVERLOADED		= 131072;
	// volatile - may be accessed by multiple threads
	private volatile static int status;
	private static Date timeCreated;
	private static Date timeClosed;
	private static double numOfRequests;
	// Log Processor is overloaded if # of queued log requests > loadLimit
	private final static int loadLimit	= 100000;
	
	private static int numOfLeftOver;
	
	private static ArrayList<String> leftOverRecords;
	
	/**
	 * Resets all status information
	 */
	public LogStatus()
	{
		super();
		timeCreated = new Date();
		timeClosed	= timeCreated;
		numOfLeftOver	= 0;
		numOfRequests	= 0;
		leftOverRecords	= null;
		status	= FLAGS_CREATED;
	}
	
	/**
	 * ORs the given flags into the status. The read-modify-write is synchronized on the class so
	 * concurrent updates are not lost.
	 */
	public static synchronized void setStatus(int p_status)
	{
		status	|= p_status;
	}

	/**
	 * @return status
	 */
	public static int getStatus()
	{
		return status;
	}
	
	/**
	 * @param p_status flags to clear
	 */
	public static synchronized void resetStatus(int p_status)
	{
		status	&= ~p_status;
	}
	
	/**
	 * True if any of the given bits is set. With a mask such as RUNNING|STOPPED (8|32 = 40),
	 * either flag alone is enough.
	 */
	public static boolean isStatus(int p_status)
	{
		return ((status & p_status) == 0) ? false : true;
	}

	public static void setTime()
	{
		timeClosed	= new Date();
	}
	
	public static Date getStartTime()
	{
		return timeCreated;
	}

	public static Date getEndTime()
	{
		return timeClosed;
	}

	
	public static void incrementReqNo()
	{
		// Counting stops being exact long before this bound, because once the double exceeds 2^53,
		// adding 1 no longer changes it.
		if(numOfRequests < Double.MAX_VALUE )
			numOfRequests++;
		else
		{
			numOfRequests	= 1;
			CommonFunctions.getCommon().getLog().print(90121, Double.MAX_VALUE);
		}
	} // incrementReqNo
	
	public static double getReqNo()
	{
		return numOfRequests;
	} // getReqNo
	
	public static void setOverload(LinkedBlockingQueue<String> queue)
	{
		// Called by the worker after each take. The flag reflects the queue size at that moment;
		// for example, 100001 queued records sets it and 100000 clears it.
		if(queue.size() > loadLimit) setStatus(FLAGS_OVERLOADED);
		else resetStatus(FLAGS_OVERLOADED);
	} // setOverload

	public static boolean isOverloaded()
	{
		return isStatus(LogStatus.FLAGS_OVERLOADED);
	} // isOverloaded

	public static void setClosed()
	{
		setStatus(LogStatus.FLAGS_SHUTDOWN);
	} // setClosed

	public static boolean isClosed()
	{
		return isStatus(LogStatus.FLAGS_SHUTDOWN);
	} // isClosed

	public static void setLeftOver(LinkedBlockingQueue<String> queue)
	{
		leftOverRecords	= new ArrayList<String>();
		// Moves every record still queued into a new list and empties the queue. CLEANEDUP is set
		// only when at least one record was recovered.
		numOfLeftOver	= queue.drainTo(leftOverRecords);
		if(numOfLeftOver > 0)
			setStatus(FLAGS_CLEANEDUP);
	} // setLeftOver

	public static int getLeftOverSize()
	{
		return numOfLeftOver;
	} // getLeftOverSize

	/**
	 * Valid only after setLeftOver has run. Before that the list is null.
	 */
	public static String getLeftOverRecord(int idx)
	{
		return leftOverRecords.get(idx);
	} // getLeftOverRecord

}
