package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.util.IReleasable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ROLAPCacheManager is used
 * to get /reserve/unreserve access to a ROLAPCacheBase
 * revision.
 *
 */
public class ROLAPCacheManager <T extends ROLAPCacheBase> implements IReleasable {

    private IROLAPCacheFactory<T> mCacheFactory;
    private final ConcurrentLinkedQueue<T> mCacheRevisions = new ConcurrentLinkedQueue<T>();
    private T mCurrentRevision = null;
    private ROLAPCacheBase mParent = null;

    /**
     * Initialize a cache manager with a factory.
     * @param cacheFactory the factory creating the revisions
     */
    public ROLAPCacheManager(IROLAPCacheFactory<T> cacheFactory) {
        mCacheFactory = cacheFactory;
    }

    /**
     * Initialize a cache manager with a factory and a parent.
     * @param cacheFactory the factory creating the revisions
     * @param parent the parent cache passed to the factory
     */
    public ROLAPCacheManager(IROLAPCacheFactory<T> cacheFactory, ROLAPCacheBase parent) {
        this(cacheFactory);
        mParent = parent;
    }

    /**
     * Return the currently active revision of the cache.
     * Note: the caller does *not* have to unreserve it.
     * @return The current active cache, or null if none was set
     */
    public T getCurrentRevision() {
        return mCurrentRevision;
    }

    /**
     * Create a new revision of the cache,
     * using the parent data provided so far.
     * Note: the cache is *not* set as active until
     * setNewRevision is called.
     * Note: The caller must release the new cache if it
     * is not being made active and reserved!
     */
    public T newRevision() {
        return mCacheFactory.create(mParent);
    }

    /**
     * Can we create a new cache?
     * @return True if the factory allows creating a new cache.
     */
    public boolean createAllowed() {
        return mCacheFactory.createAllowed();
    }

    /**
     * Set up the given cache revision as the active
     * cache revision.
     * This does not reserve the revision - the
     * caller must reserve it before.
     * @param newRev the new active revision
     */
    public void setNewRevision(T newRev) {
        // The old revision is released at once only if nothing holds it, either hard or soft;
        // otherwise it is kept for a later unreserve or maintain pass.
        T oldRev = mCurrentRevision;
        mCurrentRevision = newRev;
        if (oldRev != null) {
            if (oldRev.getReservationCount() == 0
                    && oldRev.getSoftReservationCount() == 0) {
                oldRev.release();
            } else {
                mCacheRevisions.add(oldRev);
            }
        }
    }

    /**
     * Reserve a cache. Always prefer suggestedRevision.
     * However, if that is unavailable (or no suggestedRevision
     * was passed in, reserve the current cache revision.
     */
    public T reserve(T suggestedRevision) {
        // The reference test also matches when both are null; in that case
        // mCurrentRevision.reserve() throws a NullPointerException.
        if (mCurrentRevision == suggestedRevision) {
            mCurrentRevision.reserve();
            return mCurrentRevision;
        }
        Iterator<T> iter = mCacheRevisions.iterator();
        while (iter.hasNext()) {
            T rev=iter.next();
            if (rev == suggestedRevision) {
                rev.reserve();
                return rev;
            }
        }
        // Falls back to the current revision when the suggested one is not known; this needs a
        // current revision to be set.
        mCurrentRevision.reserve();
        return mCurrentRevision;
    }

    /**
     * Unreserve the given cache.
     * This can empty cache revisions when they are no longer
     * in use: the last unreserve of an inactive cache
     * will release the cache.
     * @param cache
     * @throws IllegalArgumentException if the cache is not registered
     * with this manager.
     */
    @SuppressWarnings("element-type-mismatch")
    public void unreserve(T cache) {
        if (mCurrentRevision != cache && !mCacheRevisions.contains(cache)) {
            throw new IllegalArgumentException("The cache was not registered with the manager.");
        }

        // The count is always decremented before the test, so it changes even when the cache stays
        // alive.
        if (cache.unreserve() == 0 && mCurrentRevision != cache && cache.getSoftReservationCount() == 0) {
            // last unreserve and is not the current cache - it can be released!
            mCacheRevisions.remove(cache);
            cache.release();
        }
    }

    /**
     * Release the cache manager.
     * Releases all caches it has.
     * This should only be called once the caller has unreserved the
     * current revision. 
     * @see com.norbevia.xqe.util.IReleasable#release()
     */
    @Override
    public void release() {
        // Releases the current revision regardless of how many reservations it still has.
        if (mCurrentRevision != null) {
            mCurrentRevision.release();
            mCurrentRevision = null;
        }
        for (T cache:mCacheRevisions) {
            cache.release();
        }
        mCacheRevisions.clear();
    }

    /**
     * Return a list of all of the cache revisions that
     * we must keep alive.
     * The list contains the current cache, if any.
     * @return A list containing the current and all older caches.
     */
    public List<T> getCacheRevisions() {
        List<T> list = new LinkedList<T>();
        if (mCurrentRevision!=null) {
            list.add(mCurrentRevision);
        }
        Iterator<T> iter = mCacheRevisions.iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    /**
     * Return the number of cache revisions
     * that are in use: the current cache, if any,
     * and all reserved older caches.
     */
    public int getCacheNo() {
        int count = 0;
        if (mCurrentRevision!=null) {
            count++;
        }
        Iterator<T> iter = mCacheRevisions.iterator();
        while (iter.hasNext()) {
            T cache = iter.next();
            // Soft-reserved older revisions with no hard reservations are not counted.
            if (cache.getReservationCount()>0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * If there is an unreserved cache revision,
     * remove it from the list & release it.
     * @return true if the cache was compressed.
     */
    public boolean compress() {
        Iterator<T> iter = mCacheRevisions.iterator();
        while (iter.hasNext()) {
            T cache = iter.next();
            // Unlike maintain, soft reservations are ignored here, so a revision still soft-held
            // can be released.
            if (cache.getReservationCount()==0) {
                // it can be removed - it is neither current nor referenced.
                mCacheRevisions.remove(cache);
                cache.release();
                return true; // one is enough
            }
        }
        return false;
    }

    /**
     * Remove and release all cache revisions that have
     * neither reservations nor soft reservations.
     */
    public void maintain() {
        Iterator<T> iter = mCacheRevisions.iterator();
        while (iter.hasNext()) {
            T cache = iter.next();
            if (cache.getReservationCount()==0
                    && cache.getSoftReservationCount()==0) {
                // it can be removed - it is neither current nor referenced.
                mCacheRevisions.remove(cache);
                cache.release();
            }
        }
    }
}
