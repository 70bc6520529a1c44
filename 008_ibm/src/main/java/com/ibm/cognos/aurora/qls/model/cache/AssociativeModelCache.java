/*
 * Caches associative models under caller-supplied keys as reference-counted reservations, builds a
 * model with the caller's factory on a miss, and disposes models from a periodic maintenance task.
 * A live reservation sits in mReservations. A stale one is taken out of the map and parked in
 * mStaleList until its count falls to zero. A live one with a zero count is disposed once it has
 * been idle longer than the linger time. Wherever both the cache-wide mLock and a reservation's
 * own lock are taken, mLock comes first. Maintenance runs updateWatchers and then
 * cleanupReservations at a fixed rate, and if a run is still going when the next is due, every
 * live reservation is marked stale. After release() the cache refuses new reservations and
 * force-disposes everything it holds.
 */
package com.ibm.cognos.aurora.qls.model.cache;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelCache;
import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelFactory;
import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelReservation;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.event.IPhysicalModelWatcher;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.util.IAssociativeGetOrCreateContainer;
import com.ibm.cognos.aurora.core.util.IFactory;
import com.ibm.norbevia.aurora.core.util.SafeScheduledThreadPoolExecutor;
import com.ibm.cognos.aurora.core.util.ValueContendedCache;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AssociativeModelCache
    implements
        IAssociativeModelCache
{
    private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.model.cache");

    public static final long DEFAULT_MAINTENANCE_PERIOD = 5000L;    // 5 seconds in ms
    public static final long DEFAULT_LINGER_TIME = 300000L;         // 5 minutes in ms
    
    private long mLingerTime = DEFAULT_LINGER_TIME;
    private long mMaintenancePeriod = DEFAULT_MAINTENANCE_PERIOD;
    /**
     * Volatile so a release() on one thread is seen by reserveModel and by the maintenance thread.
     */
    private volatile boolean mDisposed = false;
    
    /**
     * Holds the live reservations by key; getOrCreate lets reserveModel run the factory through
     * this container rather than inserting entries itself.
     */
    private final IAssociativeGetOrCreateContainer<Object, AssociativeModelReservation> mReservations 
        = new ValueContendedCache<Object, AssociativeModelReservation>();
    /**
     * Reservations that have been taken out of mReservations but may still be held by callers. A
     * plain LinkedList, so every read and write here happens under mLock.
     */
    private final List<AssociativeModelReservation> mStaleList = new LinkedList<AssociativeModelReservation>();
    private final Lock mLock = new ReentrantLock();
    private final SafeScheduledThreadPoolExecutor mSafeScheduledThreadPoolExecutor;
    /**
     * Flag if the SafeScheduledThreadPoolExecutor should be shutdown upon release().
     * True only if a new SafeScheduledThreadPoolExecutor was created by the constructor and is owned by this instance; false
     * if the SafeScheduledThreadPoolExecutor is externally owned (i.e. passed in the constructor).
     */
    private final boolean mShutdownExecutor;
    /**
     * Kept so release() can cancel the maintenance schedule.
     */
    private final ScheduledFuture<?> mMaintenanceScheduledFuture;
    
    /**
     * Constructs a new instance with default maintenance period (5 seconds) and default reservation linger time (5 minutes).
     */
    public AssociativeModelCache()
    {
        // Creates its own executor and passes true, so release() shuts that executor down.
        this(createSafeScheduledThreadPoolExecutor(), true, DEFAULT_LINGER_TIME, DEFAULT_MAINTENANCE_PERIOD);
    }
    
    /**
     * Constructs a new instance with specified reservation linger time and maintenance period.
     * @param lingerTime The reservation linger time in milliseconds, i.e. the time that a reservation will 
     * be held in the cache after its reservation count has reached 0.
     *  
     * @param maintenancePeriod The maintenance period in milliseconds
     */
    public AssociativeModelCache(long lingerTime, long maintenancePeriod)
    {
        this(createSafeScheduledThreadPoolExecutor(), true, lingerTime, maintenancePeriod);
    }
    
    /**
     * Constructs a new instance with an externally owned executor and specified reservation linger time and maintenance period. 
     * @param lingerTime The reservation linger time in milliseconds, i.e. the time that a reservation will 
     * be held in the cache after its reservation count has reached 0.
     * @param maintenancePeriod The maintenance period in milliseconds
     */
    public AssociativeModelCache(SafeScheduledThreadPoolExecutor safeScheduledThreadPoolExecutor, long lingerTime, long maintenancePeriod)
    {
        // Passes false, so release() leaves the caller's executor running.
        this(safeScheduledThreadPoolExecutor, false, lingerTime, maintenancePeriod);
    }

    private AssociativeModelCache(SafeScheduledThreadPoolExecutor safeScheduledThreadPoolExecutor, boolean shutdownExecutor, long lingerTime, long maintenancePeriod)
    {
        mSafeScheduledThreadPoolExecutor = safeScheduledThreadPoolExecutor;
        mShutdownExecutor = shutdownExecutor;
        mLingerTime = lingerTime;
        mMaintenancePeriod = maintenancePeriod;
        
        // schedule a task for maintenance
        long initialDelay = mMaintenancePeriod; // initial delay same as the period
        // The first run comes one period after construction and then every period. With the
        // defaults, that is at 5000 ms, 10000 ms and so on. The handler fires when a run is still
        // going at the next tick.
        mMaintenanceScheduledFuture = mSafeScheduledThreadPoolExecutor.scheduleAtFixedRate(new MaintenanceTask(), initialDelay, maintenancePeriod, TimeUnit.MILLISECONDS, 
        new SafeScheduledThreadPoolExecutor.IErrorHandler() {
        
            @Override public void onPreviousRunStillRunning()
            {
                onMaintenanceTaskTimeOut();
            }
        }
        );
    }

    @Override
	public long getReservationLingerTime()
    {
        return mLingerTime;
    }

    /**
     * Maintenance reads the new value on its next pass and judges every idle reservation against
     * it, including ones that were already idle.
     */
    @Override
	public void setReservationLingerTime(long lingerTime)
    {
        mLingerTime = lingerTime;
    }
    
    /**
     * Reserves the model identified by the provided key. If the model is already in this cache, the existing model is returned. Otherwise, the model is
     * obtained through a call to the factory, added to this cache and returned.
     */
    @Override
	public IAssociativeModelReservation reserveModel(Object key, final IAssociativeModelFactory factory)
    {
        // Checked only on entry; a release() that happens during the call is not seen by the rest
        // of it.
        if (mDisposed)
        {
            throw new IllegalStateException("Cache was disposed");
        }
        
        PerfLogEvent event = null;
        if (logger.isPerfDebugEnabled()) {
            event = logger.startPerfDebug(getClass().getName(), "reserveModel", "Starting reserve model");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Reserving model for key " + key, getClass().getName() + "::reserveModel()");
        }

        AssociativeModelReservation reservation = null;
        
        try {
            // The lookup runs without mLock. An absent entry, or an earlier load that failed or
            // was interrupted, leaves reservation null, so the creation path below is taken.
            reservation = mReservations.get(key);
        } catch (InterruptedException e) {
            // This may happen when multiple threads attempt to use the cache.
            reservation = null;
            if (logger.isInfoEnabled())
            {
                logger.info("A previous attempt to load the model got interrupted -> retry in this thread. " + e.getLocalizedMessage(), getClass().getName() + "::reserveModel()");
            }
        } catch (ExecutionException e) {
            // The first exception thrown will bypass future calls to get(). We should ignore the exception and continue.
            // This may have been a transient error (timeout exception), so retry in this thread.
            reservation = null;
            if (logger.isInfoEnabled())
            {
                logger.info("A previous attempt to load the model failed. The error could be transient -> retry in this thread. " + e.getLocalizedMessage(), getClass().getName() + "::reserveModel()");
            }
        } 
            

        // mLock and then the reservation's lock, the same order as in cleanupReservations and
        // release(). This keeps the state checks below from interleaving with a maintenance pass.
        mLock.lock();
        try
        {
            if (null != reservation)
            {
                AssociativeModelReservation lockedReservation = reservation;
                lockedReservation.lock();
                try
                {
                    // Make sure the reservation has not been disposed
                    if (reservation.isDisposed())
                    {
                        // A disposed entry is dropped from the map and reservation becomes null,
                        // so a new model is built below under the same key.
                        boolean removed = mReservations.remove(key);
                        reservation = null;
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Removed a disposed reservation (key=%s, removed=%b) from cache", key, removed), getClass().getName() + "::reserveModel()");
                        }
                    }
                    else if (reservation.isStale())
                    {
                        // A stale entry may still have holders, so it is parked for later disposal
                        // instead of being disposed now, and this caller gets a freshly built
                        // model.
                        boolean removed = mReservations.remove(key);
                        mStaleList.add(reservation);
                        reservation = null;
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Removed a stale reservation (key=%s, removed=%b) from cache", key, removed), getClass().getName() + "::reserveModel()");
                        }
                    }
                    else
                    {
                        // The count goes up while both locks are held. cleanupReservations tests
                        // for a zero count under the same locks, so it cannot dispose this
                        // reservation between the checks above and this increment.
                        reservation.reserve();
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(String.format("Acquired existing reservation (key=%s, id=%h) from cache", key, reservation), getClass().getName() + "::reserveModel()");
                        }
                    }
                    
                }
                finally
                {
                    lockedReservation.unlock();
                }
            }
        }
        finally
        {
            mLock.unlock();
        }

        if (null == reservation)
        {
            // reservation must be created from the provided factory
            try {
                // A one-element array, because the anonymous factory can only write to an
                // effectively final holder. It records whether this call's create() ran.
                final boolean[] created = new boolean[1];
                // When create() runs, the new reservation is reserved once inside it, so the
                // caller that built it leaves with a count of 1 and is not counted again below.
                reservation = mReservations.getOrCreate(key, new IFactory<AssociativeModelReservation>()
                {
                    public AssociativeModelReservation create() throws Exception
                    {
                        created[0] = true;
                        IAssociativeModel model = factory.create();
                        // The reservation gets one watcher per physical model of the new model;
                        // see createWatchers.
                        AssociativeModelReservation reservation = new AssociativeModelReservation(AssociativeModelCache.this, key, model, createWatchers(model));
                        reservation.reserve();

                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Created a new model and reservation (key=%s, id=%h)", key, reservation), getClass().getName() + "::reserveModel()");
                        }
                        return reservation;
                    }
                });
                // A reservation returned without running create() was built by another caller, so
                // it is counted once more for this caller, taking the locks in the usual order.
                if (!created[0])
                {
                    // Another thread built this reservation, so it is reserved here for this caller.
                    mLock.lock();
                    try
                    {
                        reservation.lock();
                        try
                        {
                            reservation.reserve();
                        }
                        finally
                        {
                            reservation.unlock();
                        }
                    }
                    finally
                    {
                        mLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                // Bad. This thread was interrupted
                throw QLSRuntimeException.wrap(e);
            
            } catch (ExecutionException e) {
               // Throw the exception and don't try to do anything fancy. It is what it is.
               throw QLSRuntimeException.wrap(e.getCause()); 
            }
        }
        
        // event is non-null only when perf debugging was enabled at the start of the call.
        if( event != null ) {
            logger.stopPerfDebug(event, "Finished reserving model");
        }

        return reservation;
    }

    /**
     * Covers only the live reservations in the map; parked stale ones do not get their watchers
     * updated. No lock is taken here.
     */
    void updateWatchers()
    {
        Collection<AssociativeModelReservation> reservations = mReservations.values();
        for (AssociativeModelReservation r : reservations)
        {
            r.updateWatchers();
        }
    }
    
    /**
     * Handles each live reservation by case. A disposed one is removed. A stale one is removed and
     * either disposed, when its count is 0, or parked. An idle one is removed and disposed once it
     * has passed the linger time. Then the parked list is swept. For example, with the default
     * linger of 300000 ms, a zero-count reservation last reserved 360000 ms ago is disposed, while
     * one last reserved 240000 ms ago stays.
     */
    void cleanupReservations()
    {
        // Maintenance that starts after release() does nothing.
        if (mDisposed)
        {
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Running cache maintenance", getClass().getName() + "::cleanupReservations()");
        }

        Collection<AssociativeModelReservation> reservations = mReservations.values();
        mLock.lock();
        try
        {
            for (AssociativeModelReservation r : reservations)
            {
                r.lock();
                try
                {
                    if (r.isDisposed())
                    {
                        mReservations.remove(r.getCacheKey());
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Removed a disposed reservation (key=%s, id=%h) from cache", r.getCacheKey(), r), getClass().getName() + "::cleanupReservations()");
                        }
                    }
                    else if (r.isStale())
                    {
                        mReservations.remove(r.getCacheKey());
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Removed a stale reservation (key=%s, id=%h) from cache", r.getCacheKey(), r), getClass().getName() + "::cleanupReservations()");
                        }
                        // Stale with no holders can be disposed at once; with holders it must wait
                        // in mStaleList until they release.
                        if (r.reservationCount() == 0)
                        {
                            r.dispose();
                        }
                        else
                        {
                            mStaleList.add(r);
                        }
                    }
                    else if (r.reservationCount() == 0)
                    {
                        // Strictly greater, so a reservation idle for exactly the linger time
                        // survives this pass.
                        if (r.millisSinceLastReservation() > mLingerTime)
                        {
                            mReservations.remove(r.getCacheKey());
                            r.dispose();

                            if (logger.isInfoEnabled())
                            {
                                logger.info(String.format("Removed an inactive reservation (key=%s, id=%h) from cache", r.getCacheKey(), r), getClass().getName()
                                    + "::cleanupReservations()");
                            }
                        }
                    }
                }
                finally
                {
                    r.unlock();
                }
            }

            // Disposes each parked stale reservation whose holders have all released, using the
            // iterator so the list can shrink during the walk.
            Iterator<AssociativeModelReservation> iter = mStaleList.iterator();
            while (iter.hasNext())
            {
                AssociativeModelReservation r = iter.next();
                r.lock();
                try
                {
                    if (r.reservationCount() == 0)
                    {
                        iter.remove();
                        r.dispose();
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Disposed a stale reservation (key=%s, id=%h) from cache", r.getCacheKey(), r), getClass().getName()
                                + "::cleanupReservations()");
                        }
                    }
                }
                finally
                {
                    r.unlock();
                }
            }
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Returns live reservations first and then the stale ones. The total size and both copies are
     * taken under mLock.
     */
    @Override
	public IAssociativeModelReservation[] getReservations()
    {
        Collection<AssociativeModelReservation> nonStaleReservations = mReservations.values();
        mLock.lock();
        try
        {
            int totalSize = nonStaleReservations.size() + mStaleList.size();
            IAssociativeModelReservation[] allReservations = new IAssociativeModelReservation[totalSize];
            
            // copy non-stale ones first
            nonStaleReservations.toArray(allReservations);
            
            // then, copy stale ones
            Iterator<AssociativeModelReservation> staleIter = mStaleList.iterator();
            // The stale reservations fill the slots after the live ones, in list order.
            for (int i = nonStaleReservations.size(); i < totalSize; i++)
            {
                allReservations[i] = staleIter.next();
            }
            return allReservations;
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Returns an array snapshot, so onMaintenanceTaskTimeOut walks a copy rather than the map's
     * collection.
     */
    private AssociativeModelReservation[] getNonStaleReservations()
    {
        Collection<AssociativeModelReservation> nonStaleReservations = mReservations.values();
        return nonStaleReservations.toArray(new AssociativeModelReservation[nonStaleReservations.size()]);
    }

	/**
	 * Used by both constructors that create their own executor and by the factory. The timeout and
	 * thread name are passed to the executor as given.
	 */
	public static SafeScheduledThreadPoolExecutor createSafeScheduledThreadPoolExecutor()
	{
		SafeScheduledThreadPoolExecutor safeScheduledThreadPoolExecutor = new SafeScheduledThreadPoolExecutor(10000L, TimeUnit.MILLISECONDS,
		"AssociativeModelCache-Custodian");
		return safeScheduledThreadPoolExecutor;
	}

    /**
     * Called by the executor's error handler when a maintenance run is still going at the next
     * tick. The stale flag is set without taking mLock or the reservation locks.
     */
    private void onMaintenanceTaskTimeOut()
    {
        if (logger.isInfoEnabled())
        {
            logger.info("Maintenance task times out", getClass().getName() + "::onMaintenanceTaskTimeOut()");
        }

        // flag all the current reservations as stale
        // they will be effectively removed in subsequent maintenance cycles
        for (AssociativeModelReservation r : getNonStaleReservations())
        {
            r.setStale();
        }
    }
    /**
     * A second call returns at once. Cancelling without interruption lets a maintenance run that
     * is already going finish.
     */
    public void release()
    {
        if (mDisposed)
        {
            return;
        }

        mDisposed = true;
        boolean mayInterruptIfRunning = false;
        mMaintenanceScheduledFuture.cancel(mayInterruptIfRunning);
    	// Only an executor this instance created is shut down; a shared one keeps serving other
    	// caches.
    	if (mShutdownExecutor)
    		mSafeScheduledThreadPoolExecutor.shutdown();

        if (logger.isDebugEnabled())
        {
            logger.debug("Releasing cache", getClass().getName() + "::release()");
        }

        Collection<AssociativeModelReservation> reservations = mReservations.values();
        mReservations.clear();
        mLock.lock();
        try
        {
            for (AssociativeModelReservation r : reservations)
            {
                r.lock();
                try
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info(String.format("Forcing disposal of active reservation (key=%s, id=%h, count=%d)", r.getCacheKey(), r, r.reservationCount()), getClass()
                            .getName()
                            + "::release()");
                    }
                    // Outstanding holders are released by force, down to a count of zero, before
                    // each reservation is disposed.
                    while (r.reservationCount() > 0)
                    {
                        r.release();
                    }

                    r.dispose();
                }
                finally
                {
                    r.unlock();
                }
            }

            // Parked stale reservations get the same forced release and disposal, and then the
            // list is emptied.
            for (AssociativeModelReservation r : mStaleList)
            {
                r.lock();
                try
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info(String.format("Forcing disposal of stale reservation (key=%s, id=%h, count=%d)", r.getCacheKey(), r, r.reservationCount()), getClass()
                            .getName()
                            + "::release()");
                    }
                    while (r.reservationCount() > 0)
                    {
                        r.release();
                    }

                    r.dispose();
                }
                finally
                {
                    r.unlock();
                }
            }

            mStaleList.clear();
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Creates one watcher per physical model, in the collection's iteration order, passing the
     * model's QLS, false and 0 as given.
     */
    private static IPhysicalModelWatcher[] createWatchers(IAssociativeModel model)
    {
        Collection<IPhysicalModel> physModels = model.getPhysicalModels();
        IPhysicalModelWatcher[] watchers = new IPhysicalModelWatcher[physModels.size()];
        int i = 0;
        for (IPhysicalModel m : physModels)
        {
            watchers[i++] = m.createWatcher(model.getQLS(), false, 0);
        }
        return watchers;
    }

    private final class MaintenanceTask implements Runnable
    {

        @Override
		public void run()
        {
            // Watchers are updated before cleanup in each run, so stale marks set during the
            // update are acted on in the same pass.
            updateWatchers();
            cleanupReservations();
        }
    }
}
