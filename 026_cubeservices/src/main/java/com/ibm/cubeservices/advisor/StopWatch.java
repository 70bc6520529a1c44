package com.ibm.cubeservices.advisor;

import java.text.DecimalFormat;

// Simple stopwatch accumulating the elapsed time over start/stop cycles
public class StopWatch {
	
	// Simple formatter for elapsed time
    public static DecimalFormat ElapsedTime = new DecimalFormat("0.000 seconds");

    /**
     * Total of finished runs only; a run in progress is added on read by getElapsedTime.
     */
    private double mElapsedTime 	= 0.0 ;
    /**
     * Counts starts, not completed runs, so the average in the summary includes a run still in
     * progress.
     */
    private long mCount 			= 0;
    private long mStartTime 		= 0 ;
    private boolean mRunning 		= false;

    public void clear() {
        mElapsedTime 	= 0.0 ;
        mCount 			= 0;
        mStartTime 		= 0;
        mRunning 		= false;
    }

    public void start()   {
        if (mRunning){
            throw new IllegalStateException("Stopwatch already started.");
        }
        mRunning 	= true;
        // Wall-clock milliseconds, so a system clock change during a run skews or even negates the
        // result.
        mStartTime 	= System.currentTimeMillis();
        mCount++;
    }

    public void stop()   {
        if (!mRunning){
            throw new IllegalStateException("Stopwatch already stopped.");
        }
        mRunning 		= false;
        double deltaElapsedTime = (System.currentTimeMillis() - mStartTime)  / 1000.0;
        mElapsedTime += deltaElapsedTime ;
    }
    
    /**
     * Returns the total elapsed time, including the current run if running.
     * 
     * @return Elapsed time in seconds.
     */
    public double getElapsedTime() 
    {
    	double elapsedTime = mElapsedTime ;
        if (mRunning){
            // Stopwatch currently running; compute current delta
            double deltaElapsedTime = (System.currentTimeMillis() - mStartTime)  / 1000.0;
            elapsedTime += deltaElapsedTime ;
        }
        return elapsedTime ;
    }

    // Seconds since the last start
    public double getSplitTime() 
    {
    	// Not guarded by mRunning: when stopped it returns time since the last start, and after
    	// clear() it returns time since the epoch.
    	double deltaElapsedTime = (System.currentTimeMillis() - mStartTime) / 1000.0;
    	return deltaElapsedTime ;
    }

    /**
     * number of times the stopwatch has been started since the watch has been cleared.
     */
    public long getCount() {
        return mCount;
    }

    // Pattern: "calls = x, total time = y, avg time = z"
    public String getFormattedSummary() {
        String str = "" ;
        str += "calls = " +  mCount ;
        // getElapsedTime is called twice, so while running, the total and the average are taken at
        // slightly different moments.
        str += ", total time = " +  ElapsedTime.format(getElapsedTime() ) ;
        str += ", avg time = " ;
        if (mCount > 0){
            str += ElapsedTime.format( getElapsedTime() / mCount ) ;
        } else {
            // With no starts the average is shown as "n\a" and there is no division by zero.
            str += "n\\a" ;
        }
        return   str ;
    }


}
