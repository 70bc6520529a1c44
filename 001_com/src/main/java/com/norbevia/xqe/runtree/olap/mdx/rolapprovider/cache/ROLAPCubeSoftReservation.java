package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.util.IReleasable;

import java.lang.ref.WeakReference;

/**
 * Class to store the soft reservation of cubes owned cache.
 */
public class ROLAPCubeSoftReservation implements IReleasable {
    /**
     * Weak references let a cache be garbage collected even while soft-reserved; its soft count is
     * not decremented in that case.
     */
    WeakReference<ROLAPDataCache> mDataCache;
    WeakReference<ROLAPMemberCache> mMemberCache;
    WeakReference<ROLAPSecurityCache> mSecurityCache;

    /**
     * The constructor of soft reservation.
     */
    public ROLAPCubeSoftReservation(ROLAPCubeReservation res) {
        if (res.getDataCache() != null) {
            mDataCache = new WeakReference<ROLAPDataCache>(res.getDataCache());
            // Each cache present gets one soft count, which release() must give back.
            res.getDataCache().incSoftRefCount();
        }

        if (res.getMemberCache() != null) {
            mMemberCache = new WeakReference<ROLAPMemberCache>(res.getMemberCache());
            res.getMemberCache().incSoftRefCount();
        }

        if (res.getSecurityCache() != null) {
            mSecurityCache = new WeakReference<ROLAPSecurityCache>(res.getSecurityCache());
            res.getSecurityCache().incSoftRefCount();
        }
    }

    /**
     * The method that to update the soft reservation from the given reservation.
     */
    public void updateROLAPCubeSoftReservation(ROLAPCubeReservation res) {
        // A new cache gains a count, and the replaced cache's soft count is given back.
        if (res.getDataCache() != null && res.getDataCache() != this.getDataCache()) {
            ROLAPDataCache oldDataCache = this.getDataCache();
            if (oldDataCache != null) oldDataCache.decSoftRefCount();
            mDataCache = new WeakReference<ROLAPDataCache>(res.getDataCache());
            res.getDataCache().incSoftRefCount();
        }

        if (res.getMemberCache() != null && res.getMemberCache() != this.getMemberCache()) {
            ROLAPMemberCache oldMemberCache = this.getMemberCache();
            if (oldMemberCache != null) oldMemberCache.decSoftRefCount();
            mMemberCache = new WeakReference<ROLAPMemberCache>(res.getMemberCache());
            res.getMemberCache().incSoftRefCount();
        }

        if (res.getSecurityCache() != null && res.getSecurityCache() != this.getSecurityCache()) {
            ROLAPSecurityCache oldSecurityCache = this.getSecurityCache();
            if (oldSecurityCache != null) oldSecurityCache.decSoftRefCount();
            mSecurityCache = new WeakReference<ROLAPSecurityCache>(res.getSecurityCache());
            res.getSecurityCache().incSoftRefCount();
        }
    }

    /**
     * Get method to return the DataCache that has reference in this soft reservation
     *
     * @return ROLAPDataCache
     */
    public ROLAPDataCache getDataCache() {
        if (mDataCache == null) {
            return null;
        } else {
            return mDataCache.get();
        }
    }

    /**
     * Get method to return the MemberCache that has reference in this soft reservation
     *
     * @return ROLAPMemberCache
     */
    public ROLAPMemberCache getMemberCache() {
        if (mMemberCache == null) {
            return null;
        } else {
            return mMemberCache.get();
        }
    }

    /**
     * Get method to return the SecurityCache that has reference in this soft reservation
     *
     * @return ROLAPSecurityCache
     */
    public ROLAPSecurityCache getSecurityCache() {
        if (mSecurityCache == null) {
            return null;
        } else {
            return mSecurityCache.get();
        }
    }

    /*
    * The method is to release all caches that held by the soft reservation.
    */
    @Override
    public void release() {
        if (mDataCache != null) {
            ROLAPDataCache dataCache = mDataCache.get();
            // A cache that has already been collected is skipped, so no count can be given back
            // for it.
            if (dataCache != null) dataCache.decSoftRefCount();
            mDataCache.clear();
            // Nulling the fields makes a second release() do nothing, so counts are not
            // decremented twice.
            mDataCache = null;
        }

        if (mMemberCache != null) {
            ROLAPMemberCache memberCache = mMemberCache.get();
            if (memberCache != null) memberCache.decSoftRefCount();
            mMemberCache.clear();
            mMemberCache = null;
        }

        if (mSecurityCache != null) {
            ROLAPSecurityCache securityCache = mSecurityCache.get();
            if (securityCache != null) securityCache.decSoftRefCount();
            mSecurityCache.clear();
            mSecurityCache = null;
        }
    }

    /*
    * This method is to match against the input reservation.
    */
    public boolean matches(ROLAPCubeReservation res) {
        // Compares by identity; a collected cache reads as null and then matches a reservation
        // without that cache.
        return this.getMemberCache() == res.getMemberCache()
                && this.getDataCache() == res.getDataCache()
                && this.getSecurityCache() == res.getSecurityCache();
    }

}
