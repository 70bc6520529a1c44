/*
 * Lets several readers share one in-memory columnar copy of a tabular result set. The first
 * iterator builds a ForwardOnlyColumnarCache from the input result set, and the set then drops its
 * own reference to that input. Each iterator reads through its own iterator obtained from the
 * cache. release decrements the inherited reference count and returns the pooled connection held
 * by the delegator. When that connection allows only one statement and the cache has not finished
 * reading, release first removes the connection's open result set and releases the cache.
 * releaseImpl frees the cache, the delegator reference and any remaining input result set.
 */
package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqerdp.flint.FlintConnection;
import com.norbevia.xqerdp.flint.FlintTabularResult;

import java.util.concurrent.TimeUnit;

public final class CachedColumnarResultSet extends CachedResultSet
                                          implements IVectorContext {

    private static final int ONE =  1;

    /**
     * Null until the first iterator is constructed, and set back to null by releaseImpl; every
     * iterator of this set reads from this one cache.
     */
    private ForwardOnlyColumnarCache cache;

    /**
     * Every use is guarded by isOn, so no message strings are formatted while INFO logging is off.
     */
    private static XQELogger infoLogger = XQELog
            .getLogger(ServiceEnumeration.XQE,
                        "XQE", "CacheManager", LogLevel.INFO);
    /**
     * Constructs a CachedResultSet for the
     * specified tabular result set id and
     * the input tabular result set.
     * <p>
     * The underlying ForwardOnlyColumnarCache is
     * created lazily by the first iterator.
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
    public CachedColumnarResultSet(XDataContext context,
                          ITabularResultSet iResultSet,
                          CachedResultSetManager.IPooledConnectionDelegator iResultSetPooledConnectionDelegator,
                          ReleasableResourceTracker tracker,
                          int resultSetId,
                          String key,
                          int maxMemory) {

        // Only stores the arguments; the columnar cache is not created here, so the input result
        // set stays referenced until the first iterator exists.
        super(context, iResultSet,
              iResultSetPooledConnectionDelegator,
              tracker, resultSetId, key, maxMemory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isCanceledJDBCTabularResultSet() {
        // Checks run in a fixed order: the own canceled flag first, then the cache's cancel reason
        // or flag, then the input result set. The input is checked only when it is a JDBC or Flint
        // result. Once the cache exists, inputResultSet is null, so the last two branches no
        // longer match and any other input type yields false.
        boolean ret = false; //by default
        if ( this.canceled ) {
            ret = true;
        } else if ( (cache != null) &&
                  ((null != cache.getCancelReason()) ||  (cache.isCanceled())) ) {
            ret = true;
        } else if ( inputResultSet instanceof JDBCTabularResult ) {
            ret =  ((JDBCTabularResult)inputResultSet).isCanceled();
        } else if(inputResultSet instanceof FlintTabularResult){
            ret =  ((FlintTabularResult)inputResultSet).isCanceled();
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    synchronized  @Override
    public ITabularIterator getTabularIterator() {
        // Because the iterator constructor runs inside this synchronized method, the lazy cache
        // creation is done under this object's lock and two iterators cannot each build a cache.
        return new CachedColumnarResultSetIterator(getDataContext(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public ITabularIterator getTabularIterator(XVectorContext vContext) {
        return new CachedColumnarResultSetIterator(getDataContext(), vContext);
    }

    @Override
    public String toString() {
        // For id 7 with two references held, this yields "CachedResultSet-7 (2)".
        return String.format("CachedResultSet-%d (%d)", Integer.valueOf(id), refCount.get());
    }

    /**
     * Requires that at least one iterator has been created; before that, cache is null and this
     * call throws NullPointerException.
     */
    public void loadInBackground() {
        cache.loadInBackground();
    }

    /**
     * Provides iterator implementation
     * for the cache.
     *
     *
     */
    private final class CachedColumnarResultSetIterator
        extends XVectorTabularIterator
        implements ICaching {


        /**
         * This iterator's own cursor over the shared cache; it is null after release.
         */
        private ITabularIterator tabIt;

        /**
         * Constructs an iterator over the cache,
         * creating the cache on first use.
         *
         * @param context   the execution context
         * @param vContext  the vector context, may be null
         */
        protected CachedColumnarResultSetIterator(XDataContext context,
        		                                  XVectorContext vContext) {

            // Uses the outer set's node id and rowset info so the iterator reports the same row
            // layout as the cached result set.
            super(context, CachedColumnarResultSet.this.nodeId, CachedColumnarResultSet.this.rowsetInfo);
            try {
                // Only the first iterator builds the cache; later iterators reuse it.
                if ( CachedColumnarResultSet.this.cache == null ) {

                    try {
                        CachedColumnarResultSet.this.cache =
                            new ForwardOnlyColumnarCache(context,
                                                       CachedColumnarResultSet.this.inputResultSet,
                                                       CachedColumnarResultSet.this.id,
                                                       CachedColumnarResultSet.this.maxMemory);

                        // From here on the cache owns the input. releaseImpl therefore has no
                        // input to release, and the cancel check no longer consults it.
                        CachedColumnarResultSet.this.inputResultSet = null; // Let go of the supplier resultset.
                    
                    } catch(XQERuntimeException xre) {
                        // Marks the whole set canceled so isCanceledJDBCTabularResultSet reports
                        // true; inputResultSet remains referenced because the assignment above was
                        // not reached.
                        CachedColumnarResultSet.this.canceled = true;
                        throw xre;
                    }
                }
                
                // vContext may be null, which is what the no-argument getTabularIterator passes.
                tabIt =
                    CachedColumnarResultSet.this.cache.getTabularIterator(context, vContext);

            } catch (final RuntimeException rte) {
                // Any runtime failure, including the rethrown one above, releases this iterator
                // before it propagates. tabIt may still be null at this point, and release allows
                // for that.
                release();
                throw rte;
            }
        }

        @Override
        public Object nextImpl() {
            return  tabIt.next();
        }

         /**
         * {@inheritDoc}
         */
        @Override
        public Object nextBatch() {
            return  tabIt.nextBatch();
        }

	    @Override
	    public long positionOnRow(long detailRowNumber, boolean top) {           
	        // The cache's iterator must be a BaseIterator; any other type throws
	        // ClassCastException here.
	        return ((BaseIterator)tabIt).positionOnRow(detailRowNumber, top);
	    }

        /**
         * {@inheritDoc}
         */
       @Override
       public long getIndex() {
           return tabIt.getIndex();
       }

        /**
         * {@inheritDoc}
         */
        @Override
        public void release() {
            try {
                // tabIt is nulled in a finally block, so a second release skips it. The base
                // release runs even if releasing tabIt throws.
                if (  tabIt != null ) {
                    try {
                        tabIt.release();
                    } finally {
                        tabIt = null;
                    }
                }
            } finally {
                super.release();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCaching(){
        	return true;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Grab the pooled connection first, as resultSetPooledConnectionDelegator
        // can get nulled when decrementReferenceCount() frees the resources.
        final IPooledConnection pooledConnection ;
        if(null != resultSetPooledConnectionDelegator){
            pooledConnection = resultSetPooledConnectionDelegator.delegatePooledConnection();
        } else {
        	pooledConnection = null;
        }
        // If this decrement frees the resources through releaseImpl, cache becomes null and the
        // eviction branch below is skipped; the connection obtained above is still returned.
        decrementReferenceCount();
        
        if(null != pooledConnection) {
        	// An incomplete cache still holds an open result set on the connection;
        	// with a single statement allowed, drop it before returning the connection.
	        if (cache != null && !cache.isCompleted()){
	
		        final AbstractConnection connectionManager = (AbstractConnection) pooledConnection.getConnection();
		        final IDataSourceCapabilities capabilities = connectionManager.getCapabilities();
		        
		        // Eviction happens only when the limit is exactly 1. With any other limit, the
		        // unfinished result set stays open on the connection when it is returned.
		        if (capabilities.getIntegerValue("limits.maxStatements") == 1) {
		        	if  (connectionManager instanceof JDBCConnection) {
		            	((JDBCConnection)connectionManager).removeResultSet(key);	
		            }else if(connectionManager instanceof FlintConnection) {
		            	((FlintConnection)connectionManager).removeResultSet(key);
		            }
		        	
		        	// Runs after the connection has dropped the result set registered under this
		        	// set's key.
		        	cache.release();
	                
		            if(infoLogger.isOn()){
		                final  StringBuilder strBuild =
		                   new StringBuilder( String.format("Evicted cached result set [id=%1$d, refCount=%2$d]" , this.getId(), getReferenceCount()) );
		                strBuild.append("because limits.maxStatements=1 and JDBC ResultSet was not fully read and closed.");
		                infoLogger.log(strBuild.toString());
		            }    
	        	}	            	            	            
            }
	        // The connection is returned whether or not eviction ran, as long as the delegator
	        // supplied one.
	        pooledConnection.returnConnection();
        }
        
        //Log the total time the pooledConnection was borrowed.
        if(null != resultSetPooledConnectionDelegator 
        && resultSetPooledConnectionDelegator.getPooledConnectionBorrowedTimeBegin() > 0L) {
        	// begin is a System.nanoTime reading, so the elapsed nanoseconds are divided by one
        	// second in nanoseconds. For example, 1,500,000,000 ns is logged as 1.500 secs. The
        	// block is skipped if releaseImpl has already cleared the delegator.
        	long begin = resultSetPooledConnectionDelegator.getPooledConnectionBorrowedTimeBegin();
        	long end = System.nanoTime();
	        // The Flint-worded message is used for JDBC connections as well.
	        JDBCLog.getLogger().log(String.format(FLINT_INFO_RETURNING_THE_POOLED_CONNECTION,
	        				resultSetPooledConnectionDelegator,
	                        pooledConnection,
	                        ( ((end-begin) * 1.0f)/
	                                       (float) TimeUnit.SECONDS.toNanos(1))));
        }
       
        
        // Logs the reference count after this release's decrement.
        if(infoLogger.isOn()) {
            infoLogger.log(String.format("'release' for cached result set [id=%1$d, refCount=%2$d]." , this.getId(), getReferenceCount()));
        }
    }

    /**
     * Release underlying held resources.
     */
    @Override
    protected void releaseImpl() {
        // The nested finally blocks clear the delegator and release the input result set even if
        // releasing the cache throws.
        try {
            if ( cache != null ) {
                try {
                    cache.release();
                } finally {
                    cache = null;
                }
            }
        } finally {
            // With the delegator cleared, a later release call obtains no pooled connection and
            // skips both the return and the borrowed-time log.
            resultSetPooledConnectionDelegator = null;
            if ( inputResultSet != null ) {
                 try {
                     inputResultSet.release();
                 } finally {
                     inputResultSet = null;
                 }
            }
        }
        
        if(infoLogger.isOn()) {
            infoLogger.log(String.format("Releasing cached result set [id=%1$d]." , this.getId()));
        }
    }
}
