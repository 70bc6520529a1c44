package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.rscache.pool.CubeRevisionParameter;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.concurrent.Gate;

import java.util.concurrent.TimeUnit;

/**
 * Encapsulates a cube revision parameter and a timestamp for when that revision number was fetched.
 * <P>
 * To prevent race conditions, a cube revision may be updated only by a single thread at a time.
 *
 */
public class CachedCubeRevision
{
    /***
     * Maximum time, in milliseconds, to wait for an update before giving up and reopening the gate.
     */
    private static final long MAX_WAIT_TIME = 10000;
    
    /**
     * Volatile because the revision is read and written by several threads without a lock.
     */
    private volatile long timestamp = 0;
    private volatile CubeRevisionParameter revision = null;
    private final Gate gate = new Gate();
    
    public long getTimestamp()
    {
        return timestamp;
    }
    
    public void setTimestamp(long updateTime)
    {
        this.timestamp = updateTime; 
    }

    public CubeRevisionParameter getCubeRevision()
    {
        return revision;
    }

    public void setCubeRevision(CubeRevisionParameter rev)
    {
        this.revision = rev;
    }

    /**
     * Closed gate means a thread is updating the revision.
     */
    public boolean isUpdating()
    {
        return !gate.isOpen();
    }
    
    /**
     * Callers must call stopUpdating afterwards, or waiters block until MAX_WAIT_TIME runs out.
     */
    public void startUpdating()
    {
        gate.close();
    }
    
    public void stopUpdating()
    {
        gate.open();
    }
    
    public void waitForUpdate()
    {
        try
        {
            // Waits at most 10000 ms for the updating thread to reopen the gate.
            boolean timedOut = !gate.await(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
            
            if (timedOut)
            {
                // The gate is reopened on timeout so later waiters are not held back by an update
                // that never finished.
                gate.open();
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR)
                    .log("ResultSetCache: Cube revision update timed out.");
            }
        }
        catch (InterruptedException e)
        {
            // do nothing, except stop waiting
        }
    }
}
