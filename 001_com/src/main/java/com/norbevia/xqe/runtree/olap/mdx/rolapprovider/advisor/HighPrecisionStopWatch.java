/*
 * Measures elapsed time with System.nanoTime. start records a reference point, and each getter
 * subtracts it from the current time. TimeUnit conversion truncates, so 1,999,999 ns reads as 1
 * ms.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import java.util.concurrent.TimeUnit;

public class HighPrecisionStopWatch 
{
	private long mStartTime;
	
	public HighPrecisionStopWatch()
	{
		this(false);
	}
	
	public HighPrecisionStopWatch(boolean startTimer)
	{
		// If start is never called, the elapsed values count from zero instead of from a real
		// start point.
		mStartTime = 0;
		
		if(startTimer)
		{
			start();
		}
	}
	
	public void start()
	{
		mStartTime = System.nanoTime();
	}
	
	public long getElapsedTimeInMinutes() 
	{
		
		return TimeUnit.MINUTES.convert((System.nanoTime() - mStartTime), TimeUnit.NANOSECONDS);
	}
	
	public long getElapsedTimeInSeconds() 
	{
		
		return TimeUnit.SECONDS.convert((System.nanoTime() - mStartTime), TimeUnit.NANOSECONDS);
	}
	
	public long getElapsedTimeInMilliseconds() 
	{
		
		return TimeUnit.MILLISECONDS.convert((System.nanoTime() - mStartTime), TimeUnit.NANOSECONDS);
	}	
	
	public long getElapsedTimeInNanoseconds() 
	{
		
		return System.nanoTime() - mStartTime;
	}
}
