package com.norbevia.cclcorej.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures the resources one piece of work uses: wall-clock time and the CPU time of the thread
 * that enables and disables the counters. A set may belong to a parent set, whose name prefixes
 * its own.
 */
public class CCLResourceCounterSet
{
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final String name;
    private final CCLResourceCounterSet parent;
    private long startNanos;
    private long startCpuNanos;
    private long elapsedNanos;
    private long cpuNanos;
    private boolean running;

    public CCLResourceCounterSet(String name, CCLResourceCounterSet parent)
    {
        this.name = name;
        this.parent = parent;
    }

    public String getName()
    {
        // Example: child "load" of "report" is named "report.load"; deeper sets add one dot per
        // level.
        return parent == null ? name : parent.getName() + "." + name;
    }

    private static long threadCpu()
    {
        // Where thread CPU time cannot be measured, both readings are 0, so the CPU figures stay
        // 0.
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : 0L;
    }

    /**
     * Starts (or restarts) counting.
     */
    public synchronized void enableResourceCounter()
    {
        startNanos = System.nanoTime();
        // CPU time is per thread, so enable and disable must run on the same thread for the
        // difference to mean anything.
        startCpuNanos = threadCpu();
        elapsedNanos = 0;
        cpuNanos = 0;
        running = true;
    }

    /**
     * Stops counting; the figures then cover the span since enableResourceCounter.
     */
    public synchronized void disableResourceCounter()
    {
        // A disable while nothing is running keeps the figures from the last span.
        if (running)
        {
            elapsedNanos = System.nanoTime() - startNanos;
            // Clamped at 0, since readings taken on different threads can go backwards.
            cpuNanos = Math.max(0L, threadCpu() - startCpuNanos);
            running = false;
        }
    }

    /** Wall-clock milliseconds counted so far. */
    public synchronized long getElapsedMillis()
    {
        // Integer division truncates: 1999999 ns reads as 1 ms.
        return (running ? System.nanoTime() - startNanos : elapsedNanos) / 1000000L;
    }

    /** CPU milliseconds counted so far (0 where the JVM cannot measure thread CPU time). */
    public synchronized long getCpuMillis()
    {
        return (running ? Math.max(0L, threadCpu() - startCpuNanos) : cpuNanos) / 1000000L;
    }

    @Override
    public String toString()
    {
        return getName() + " elapsed=" + getElapsedMillis() + "ms cpu=" + getCpuMillis() + "ms";
    }
}
