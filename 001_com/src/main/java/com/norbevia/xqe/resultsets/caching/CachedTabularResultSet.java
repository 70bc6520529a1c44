package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqerdp.flint.FlintConnection;
import com.norbevia.xqerdp.flint.FlintTabularResult;

import java.util.concurrent.TimeUnit;

/**
 * Caches a TabularResultSet in a ForwardOnlyTabularCache limited by a max memory setting.
 */
public final class CachedTabularResultSet extends CachedResultSet implements IVectorContext
{
	/*
	 * Constants
	 */
	private static final int ONE = 1;	
	
	/*
	 * Attributes
	 */
	private ForwardOnlyTabularCache cache;
	/**
	 * Wraps a tabular result set and fills a forward-only cache from it lazily, when the first
	 * iterator is created.
	 */
	private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);

	/*
	 * Methods
	 */
	public CachedTabularResultSet(XDataContext context, ITabularResultSet iResultSet, CachedResultSetManager.IPooledConnectionDelegator iResultSetPooledConnectionDelegator, 
			ReleasableResourceTracker tracker, int cachedResultSetId, String theKey, int maxMemory){
		super(context, iResultSet, iResultSetPooledConnectionDelegator, tracker, cachedResultSetId, theKey, maxMemory);
	}
	
	/**
	 * True if this wrapper or its cache was canceled, or if the underlying JDBC or Flint result
	 * was canceled while not yet replaced by the cache.
	 */
	public synchronized boolean isCanceledJDBCTabularResultSet(){
		if(canceled)
			return true;
		if(cache != null && (cache.getCancelReason() != null || cache.isCanceled()))
			return true;
		if(inputResultSet instanceof JDBCTabularResult){
			return ((JDBCTabularResult) inputResultSet).isCanceled();
		} else if (inputResultSet instanceof FlintTabularResult) {
			return ((FlintTabularResult) inputResultSet).isCanceled();
	    } else{
	    	return false;
	    }
	}
	
	public synchronized ITabularIterator getTabularIterator(){
		// Every iterator reads from the single shared cache, so several consumers can replay the
		// same rows.
		return new CachedTabularResultSetIterator(getDataContext(), null);
	}
	
	public synchronized ITabularIterator getTabularIterator(XVectorContext vContext){
		return new CachedTabularResultSetIterator(getDataContext(), vContext);
	}
	
	@Override
	public String toString() {
		return String.format("CachedResultSet-%d (%d)", id, refCount);
	}

	public void loadInBackground() {
		cache.loadInBackground();
	}
	
	/**
	 * Iterator over the CachedResultSet object, delegating to an iterator created off of the cache.
	 */
	private final class CachedTabularResultSetIterator extends XTabularIterator implements ICaching
	{
		/**
		 * Constructor for my CachedResultSetIterator using the context and the vectorization context.
		 * 
		 * @param context the XDataContext object of the iteration.
		 */
		protected CachedTabularResultSetIterator(XDataContext context, XVectorContext vContext)
		{
			// Runs under the outer result set's lock because getTabularIterator is synchronized,
			// so the cache is created at most once.
			super(context, CachedTabularResultSet.this.nodeId);

			try	{
			// Create the cache on our first iteration.
			if (CachedTabularResultSet.this.cache == null){
				try {
					// Once the cache takes over the input result set, the direct reference is
					// dropped so the input is not released twice.
					CachedTabularResultSet.this.cache = new ForwardOnlyTabularCache(context, CachedTabularResultSet.this.inputResultSet,
							CachedTabularResultSet.this.id, CachedTabularResultSet.this.maxMemory);
					// Once the cache has been created, we no longer need the TabularResultSet
					CachedTabularResultSet.this.inputResultSet = null;
				}

				catch(XQERuntimeException xre) {
					// Mark the result set as canceled.
					CachedTabularResultSet.this.canceled = true;
					// A failed cache build marks the result set canceled, so the manager discards
					// it on its next lookup instead of reusing it.
					throw xre; // rethrow it
				}
				
			}

			// Create a Tabular iterator off of the cache.
			tabIt = CachedTabularResultSet.this.cache.getTabularIterator(context, vContext);
				
			} 
			catch (RuntimeException e)	{
				// Releases the partly built iterator so the base iterator's resources are not
				// leaked when construction fails.
				this.release();
				throw e;
			}
		}

		/** The iterator for this CachedResultSetIterator instance. */
		private ITabularIterator tabIt;

		/**
		 * @return Returns the next object from the TabularData iteration.
		 */
		@Override
		public Object nextImpl()
		{
			IRow inputRow = null;
			// check if the operation has been canceled, if so then throw an exception to stop processing
			if (context.isCanceled()){
				// Checked before each row so a canceled request stops reading even partway through
				// cached data.
				throw new OperationCanceledException(context.getCancelSource());
			}
			
			try{
				inputRow = (IRow) tabIt.next();
			} catch (XQERuntimeException e) {
				// If this was an error, we're done with the ResultSet
				CachedTabularResultSet.this.onEndOfData();
				// An error ends use of the source just as end of data does, dropping the input and
				// connection references.
				throw e;
			}
			if (inputRow == null){
				// Reaching the end releases the source result set, but the cache stays so other
				// iterators can still replay the rows.
				CachedTabularResultSet.this.onEndOfData();
			} else {
				nRows++;
			}
			return inputRow;
		}
		@Override
		public Object nextBatch(){
			return tabIt.nextBatch();
		}
		
		@Override
		public long positionOnRow(long detailRowNumber, boolean top){
			return ((BaseIterator)tabIt).positionOnRow(detailRowNumber, top);
		}
		
		public long getIndex(){
			return tabIt.getIndex();
		}

		/**
		 * Release all of the iterator and iterator cursors. 
		 */
		@Override
		public void release() 
		{
			try {
				if (tabIt != null){
					try {
						tabIt.release();
					} finally {
						// The field is cleared even when release throws, so a second release call
						// does nothing.
						tabIt = null;
					}
				}
			} 
			finally 
			{
				super.release();
			}
		}

		@Override
		public boolean isCaching() {
			return true;
		}
	}

	/**
	 * Decrements the reference count and returns the pooled connection, if any.
	 */
	@Override
	public void release()
	{
		// The connection is captured before the reference count drops, because reaching zero runs
		// releaseImpl, which clears the delegator.
		IPooledConnection pooledConnection;
		if(null != resultSetPooledConnectionDelegator){
			pooledConnection = resultSetPooledConnectionDelegator.delegatePooledConnection();
		} else {
			pooledConnection = null;
		}
		
		decrementReferenceCount();
		
		// remove CachedResultset, if limit.maxStatements == 1 and JDBC ResultSet is not closed
		if(null != pooledConnection){
			if(cache != null && !cache.isCompleted()){
				AbstractConnection connection = (AbstractConnection) pooledConnection.getConnection();
				IDataSourceCapabilities capabilities = connection.getCapabilities();
				
				// A connection allowing one open statement cannot run another query while a partly
				// read result stays open, so the partial cache is thrown away.
				if(capabilities.getIntegerValue("limits.maxStatements") == 1){
					if(connection instanceof JDBCConnection){
						((JDBCConnection)connection).removeResultSet(key);
						
					} else if(connection instanceof FlintConnection) {
						((FlintConnection)connection).removeResultSet(key);
						
					}
					
					if(cache != null){
						try {
							cache.release();
						} finally {
							cache = null;
							canceled = true;
						}
					}
					
					if(infoLogger.isOn()){
						infoLogger.log(String.format("Evicted cached result set [id=%1$d, refCount=%2$d]because limits.maxStatements=1 and JDBC ResultSet was not fully read and closed.", getId(), getReferenceCount()));
					}
				}
			}
			// Return the Pooled Connection to its pool.
			pooledConnection.returnConnection();
		}
		
		// write performance trace for Flintworker connection pool
        if (null != resultSetPooledConnectionDelegator && resultSetPooledConnectionDelegator.getPooledConnectionBorrowedTimeBegin() > 0) {
            // The borrow start is in System.nanoTime units; for example a difference of
            // 1,500,000,000 is logged as 1.500 secs.
            long begin = resultSetPooledConnectionDelegator.getPooledConnectionBorrowedTimeBegin();
            long end = System.nanoTime();
            JDBCLog.getLogger().log(
                    String.format("FlintResultSet: %s - Returning the Flint Pooled Connection (%s).\n" +
                    				"Total Time Flint Pooled Connection was borrowed: %.3f secs.",
                    				resultSetPooledConnectionDelegator, pooledConnection, (end - begin) * 1.0f/ TimeUnit.SECONDS.toNanos(ONE)));
        }
		
        
        if(infoLogger.isOn()){
			infoLogger.log(String.format("'release' for cached result set [id=%1$d, refCount=%2$d].", getId(), getReferenceCount()));
		}
	}

	/**
	 * Releases the cache and the decorated result set.
	 */
	@Override
	protected void releaseImpl()
	{
		// clean up the result cache
		try{
			// Each step runs in finally so that a failing cache release still clears the delegator
			// and the input result set.
			if (cache != null){
				try {
					cache.release(); // Delegate the clean up call to ForwardOnlyCache object.
				} finally {
					cache = null;
				}
			}
		} finally {
			resultSetPooledConnectionDelegator = null;
			// clean up the decorated TabularResultSet
			if(inputResultSet != null) {
				try{
					inputResultSet.release();
				} finally {
					inputResultSet = null;
				}
			}
		}
		
		// write log entry after we finish release.
		if(infoLogger.isOn()){			
			infoLogger.log(String.format("Releasing cached result set [id=%1$d].", getId()));
		}
	}

	/**
	 * Clean up the ResultSet if the iterator is complete (called when TabularIterator is exhausted)
	 */
	private synchronized void onEndOfData()
	{
		// We no longer need a reference to the connection that retrieved the original ResultSet.
		resultSetPooledConnectionDelegator = null;
		
		// Releasing the input leaves the cache untouched; only the source result set and the
		// connection reference are dropped.
		if(inputResultSet != null) {
			try {
				inputResultSet.release();
			}
			finally {
				inputResultSet = null;
			}
		}
	}
}
