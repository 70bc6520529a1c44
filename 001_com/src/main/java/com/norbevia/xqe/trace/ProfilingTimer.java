package com.norbevia.xqe.trace;

import com.norbevia.xqe.util.Timer;

/**
 * <p>
 * Overloaded Timer object to include CPU time
 * </p>
 * 
 */
public class ProfilingTimer extends Timer {

    private long cpuTime;

    /**
     * <p>
     * Start this timer and record the current thread's cpu time
     * </p>
     * 
     */
    @Override
    public void start() {
        super.start();
        // The CPU reading is taken after super.start(), so the base timer's start-up work is not
        // counted in the CPU time.
        this.cpuTime = Timer.getCurrentThreadCpuTime();
    }

    /**
     * <p>
     * Stop this timer
     * </p>
     * 
     */
    @Override
    public long stop() {

        // Get the cpu time since we called start()
        this.cpuTime = Math.abs(Timer.getCurrentThreadCpuTime() - this.cpuTime);

        // Stop the timer
        return super.stop();
    }

    /**
     * <p>
     * retrieve this timers cputime
     * </p>
     * 
     */
    public long getCPUTime() {
        // This is only the elapsed CPU time after stop(); before that it holds the raw reading
        // taken at start.
        return this.cpuTime;
    }

    /**
     * <p>
     * Reset the cpu timer
     * </p>
     * 
     */
    @Override
    public void reset() {
        super.reset();
        this.cpuTime = 0L;
    }
}
