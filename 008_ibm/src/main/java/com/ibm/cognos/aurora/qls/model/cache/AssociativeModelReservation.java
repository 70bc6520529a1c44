/*
 * Wraps a cached associative model with the watchers of its physical models, counting how many
 * holders use it and tracking whether its metadata has gone stale. The constructor puts one shared
 * listener on every watcher, and a metadata-change event from any of them sets the stale flag.
 * Availability and the last-change dates are combined across all non-null watchers. Package-level
 * reserve() raises the count and stamps the time, and release() lowers it under the lock.
 * dispose() succeeds only when the count is zero, and after it reserve and release throw and the
 * watchers are disposed.
 */
package com.ibm.cognos.aurora.qls.model.cache;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelCache;
import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelReservation;
import com.ibm.cognos.aurora.api.model.physical.event.EPhysicalModelEventType;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelEventListener;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.api.model.physical.event.PhysicalModelEvent;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class keeps track of all data sources associated with a physical 
 * associative model.
 * <br />
 * Users are required to call {@link IAssociativeModelReservation#release release()} when they are done 
 * with the reservation.
 */
public class AssociativeModelReservation implements IAssociativeModelReservation
{
    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.model.cache");
    
    private final IAssociativeModelCache mCache; 
    private final Object mCacheKey;
    private final IAssociativeModel mModel;
    private final IPhysicalModelWatcher[] mWatchers;
    
    /**
     * Guards the decrement in release(); lock() and unlock() expose it so other code in the
     * package can hold the same lock across several steps.
     */
    private final Lock mLock = new ReentrantLock();
    
    private volatile boolean mStale = false;
    private volatile boolean mDisposed = false;
    
    /**
     * Outstanding reservations: reserve() raises it, release() lowers it and refuses to go below
     * zero, and dispose() demands it be exactly zero.
     */
    private volatile int mReservationCount = 0;
    /**
     * A System.nanoTime() reading from the latest reserve(), meaningful only as a difference
     * against another nanoTime reading, never as a clock time.
     */
    private volatile long mReservationStamp = 0;
    
    /**
     * Creates a new reservation for the specified model. The reservation associated with the given cache. The 
     * specified watchers correspond the physical models contained in the model and are watching all data sources 
     * they are connected to.
     */
    public AssociativeModelReservation(IAssociativeModelCache cache, Object cacheKey, IAssociativeModel model, IPhysicalModelWatcher[] watchers){
        mCache = cache;
        mCacheKey = cacheKey;
        mModel = model;
        mWatchers = watchers;
        
        // A single listener instance serves every watcher, because its only effect is setting this
        // reservation's stale flag.
        ModelListener listener = new ModelListener();
        for(IPhysicalModelWatcher w : mWatchers){
            w.addListener(listener);
        }
    }
    
    @Override
    public IAssociativeModelCache getCache(){
        return mCache;
    }
    
    @Override
    public Object getCacheKey(){
        return mCacheKey;
    }

    @Override
    public IAssociativeModel getModel(){
        return mModel;
    }

    @Override
    public boolean isStale(){
        return mStale;
    }
    
    void setStale(){
        mStale = true;
    }
    
    @Override
    public boolean isAvailable(){
        // A disposed reservation reports unavailable without consulting its watchers.
        if(mDisposed)
            return false;
        // Null watchers are skipped; one unavailable data source makes the whole model
        // unavailable.
        for(IPhysicalModelWatcher w : mWatchers){
            if(null != w
            && !w.isDataSourceAvailable(false))
                return false;
        }
        return true;
    }
    
    @Override
    public Date getLastMetadataChange(){
        // Starting at the epoch makes the result the latest change among non-null watchers, or the
        // epoch when there are none; watchers reporting t1 and a later t2 yield t2.
        Date d = new Date(0);
        for(IPhysicalModelWatcher w : mWatchers){
            if(null != w
            && w.getLastMetadataChange().after(d))
                d = w.getLastMetadataChange();
        }
        return d;
    }
    
    @Override
    public Date getLastDataChange(){
        // Same maximum-of-watchers search as for metadata, applied to data changes.
        Date d = new Date(0);
        for(IPhysicalModelWatcher w : mWatchers){
            if(null != w
            && w.getLastDataChange().after(d))
                d = w.getLastDataChange();
        }
        return d;
    }
    
    @Override
    public IPhysicalModelWatcher[] getWatchers(){
        // Shallow copy: callers may rearrange the returned array without touching mWatchers, but
        // the watcher objects are shared.
        return Arrays.copyOf(mWatchers, mWatchers.length);
    }
    
    @Override
    public int reservationCount(){
        return mReservationCount;
    }
    
    long millisSinceLastReservation(){
        // Truncating conversion, so an elapsed 2,500,000 ns reports 2 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mReservationStamp); 
    }
    
    void reserve(){
        if(mDisposed){
            throw new IllegalStateException("Reservation was disposed");
        }
        
        // Pre-increment, so the logged count already includes this reservation.
        int count = ++mReservationCount;
        mReservationStamp = System.nanoTime();
        
        if(logger.isDebugEnabled()){
            // %h prints hashCode() in hex, which tells apart distinct reservation objects that
            // share one cache key.
            String msg = String.format("Incremented reservation count (key=%s, id=%h, count=%d)", getCacheKey(), this, count);
            logger.debug(msg, getClass().getName() + "::reserve()");
        }
    }
    
    @Override
    public void release(){
        // The disposed check runs before taking the lock, so a disposed reservation throws without
        // ever touching mLock.
        if(mDisposed){
            throw new IllegalStateException("Reservation was disposed");
        }
    
        lock();
        try{
            // An unmatched release() logs and throws, leaving the count at zero instead of letting
            // it go negative.
            if(mReservationCount <= 0){
                logger.error("Reservation count <= 0", getClass().getName() + "::release()");
                throw new IllegalStateException("Reservation count <= 0");
            }
            mReservationCount--;
        } 
        finally {
            unlock();
        }
    }
    
    boolean updateWatchers(){
        if(mDisposed)
            return false;
        boolean hasUpdates = false;
        for(IPhysicalModelWatcher w : mWatchers){
            // The non-short-circuit |= calls update() on every watcher even after one has reported
            // changes, so no watcher misses its refresh.
            if(null != w)
                hasUpdates |= w.update(); // Note: |=, not ||=
        }
        return hasUpdates;
    }
    
    void lock(){
        mLock.lock();
    }
    
    void unlock(){
        mLock.unlock();
    }
    
    boolean isDisposed(){
        return mDisposed;
    }
    
    /**
     * Destroys this reservation.
     */
    void dispose(){
        // Disposing twice is a no-op rather than an error.
        if(mDisposed)
            return;
        
        // A reservation still held by someone cannot be destroyed; the exception leaves it fully
        // usable.
        if(mReservationCount != 0){
            logger.error("Reservation count != 0", getClass().getName() + "::dispose()");
            
            throw new IllegalStateException("Reservation count != 0");
        }
        
        if(logger.isDebugEnabled()){
            String msg = String.format("Disposing reservation (key=%s, id=%h)", getCacheKey(), this);
            logger.debug(msg, getClass().getName() + "::dispose()");
        }
        
        // Setting the flag before disposing the watchers means isAvailable and updateWatchers
        // return false, and reserve and release throw, from this point on.
        mDisposed = true;
        for(IPhysicalModelWatcher w : mWatchers){
            if(null != w)
                w.dispose();
        }
    }
    
    /**
     * Only METADATA_CHANGE events matter here; connect and disconnect notifications are
     * deliberately ignored.
     */
    private final class ModelListener implements IPhysicalModelEventListener {
        @Override
        public void onEvent(PhysicalModelEvent event){
            if(event.getEventType() == EPhysicalModelEventType.METADATA_CHANGE){
                mStale = true;
            }
        }
        
        @Override
        public void onConnect(IPhysicalModelWatcher watcher){}
        @Override
        public void onDisconnect(IPhysicalModelWatcher watcher){}
    }
}
