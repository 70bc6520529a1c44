package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CachedResultSet
                 extends XResultSetBase
                 implements ITabularResultSet,
                            ICaching {

    /**
     * Two format arguments take %s and the borrowed time fills %.3f in seconds.
     */
    protected static final String FLINT_INFO_RETURNING_THE_POOLED_CONNECTION = "FlintResultSet: %s - Returning the Flint Pooled Connection (%s).\n" +
                                    "Total Time Flint Pooled Connection was borrowed: %.3f secs.";

    protected final int id;
    protected String key;
    protected ITabularResultSet inputResultSet;
    /**
     * Starts at 1, so the creator holds the first reference; every increment needs a matching
     * release.
     */
    protected final AtomicInteger refCount = new AtomicInteger(1);
    /**
     * Written by subclasses when the cache build fails and read by their cancel checks.
     */
    protected boolean canceled = false;
    /**
     * Stays 0 when the six-argument constructor is used.
     */
    protected int maxMemory;

    protected long timeLastUsed;
    protected long timeCreated;

    
    //Generic connection delegator for both JDBC/Flint.
    protected CachedResultSetManager.IPooledConnectionDelegator resultSetPooledConnectionDelegator;

    public CachedResultSet(XDataContext context,
            ITabularResultSet iResultSet,
            CachedResultSetManager.IPooledConnectionDelegator iResultSetPooledConnectionDelegator,
            ReleasableResourceTracker tracker,
            int resultSetId, 
            String theKey) {
                // Rowset info is read from the input here, so a null input result set fails at
                // construction.
                super(context, iResultSet.getTabularRowsetInfo(), context.getNodeId(), tracker);
                this.key = theKey;
                this.inputResultSet = iResultSet;
                this.resultSetPooledConnectionDelegator = iResultSetPooledConnectionDelegator;
                this.id = resultSetId;
                // Last-used starts equal to creation time, so a never-used entry reports the same
                // age for both.
                setTimeCreated(System.currentTimeMillis());
                setTimeLastUsed(getTimeCreated());
        }
    /**
     * Constructs a CachedResultSet for the
     * specified tabular result set id and
     * the input tabular result set.
     *
     * @param context         the data context
     * @param iResultSet      the input tabular result set for which to setup cache.
     * @param iResultSetPooledConnectionDelegator  The connection (non-cached result set) delegator holding onto the JDBC/Flint PooledConnection for this CachedResultSet
     * @param tracker         the resource tracker to use for
     *                        keeping sub-resources
     *                        including the tabular result set.
     * @param resultSetId     the result set identifier
     * @param key             the cache key.
     * @param maxMemory     the maximum memory usage in bytes for this cached data
     */
    public CachedResultSet(XDataContext context,
                          ITabularResultSet iResultSet,
                          CachedResultSetManager.IPooledConnectionDelegator iResultSetPooledConnectionDelegator,
                          ReleasableResourceTracker tracker,
                          int resultSetId,
                          String key,
                          int maxMemory) {
        
        // maxMemory is set after the shared constructor, which leaves it 0 until this line.
        this(context,iResultSet,iResultSetPooledConnectionDelegator, tracker, resultSetId, key);
        this.maxMemory = maxMemory;
    }

    /**
     * Returns the cached result set Identifier.
     *
     * @return the result set identifier
     */
    public int getId() {
        return id;
    }

    /**
     * Increments reference count.
     */
    public void incrementReferenceCount() {
        refCount.incrementAndGet();
    }

    /**
     * Decrements reference count, freeing resources when it reaches zero.
     */
    public void decrementReferenceCount() {
        // Only the call that takes the count to exactly zero frees resources; further decrements
        // go negative and free nothing again.
        if ( 0 == refCount.decrementAndGet() ) {
            freeResources();
        }
    }

    /**
     * Returns reference count.
     *
     * @return the reference count
     */
    public int getReferenceCount() {
        return refCount.get();
    }

    /**
     * Sets time last used.
     *
     * @param theTimeLastUsed the time
     * when this cached result set was last used
     */
    public void setTimeLastUsed(long theTimeLastUsed) {
        this.timeLastUsed = theTimeLastUsed;
    }

    /**
     * Returns time last used.
     *
     * @return the time when this cached result set was last used
     */
    public long getTimeLastUsed() {
        return this.timeLastUsed;
    }

    /**
     * Sets time created.
     *
     * @param theTimeCreated the time
     * when this cached result set was created
     */
    public void setTimeCreated(long theTimeCreated) {
        this.timeCreated = theTimeCreated;
    }

    /**
     * Returns time created.
     *
     * @return the time when this cached result set was created
     */
    public long getTimeCreated() {
        return this.timeCreated;
    }

    /**
     * {@inheritDoc}
     * @return whether the ResultSet is from cache
     */
    @Override
    public boolean isCaching(){
    	return true;
    }

     /**
      * Returns whether the underlying result set was canceled; always false here,
      * subclasses check their cache and input result set.
      */
    public synchronized boolean isCanceledJDBCTabularResultSet () {
        // The base class never reports cancellation; subclasses override this.
        return false;
    }

    /**
     * Free resources.
     */
    private void freeResources() {
            // Calls the base-class release rather than this class's release, which subclasses
            // override to also decrement the count; this avoids re-entering the decrement.
            super.release();
    }
}
