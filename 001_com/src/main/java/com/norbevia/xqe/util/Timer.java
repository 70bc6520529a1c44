package com.norbevia.xqe.util;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.lang.management.ManagementFactory;

/**
 * A basic timer.
 */
public class Timer
{
    private boolean     started = false;
    private long        start;
    private long        stop;

    // check if a high accuracy timer is available
    static private boolean nanoTimeAvailable;
    static
    {
        try 
        {
            // look for a method on the class and catch the exception when we can't find it
            System.nanoTime(); 
            // If the call links, nanoTime is used for every later reading.
            nanoTimeAvailable = true;
        }
        catch (NoSuchMethodError e)
        {
            XQEDebugLog.err.println("Warning: System.nanoTime() not available.  Timer accuracy reduced.");
            nanoTimeAvailable = false;
        }
    }

    public static final long    MILLISECOND_MULTIPLIER  = 1000000L;
    public static final long    SECOND_MULTIPLIER       = 1000000000L;

    
    /**
     * Constructor.
     */
    public Timer()
    {
    }

    /**
     * Reset the timer, allowing it to be reused.  It is safe to call this if the
     * timer is already stopped.
     */
    public void reset()
    {
        started = false;
        start = 0;
        stop = 0;
    }

    /**
     * Start the timer.  Throw an IllegalStateException if the timer is already
     * started.
     */
    public void start()
    {
        // Restarting without stop() or reset() is rejected so a running start time is never
        // overwritten.
        if (started)
            throw new IllegalStateException();
    	started = true;
        start = getCurrentTime();
    }

    /**
     * Stop the timer.  Throw an IllegalStateException if the timer is not started.
     * 
     * @return the elapsed time in nanoseconds.
     */
    public long stop()
    {
        if (!started)
            throw new IllegalStateException();
        stop = getCurrentTime();
        started = false;
        // Math.abs keeps the result non-negative even if the clock steps backwards between start
        // and stop.
        return Math.abs(stop - start);
    }

    /**
     * Get the current running time (i.e. elapsed time since start() was called
     * but stop() was not yet called, or the previous start() call if the timer was
     * stopped).
     * 
     * @return the current running elapsed time in nanoseconds
     */
    public long get()
    {
        // This does not check started, so after stop() it measures from the previous start; after
        // reset() or before any start() it measures from zero.
        return Math.abs(getCurrentTime() - start);
    }

    /**
     * Get the elapsed time after a start()/stop() pair.  Throw an
     * IllegalStateException if the timer is still started.
     *
     * @return the elapsed time in nanoseconds.
     */
    public long getElapsedTime()
    {
        if (started)
            throw new IllegalStateException();
    	// After reset() both fields are zero, so this returns 0 rather than throwing.
    	return Math.abs(stop - start);
    }

    /**
     * Get the elapsed time after a start()/stop() pair.
     *
     * @return the elapsed time in milliseconds.
     */
    public long getElapsedTimeInMilliseconds()
    {
        // Integer division truncates, so 1999999 ns gives 1 ms and anything under 1000000 ns gives
        // 0.
        return getElapsedTime() / MILLISECOND_MULTIPLIER;
    }

    /**
     * Return the current time, using the high accuracy timer when available.
     * 
     * @return the current time in nanoseconds.
     */
    public static long getCurrentTime()
    {
        // The fallback only has millisecond resolution, so values are scaled to nanoseconds. For
        // example, 1500 ms becomes 1500000000 ns.
        if (nanoTimeAvailable) return System.nanoTime(); 
        else return System.currentTimeMillis() * 1000000;
    }

    // true if thread cpu time measurement is supported
    static private boolean cpuTimeAvailable;
    static
    {
        // This is evaluated once at class load; getCurrentThreadCpuTime still rechecks per call
        // when this is false.
        cpuTimeAvailable = ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported();
    }
    
    /**
     * Return the sum of the system clock time and user clock time of the current thread.
     * 
     * @return the cpu time, in nanoseconds, the thread has been executing, or 0 if not supported.
     */
    public static long getCurrentThreadCpuTime() 
    {
        // if not supported on the MXBean, then cpu time is always zero
        if(!cpuTimeAvailable && !ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported())
            return 0;
        
        // The bean can still refuse at call time, so that case also yields 0 instead of
        // propagating.
        try
        {
            return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        }
        catch (UnsupportedOperationException e)
        {
            return 0;
        }
    }
}
