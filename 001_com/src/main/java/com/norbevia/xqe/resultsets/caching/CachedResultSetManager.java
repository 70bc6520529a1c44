package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps result sets keyed by query key in an access-ordered map capped at a threshold; each map
 * entry holds one reference on its result set.
 */
public final class CachedResultSetManager
{

	public CachedResultSetManager(boolean theCachingEnabled, int theMemory, int theThreshold)
	{		
		cachingEnabled = theCachingEnabled;
		maxMemory = theMemory;
		// The threshold is both the initial capacity and the maximum entry count; a third insert
		// into a map of threshold 2 evicts the least recently used entry.
		resultSetCache = new LRUHashMap(theThreshold);
	}
	
	public void configure(boolean theCachingEnabled, int theMemory, int theThreshold)
	{
		cachingEnabled = theCachingEnabled;
		maxMemory = theMemory;
		// Replaces the map without releasing entries of the previous map, so their cache-held
		// references are never decremented here.
		resultSetCache = new LRUHashMap(theThreshold);
	}
	
	/**
	 * Returns a hit with one extra reference that the caller owns; on a miss or a canceled entry
	 * returns null.
	 */
	public synchronized ITabularResultSet getCachedResultSet(String key)
	{
		// Lookup the ResultSet
		CachedResultSet cachedResultSet = resultSetCache.get(key);

		if (null != cachedResultSet)
		{
	        // If it was closed, then it is no good.
	        if (cachedResultSet.isCanceledJDBCTabularResultSet()) {
	            // The reference just added by get is given back here, and the cache's own
	            // reference is dropped by removeResultSet.
	            cachedResultSet.decrementReferenceCount();
	            // remove it
	            removeResultSet(key);
	            return null;
	        }
	        else {
		        XDataContext dc = cachedResultSet.getDataContext();
		        if (dc.isCanceled()) {
		            // A reused result set gets a fresh request, so a cancel flag left over from an
		            // earlier consumer is cleared before the data context is used again.
		            dc.setCanceled(false);
		        }

		        if(infoLogger.isOn()){
		            infoLogger.log(String.format("Reusing cached result [id=%1$d].", cachedResultSet.getId()));
		        }

		        // set timeLastUsed which will help LRU
		        cachedResultSet.setTimeLastUsed(System.currentTimeMillis());
	        }
		}
	    return cachedResultSet;		
	}
	
	/**
	 * Wraps the given result set in a cached result set and adds it to the cache under the given key.
	 */
	public synchronized ITabularResultSet createCachedResultSet(XDataContext context, ITabularResultSet iResultSet, IPooledConnectionDelegator iResultSetPooledConnectionDelegator, ReleasableResourceTracker tracker, String key, String dsName)
	{
		// Returns the result set carrying only the cache's reference; the caller receives no
		// reference of its own from this method.
		CachedResultSet cachedResultSet;

		// Results that carry a vectorization context are cached in columnar form; all others fall
		// back to row-based caching.
		if (iResultSet instanceof JDBCTabularResult
				&& ((JDBCTabularResult)iResultSet).getVectorizationContext() != null){

			cachedResultSet = new CachedColumnarResultSet(context, iResultSet, iResultSetPooledConnectionDelegator, tracker,
					LAST_CACHED_RESULT_SET_ID.incrementAndGet(), key, maxMemory);
		} else {
			cachedResultSet = new CachedTabularResultSet(context, iResultSet, iResultSetPooledConnectionDelegator, tracker,
					LAST_CACHED_RESULT_SET_ID.incrementAndGet(), key, maxMemory);
		}
		// If the map is already at the threshold, this put evicts the least recently used entry
		// and decrements its reference count.
		resultSetCache.put(key, cachedResultSet);
		
		IExecutionEnvironment executionEnv = context.getEnvironment();
		String camPassport = executionEnv.getRequestEnvironment().getCAMPassport(); 
		if(infoLogger.isOn()){
		    infoLogger.log(String.format("Caching result set [id=%1$d, CAMID=%2$s, dataSource=%3$s, key=(%4$s)].", cachedResultSet.getId(), camPassport, dsName, key));
		}
		
		// Checked after the put, so with a threshold of 250 the message appears once 250 entries
		// are cached and on every later insert.
		if(resultSetCache.thresholdReached() && infoLogger.isOn()){
            infoLogger.log(String.format("Threshold value of %1$d cached result sets has been reached.", resultSetCache.mMaxSize));
		}
		
		return cachedResultSet;
	}

	public boolean isCachingEnabled()
	{
		return cachingEnabled;
	}
	
	public Set<Object> getCachedEntrySet()
	{
		return resultSetCache.getCachedEntrySet();
	}

	/**
	 * Drops the cache's reference on every entry; result sets still held by clients stay alive
	 * until those clients release them.
	 */
	public void release()
	{
		resultSetCache.clear();
	}

	public void removeResultSet(String key) {
		resultSetCache.removeResultSet(key);
	}

	/**
	 * Evicts every entry whose last use is strictly earlier than idleTime, an absolute time in
	 * milliseconds rather than a duration.
	 */
	public void removeResultSet(long idleTime) {
		synchronized (resultSetCache) {
			// Keys are copied first because removing entries while iterating the live key set
			// would throw ConcurrentModificationException.
			String[] keys=resultSetCache.keySet().toArray(new String[0]);
			
			for (String key : keys) {
				// readValue is used so the scan neither increments reference counts nor changes
				// access order.
				if (resultSetCache.readValue(key).getTimeLastUsed()< idleTime) {
					if(infoLogger.isOn()){
						infoLogger.log(String.format("Query Reuse removes cursor %1$s because its TimeLastUsed(%2$s) < idleTime(%3$s).", key,
								new Timestamp(resultSetCache.readValue(key).getTimeLastUsed()), new Timestamp(idleTime)));
					}
					removeResultSet(key);
				}
			}
		}
	}
	
	/**
	 * Module private LinkedHashMap subclass. This subclass overrides attributes and methods of LinkedHashMap in order to implement
	 * specific ResultSet caching behavior.
	 *
	 */
	private static final class LRUHashMap extends LinkedHashMap<String, CachedResultSet>
	{
		private static final long serialVersionUID = -8547179731571733159L;
		private static final float DEFAULT_GROWTH_FACTOR = 0.75f;
		
		/**
		 * Not final; setMaxSize changes the bound for later inserts without trimming entries
		 * already present.
		 */
		private int mMaxSize;
		
		/**
		 * Constructs an LRU result set cache with the initial capacity and the default growth factor set to 0.75f.
		 *
		 * @param maxSize the initial capacity.
		 */
		LRUHashMap(int maxSize)
		{
			// Creates a LinkedHashmap with "access-order" order and default load factor.
			super(maxSize, DEFAULT_GROWTH_FACTOR, true);
		
			mMaxSize = maxSize;
		}
		
		/**
		 * @return the value to which the specified key is mapped or null if the map contains no mapping
		 *          for the key. When the key is mapped, its cached result set reference count is incremented 
		 *          (that is for each mapping for the key).
		 * @param  key - the key whose associated value is to be returned.
		 */
		public synchronized CachedResultSet get(Object key)
		{
			// Get the associated ResultSet object from the collection
			CachedResultSet cachedResultSet = super.get(key);
			
			// If a match was found then increment the reference count.
			if (null != cachedResultSet)
			{	
				cachedResultSet.incrementReferenceCount();
			}
			
			return cachedResultSet;
		}
		
		/**
		 * Plain lookup with no reference count change, for inspection only.
		 */
		public synchronized CachedResultSet readValue(Object key)
		{
			// get the associated ResultSet object from the collection
			CachedResultSet cachedResultSet = super.get(key);

			return cachedResultSet;
		
		}
	
		/**
		 * @param key   - key with which the specified value is to be associated.
		 * @param cachedResultSet - cached ResultSet object whose reference count is to be incremented.
		 * 
		 * @return the previous value associated with the specified key, or null if there was no mapping for the key.
		 */
		public synchronized CachedResultSet put(String key, CachedResultSet cachedResultSet)
		{
			// Increment the reference count for the ResultSet.
			// This increment reflects the reference owned by the cache (similar to the client reference added in get(...)).
			cachedResultSet.incrementReferenceCount();
			
			// Add the ResultSet to the collection
			CachedResultSet previous = super.put(key, cachedResultSet);

			// The replaced entry no longer holds a cache reference.
			if (null != previous)
			{
				previous.decrementReferenceCount();
			}
			return previous;
		}

		/**
		 * A missing key is ignored, so repeated removal never decrements twice.
		 */
		public synchronized void removeResultSet(String key)
		{
			CachedResultSet rs = remove(key); // Releases CachedResultSet object hold by the map.

			// If a match was found then decrement the reference count.
			if (null != rs)
			{
				rs.decrementReferenceCount();
			}	
		}
		
		/**
		 * Removes all of the mappings from this map.
		 * The cached result set reference count is decremented for each mapping of the map.
		 */
		public synchronized void clear()
		{
			// Every entry is decremented even when one fails; an OutOfMemoryError takes priority
			// over any other failure, and only the first failure of each kind is kept.
			OutOfMemoryError outOfMemoryError = null;
			Throwable throwable = null;
			
			// Release each ResultSet in the collection before cleaning the cache.
			for (CachedResultSet cachedResultSet : this.values())
			{
				try {
					cachedResultSet.decrementReferenceCount();
				}
				// Keep track of the first OutOfMemoryError (if any)
				// and log other throwables with error severity
				catch (OutOfMemoryError oom) {
					if (outOfMemoryError == null) {
						outOfMemoryError = oom;
						throwable = null;
					}
				}
				catch (Throwable t) {
					// do not overwrite OutOfMemoryError
					if(null == outOfMemoryError){
						errorLogger.log(t);
						
						if(throwable == null){
							throwable = t;
						}
					}
				}
			}
			
			// Entries are dropped even if some decrements failed, so a failed entry is never
			// decremented again by a later clear.
			super.clear();
			
			// rethrow OOM or other Throwable.
			if (null != outOfMemoryError) {
				throw outOfMemoryError;
			}
			
			if (null != throwable) {
				throw new XQERuntimeException(throwable);
			}
		}

		/**
		 * @see LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedResultSet> entry)
		{
			// true if the result cache has more elements than the threshold value
			boolean result = size() > mMaxSize;
	
			// Only the reference is dropped here; returning true makes LinkedHashMap remove the
			// entry itself.
			if(result){
				CachedResultSet cachedResultSet = entry.getValue();
				cachedResultSet.decrementReferenceCount();
			}
			
			// otherwise false
			return result;
		}

		/**
		 * @return true if the size of this result cache reaches the threshold value.
		 */
		synchronized boolean thresholdReached()
		{
			// Uses >= so it reports true as soon as the map is full, one insert before eviction
			// starts.
			return size() >= mMaxSize;
		}
		
		/**
		 * @return a copy of the entries of this map, or null if the map is empty
		 */
		private synchronized Set<Object> getCachedEntrySet()
		{
			// Returns null instead of an empty set when the map is empty, so callers must check
			// for null.
			Set<Object> result = null;
			
			if (!this.isEmpty())
			{
				result = new HashSet<Object>(this.size());
				result.addAll(this.entrySet());
			}
			
			return result;
		}
		
		public int getMaxSize() {
			return mMaxSize;
		}
		
		public void setMaxSize(int newValue) {
			mMaxSize = newValue;
		}
	}
	
	public static interface IPooledConnectionDelegator
	{
		IPooledConnection delegatePooledConnection();
		long getPooledConnectionBorrowedTimeBegin();
	}
	
	/*
	 * Attributes
	 */
	private boolean cachingEnabled;
	private LRUHashMap resultSetCache;
	protected int maxMemory;
	private static final AtomicInteger LAST_CACHED_RESULT_SET_ID = new AtomicInteger(0);
	private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);
	private static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	public int getMaxMemory(){
		return maxMemory;
	}
	
	public int getThreshold(){
		return resultSetCache.getMaxSize();
	}
	
	/**
	 * Only later inserts are bounded by the new threshold; shrinking it does not evict current
	 * entries.
	 */
	public void setThreshold(int newValue){
		resultSetCache.setMaxSize(newValue);
	}
	
	public void setMaxMemory(int newValue){
		maxMemory = newValue;
	}
}
