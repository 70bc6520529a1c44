package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base Cache type for all other ROLAP caches
 */
public abstract class ROLAPCacheBase implements IReleasable
{
    /** The cube this cache is associated with */
    private final ROLAPCube mCube;

    /** The reservation count for this cache. */
    private final AtomicInteger mReservationCount = new AtomicInteger(0);
    /**
     * Counted apart from the hard reservation count, and neither counter is bounded; matching
     * every inc with a dec is up to the caller.
     */
    private final AtomicInteger mSoftReservationCount = new AtomicInteger(0);

    protected static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPCubes", LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$

    private static final AtomicInteger NEXT_CACHE_ID = new AtomicInteger(0);
    /**
     * Ids are handed out from one static counter in construction order, so a larger id means a
     * later cache; the counter wraps after Integer.MAX_VALUE.
     */
    private final int mCacheID = NEXT_CACHE_ID.getAndIncrement();

    private final long mCreationTimestamp = System.currentTimeMillis();

    /**
     * Not volatile, so a thread may not see an invalidate() made on another thread.
     */
    private boolean mInvalid;

    private ROLAPCacheBase parent;

    /**
     * Constructor
     * 
     * @param cube The cube to associate with this cache element
     */
    protected ROLAPCacheBase(ROLAPCube cube)
    {
        mCube = cube;
        // Every cache starts valid and only invalidate() can change that; no method here sets it
        // back to valid.
        mInvalid = false;
    }

    protected ROLAPCacheBase(ROLAPCube cube, ROLAPCacheBase theParent)
    {
        this(cube);
        parent = theParent;
    }

    protected void assertValid()
    {
        if (mInvalid)
        {
            // Using a cache after invalidate() shows up as a cancelled operation, not as a cache
            // error.
            throw new OperationCanceledException();
        }
    }

    /**
     * Marks this cache / model object as not being valid.  This implies that anything related to this should be re-grabbed 
     * from the cache / recreated as this is based on an obsolete version.
     */
    public void invalidate()
    {
        mInvalid = true;
    }

    /**
     * Gives a monotonically increasing id for this cache, that can be used to determine if two caches were created in a 
     * specific order only.
     * 
     * @return the id for this cache.
     */
    public int getID()
    {
        return mCacheID;
    }

    public long getTimestamp()
    {
        return mCreationTimestamp;
    }

    /**
     * Return the cube this cache is associated with
     * 
     * @return the cube
     */
    public final ROLAPCube getCube()
    {
        return mCube;
    }

    public ROLAPCacheBase getParent()
    {
        return parent;
    }

    /**
     * Return the reservation count for this cache
     * 
     * @return the current reservation count
     */
    public final int getReservationCount()
    {
        return mReservationCount.get();
    }

    public final void incSoftRefCount()
    {
        mSoftReservationCount.incrementAndGet();
    }

    public final void decSoftRefCount()
    {
        mSoftReservationCount.decrementAndGet();
    }

    public final int getSoftReservationCount()
    {
        return mSoftReservationCount.get();
    }

    /**
     * Increment the reservation count
     * 
     * @return returns the new reservation count
     */
    public final int reserve()
    {
        return mReservationCount.incrementAndGet();
    }

    /**
     * Decrement the reservation count
     * 
     * @return returns the new reservation count
     */
    public final int unreserve()
    {
        // Nothing stops the count from going below zero if unreserve is called more often than
        // reserve.
        int count = mReservationCount.decrementAndGet();
        return count;
    }

    public static void throwCachePutException(CacheException e, String cube, String dim)
    {
        // FileRemovalFailure is checked first; its message takes only the cube and file name, not
        // the dimension.
        if (e instanceof CacheException.FileRemovalFailure)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_DimFileDeleteException, cube, e.getFilename());
        }
        if (e instanceof CacheException.FileIOError)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_DimensionFlushIOException, cube, dim, e.getFilename());
        }
        // Every other CacheException becomes an internal error that keeps the original exception
        // as its cause; this method never returns normally.
        throw new XQERuntimeException(XQEMessageKeys.ROL_MemberCacheInternalError, e, cube, dim, e.getFilename());
    }

    public static void throwCacheRemoveException(CacheException e, String cube, String dim)
    {
        if (e instanceof CacheException.FileIOError)
        {
            // Read-side IO errors include e.toString() in the message, while the put path does
            // not.
            throw new XQERuntimeException(XQEMessageKeys.ROL_DimensionReadIOException, cube, dim, e.getFilename(), e.toString());
        }
        throw new XQERuntimeException(XQEMessageKeys.ROL_MemberCacheInternalError, e, cube, dim, e.getFilename());
    }

    public static void throwCacheGetException(CacheException e, String cube, String dim)
    {
        if (e instanceof CacheException.FileIOError)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_DimensionReadIOException, cube, dim, e.getFilename(), e.toString());
        }
        throw new XQERuntimeException(XQEMessageKeys.ROL_MemberCacheInternalError, e, cube, dim, e.getFilename());
    }
}
