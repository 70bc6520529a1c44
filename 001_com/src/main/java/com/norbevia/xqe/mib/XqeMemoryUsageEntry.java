package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.memory.MemoryCounter;
import com.norbevia.xqe.mib.util.IXqeIndexedTableEntry;
import com.syrerio.virtagent.SnmpException;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One row of the memory usage table. The size is measured on a background thread and cached, so a
 * read never waits for a measurement.
 */
public final class XqeMemoryUsageEntry implements XqeMemoryUsageEntryMBean, IXqeIndexedTableEntry {

    /**
     * Do not hard reference the object, especially in the case where the
     * object was passed to register something. That wil create a leak. Register
     * a weak reference instead. 
     */
    private WeakReference<Object> mObjRef = null;
    /**
     * In the case where an object is registered, should it also include
     * the memory occupied by static references?
     */
    private boolean mIncludeStatic = false;
    /**
     * Configure a name for the object being measured. This should
     * give a meaningful explancation about what object is being measured.
     */
    protected String objectName = null;
    /**
     * The index of this object for the table
     */
    protected Integer objectIndex = null;

    /**
     * Create a weak reference to an object based XqeMemoryUsageEntry
     * @param obj The object for which memory usage will
     *               be measured.
     * @param includeStatic Add the size of static references to the cumulative
     *                      memory size of the object computed.
     */
    public void setObject(Object obj, boolean includeStatic) {
        // Weak, so the entry disappears from the table once the measured object is collected.
        mObjRef = new WeakReference<Object>(obj);
        mIncludeStatic = includeStatic;
    }

    /**
     * Set the index.
     * @param index value
     */
    public void setIndex(int index) {
        objectIndex = new Integer(index);
    }

    /**
     * Set the index
     * @param index value
     */
    public void setIndex(Integer index) {
        objectIndex = new Integer(index.intValue());
    }

    /**
     * Set the name of this monitor entry
     * @param name string to attach to this object
     */
    public void setName(String name) {
        objectName = new String(name);
    }

    // Value returned once the measured object is gone.
    private static final Long ZERO = new Long(0L);

    // Our local lock object.
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    // Amount of time before changing the result
    private static final int REFRESH_TIME = (10 * 1000);

    // Record of last refresh update
    private long update = 0;

    // Internal "thread started" lock. Used to prevent multiple threads being
    // started to meet simultaneous requests after refresh timeout.
    private boolean updateInProgress = false;
    
    // Cache of last result, updated on refresh_time interval
    private Long usageCache = new Long(-1);

    /**
     * The memory counter requires an indeterminate amount of time to 
     * measure the current memory utilization for a distributed data structure,
     * so the measurement runs on its own thread and the last result is cached.
     */
    private class MemoryCounterThread implements Runnable {
        private XqeMemoryUsageEntryMBean mbean = null;
        MemoryCounterThread(XqeMemoryUsageEntryMBean mb) {
            mbean = mb;
        }
        public void run() {
            long size = 0;
            // Just in case the object being tracked is released out from under us
            if (mObjRef.get() == null) { 
                XqeAgent.getMib().getMemoryUsageMib().accessXqeMemoryUsageTable().removeEntry(mbean);
            } else {
                MemoryCounter mc = new MemoryCounter();
                size = mc.estimate(mObjRef.get(), mIncludeStatic);
            }
            try {
                rwLock.writeLock().lockInterruptibly();
                try {
                    usageCache = new Long(size);
                    update = System.currentTimeMillis();
                } finally {
                    // Cleared in finally so a later read can start a new measurement even if this
                    // update fails.
                    updateInProgress = false;                
                    rwLock.writeLock().unlock();
                }
            } catch (InterruptedException ie) {
                throw new XQERuntimeException(ie);
            }
        }        
    };
    
    /**
     * Get the memory usage for the object being measured. If a weak reference
     * is stored, it will return zero when the object has been garbage collected
     * and removed this from the table of memory objects to be measured.
     * @return the cumulative memory size of all references measured in 
     *         bytes, as a long
     * @throws SnmpException
     */
    public Long getXqeMemoryUsageBytes() throws SnmpException {
        try {
            if (mObjRef.get() == null) { 
                // If the object is gone, just remove this entry from the mib
                XqeAgent.getMib().getMemoryUsageMib().accessXqeMemoryUsageTable().removeEntry(this);
                return ZERO;
            } else {
                
                // Updates happen infrequently. TIMEOUT is used as trigger.
                if ((System.currentTimeMillis() - update) > REFRESH_TIME) {
                    // Checked before taking the lock, so two concurrent reads can each start a
                    // thread.
                    if (!updateInProgress) {
                        rwLock.writeLock().lockInterruptibly();
                        try {
                            updateInProgress = true;
                            Thread updateThread = new Thread(new MemoryCounterThread(this));
                            updateThread.start();
                        } finally {
                            rwLock.writeLock().unlock();
                        }
                    }
                }                
            }
        } catch (InterruptedException ie) {
            // Interruption while waiting for the lock is reported to the SNMP layer as error code
            // 13.
            throw new SnmpException(13);
        }
        // Return usage result from cache. 
        return usageCache;
    }

    /**
     * Get the memory usage measurement's name
     * @return name as string
     */
    public String getXqeMemoryUsageName() throws SnmpException {
        return objectName;
    }

    /**
     * Get the memory usage object's index for the table
     * @return index of the entry
     */
    public Integer getXqeMemoryUsageIndex() throws SnmpException {
        return objectIndex;
    }

    /**
     * Needed for reporting metrics, uses super class to callback
     * @return the XqeMemoryUsage index number as int
     */
    public int index() {
        // Index used by the table to build this row's key.
        return objectIndex.intValue();
    }
}
