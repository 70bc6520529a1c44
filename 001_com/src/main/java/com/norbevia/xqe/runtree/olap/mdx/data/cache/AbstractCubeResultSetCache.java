package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.cache.ICacheListener;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XCellIteratorAdaptor;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XIteratorAdaptor;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.mdx.CubeResultScrollableIteratorWrapper;
import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LinkedStack;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Caches cube result sets per key, with records shared by reference count. A record that is no
 * longer reusable is never handed out again. Its cached data is destroyed only after it has left
 * the map and its reference count has reached zero.
 */
public abstract class AbstractCubeResultSetCache implements ICubeResultSetCache {
	
	private static final long MIN_CACHE_SIZE = 128;
	/**
	 * 500*1024*1024 = 524,288,000 bytes. The product fits in an int before it widens to long.
	 */
	private static final long DEFAULT_MAX_CACHE_SIZE = 500*1024*1024;
	private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine.ResultSetCache", LogLevel.TRACE);
	
	private final String mCubeName;
	private final IResultSetCacheKeyMaker mKeyMaker;
	private long mMaxCacheSize = DEFAULT_MAX_CACHE_SIZE;
	/**
	 * Volatile so readers see the last total without locking. Only maintenance writes it, and it
	 * is a snapshot that can lag behind inserts.
	 */
	private volatile long mCurrentCacheSize = 0;
	private final ConcurrentMap<Object, CacheRecord> mRecords = new ConcurrentHashMap<Object, CacheRecord>();
	/**
	 * Holds records removed from the map that may still be referenced. Each one is destroyed on a
	 * later maintenance pass once its reference count is zero.
	 */
	private final ConcurrentLinkedQueue<CacheRecord> mRecordTrashBin = new ConcurrentLinkedQueue<CacheRecord>();
	/**
	 * Keeps runMaintenance single-entry. A concurrent caller returns at once instead of waiting.
	 */
	private final AtomicBoolean mMainentanceInProgress = new AtomicBoolean(false);
	private final AtomicBoolean mReleased = new AtomicBoolean(false);
	
	private final ConcurrentLinkedQueue<ICacheListener> mListeners = new ConcurrentLinkedQueue<ICacheListener>();

	
	
	public AbstractCubeResultSetCache(String name, IResultSetCacheKeyMaker keyMaker)
    {
		mCubeName = name;
		mKeyMaker = keyMaker;
	}

	public void registerListener(ICacheListener listener) {
		mListeners.add(listener);
	}

	public void deregisterListener(ICacheListener listener) {
		mListeners.remove(listener);
	}
	
	@Override
	public final long getMaxCacheSize() {
		return mMaxCacheSize;
	}
	
	@Override
	public final void setMaxCacheSize(long size) {
		// Rejects values below 128 bytes. The new limit takes effect at the next maintenance pass,
		// not immediately.
		if(size < MIN_CACHE_SIZE) throw new IllegalArgumentException("Cache size too small. Minimum is " + Long.toString(MIN_CACHE_SIZE) + " bytes.");
		mMaxCacheSize = size;
	}
	
	@Override
	public final long getCurrentCacheSize() {
		return mCurrentCacheSize;
	}
	
	@Override
	public final void visit(IResultSetCacheVisitor visitor) {
		Iterator<Map.Entry<Object,CacheRecord>> iter = mRecords.entrySet().iterator();
		boolean keepWalking = true;
		while(keepWalking && iter.hasNext()) {
			Map.Entry<Object,CacheRecord> entry = iter.next();
			CacheRecord record = entry.getValue();
			boolean expire = false;
			synchronized(record) {
				if(record.isReusable()) {
					IResultSetCacheVisitor.VisitorAction action = visitor.visit(
							record.getCacheKey(), 
							record.getCachedResultSet(), 
							record.getCreationTimestamp(), 
							record.getLastAccessTimestamp(), 
							record.getRefCount());
					switch(action) {
						case CONTINUE:
							keepWalking = true;
							expire = false;
							break;
						case EXPIRE_AND_CONTINUE:
							keepWalking = true;
							expire = true;
							break;
						case EXPIRE_AND_STOP:
							keepWalking = false;
							expire = true;
							break;
						case STOP:
							keepWalking = false;
							expire = false;
							break;
						default:
							throw new IllegalStateException("Unexpected state: "+action);
					}
					if(expire) {
						record.setNotReusable();
					}
				}
			}
		}
	}

	@Override
	public final ICubeResultSet getResultSet(MDXQuery mdxQuery, XDataContext dataContext, Integer nodeId) {
		ICubeResultSet resultSet = null;
		Object cacheKey = null;
		ICube cube = mdxQuery.getMDXFrom().getCube();

		boolean needToRemoveCubeName = false;
		try {
			// The cube name must be set before makeKey, and it is cleared in finally only when
			// this call set it. That lets nested calls leave an outer caller's name in place.
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());

			cacheKey = mKeyMaker.makeKey(cube, mdxQuery, dataContext);
			CacheRecord cacheRecord = mRecords.get(cacheKey);
			if(null != cacheRecord) {
				synchronized(cacheRecord) {
					// The reusable check, the validation and the reference increment happen under
					// one lock. Maintenance cannot trash or destroy the record between the check
					// and the acquire.
					if(cacheRecord.isReusable() && cacheRecord.validate()) {
						// acquire a cache record
						cacheRecord.incrementRefCount();
						cacheRecord.updateLastAccessTimestamp();
						// The wrapper gives the reference back in its releaseImpl. Every
						// successful hit must therefore be released exactly once.
						resultSet = cacheRecord.wrapResultSet(dataContext, nodeId);
					}
				}
			}
		} catch (Throwable ex) {
			TRACE_LOGGER.log(LogLevel.ERROR, ex);
		} finally {
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
		}


		if ( TRACE_LOGGER.isOn(LogLevel.INFO) )
		{
			if ( TRACE_LOGGER.isOn(LogLevel.TRACE) )
			{
				if(null != resultSet) {
					TRACE_LOGGER.log(String.format("Cache hit on result set for cube %s with key %s for report %s.", cube.getName(), cacheKey, Utilities.getReportName()));
				} else {
					TRACE_LOGGER.log(String.format("Cache miss on result set for cube %s with key %s.", cube.getName(), cacheKey));
				}
			}
			else if ( null != resultSet )
			{
				TRACE_LOGGER.log(LogLevel.INFO, String.format("Cache hit on result set for cube %s for report %s.", cube.getName(), Utilities.getReportName()));
			}
		}

		// Listeners are told the result after the cache work is done, so a lookup that failed
		// counts as a miss.
		for ( ICacheListener listener : mListeners )
		{
			if ( resultSet != null )
			{
				listener.incrementHits();
			}
			else
			{
				listener.incrementMisses();
			}
		}

		return resultSet;
	}

	@Override
	public final ICubeResultSet storeResultSet(MDXQuery mdxQuery, XDataContext dataContext, Integer nodeId, ICubeResultSet resultSet) {
		ICube cube = mdxQuery.getMDXFrom().getCube();
		boolean needToRemoveCubeName =false;
		try {
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());

			Object cacheKey = mKeyMaker.makeKey(cube, mdxQuery, dataContext);
			if(TRACE_LOGGER.isOn()) {
				TRACE_LOGGER.log(String.format("Storing result set in cache for cube %s with key %s.", cube.getName(), cacheKey));
			}
			CacheRecord cacheRecord = null;
			// Retries until this call holds one reference to a reusable record that is in the map,
			// either a new one or an existing one.
			outer:
			do {
				cacheRecord = mRecords.get(cacheKey);
				if(null == cacheRecord) {
					// create the new cache record for storing
					ICachedCubeResultSet cachedResultSet= createCachedResultSet(cacheKey, resultSet);
					cacheRecord = new CacheRecord(cacheKey, cachedResultSet);
					// The new record starts with one reference for the caller's data context. That
					// reference must be dropped if the record ends up unused.
					cacheRecord.incrementRefCount();  // reference cached record for dataContext

					// try to insert the new cache record
					CacheRecord existingCacheRecord;
					do {
						// putIfAbsent makes exactly one of the racing stores the one that gets
						// inserted.
						existingCacheRecord = mRecords.putIfAbsent(cacheKey, cacheRecord);
						if(null == existingCacheRecord) {
							// we're good - the new record was inserted
							break outer;
						}
						// someone else managed to cache a record while we were busy
						boolean existingRecordAcquired = false;
						synchronized(existingCacheRecord) {
							if(existingCacheRecord.isReusable()) {
								// acquire the existing cache record
								existingCacheRecord.incrementRefCount();
								existingCacheRecord.updateLastAccessTimestamp();
								existingRecordAcquired = true;
							}
						}
						if(existingRecordAcquired) {
							// destroy the record we created,
							cacheRecord.decrementRefCount(); // release ref due to dataContext
							cacheRecord.setNotReusable();
							if(!cacheRecord.destroyIfUnreferenced()) {
								throw new IllegalStateException("Expected record to be unreferenced.");
							}
							// and use the existing record which was cached by someone else
							cacheRecord = existingCacheRecord;
							break outer;
						}
						// if we reach here it's because the existing record was non-reusable;
						// if we can replace the existing record with the new one then we're good
						if(mRecords.replace(cacheKey, existingCacheRecord, cacheRecord)) {
							// put the existing record in the trash bin and cache this record
							mRecordTrashBin.add(existingCacheRecord);
							break outer;
						}
						// if we reach here it's because replace didn't happen and we need to try again
					} while(true);
				} else {
					// use the existing record
					boolean existingRecordAcquired = false;
					synchronized(cacheRecord) {
						if(cacheRecord.isReusable()) {
							// acquire the existing cache record
							cacheRecord.incrementRefCount();
							cacheRecord.updateLastAccessTimestamp();
							existingRecordAcquired = true;
						}
					}
					if(existingRecordAcquired) {
						break;
					}
					// if we reach here it's because the existing record was non-reusable
					// fix this by removing the current record (if it hasn't already been replaced) and putting it in the trash bin
					if(mRecords.remove(cacheKey, cacheRecord)) {
						mRecordTrashBin.add(cacheRecord);
					}
					cacheRecord = null;
				}
			} while(null==cacheRecord);

			// run maintenance to evaluate the size of the cache
			runMaintenance();

			// Runs after maintenance. The reference taken above keeps the returned record from
			// being expired by that pass.
			return cacheRecord.wrapResultSet(dataContext, nodeId);
		} finally {
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
		}
	}

	/**
	 * Implement this method to create a custom cached result set.
	 */
	protected abstract ICachedCubeResultSet createCachedResultSet(Object cacheKey, ICubeResultSet resultSet);
	
	@Override
	public final void release() {
		// compareAndSet makes release run only once.
		if(mReleased.compareAndSet(false, true)) {
			if(TRACE_LOGGER.isOn()) {
				TRACE_LOGGER.log(String.format("Releasing cache for cube %s.", mCubeName));
			}
			try {
				for(CacheRecord record : mRecords.values()) {
					try {
						record.setNotReusable();
						// Records still referenced are not destroyed here. After the map is
						// cleared they sit in no collection that maintenance scans.
						record.destroyIfUnreferenced();
					} catch(Exception ex) {
						// swallow exception so we can attempt all entries
						TRACE_LOGGER.log(LogLevel.ERROR, ex);
					}
				}
			} finally {
				// Runs in finally so the map is emptied and releaseImpl is called even if the loop
				// throws.
				mRecords.clear();
				releaseImpl();
			}
		}
	}
	
	/**
	 * Implement this method to run custom logic when the cache is released.
	 */
	protected abstract void releaseImpl();
	
	@Override
	public void runMaintenance() {
		// Only one thread runs maintenance. Others skip it, and the running pass reads the latest
		// sizes.
		if(!mMainentanceInProgress.compareAndSet(false, true)) {
			// if we've reached here then someone else has managed to start maintenance already - so we're done
			return;
		}

		maintenanceBegin();

		boolean terminateMaintenance = false;
		int maintenanceCount = 0;
		// Orders by last access, oldest first. Records with equal timestamps compare as 0, so the
		// TreeSet keeps only one of them and the others are not expiration candidates on that
		// pass.
		SortedSet<CacheRecord> expirationCandidates = new TreeSet<CacheRecord>(new Comparator<CacheRecord>() {
			@Override
			public int compare(CacheRecord lhs, CacheRecord rhs) {
				if(lhs.getLastAccessTimestamp() < rhs.getLastAccessTimestamp()) return -1;
				if(lhs.getLastAccessTimestamp() > rhs.getLastAccessTimestamp()) return 1;
				return 0;
			}
		});
		try {
			while(!terminateMaintenance) {
				// iterate the cache entries and count the total size of the cache and any records which
				// have been invalidated; invalidated records can be removed immediately, whereas non-referenced
				// entries (either now or acquired in the future) are candidates for expiration if the size of the
				// cache exceeds the max size of the cache

				long countedCacheSize = 0;
				expirationCandidates.clear();
				Iterator<Map.Entry<Object,CacheRecord>> entryIter = mRecords.entrySet().iterator();
				while(entryIter.hasNext()) {
					Map.Entry<Object,CacheRecord> entry = entryIter.next();
					CacheRecord cacheRecord = entry.getValue();
					boolean trashIt = false;
					boolean canExpire = false;
					synchronized(cacheRecord) {
						// A record that failed the subclass isValid check is made non-reusable
						// under the lock, so no later lookup can acquire it.
						if(!cacheRecord.isReusable() || !isValid(entry.getKey())) {
							cacheRecord.setNotReusable();
							trashIt = true;
						}
						if(cacheRecord.getRefCount() == 0) {
							canExpire = true;
						}
					}
					if(trashIt) {
						// move this record to the trash bin
						entryIter.remove();
						mRecordTrashBin.add(cacheRecord);
					} else {
						// valid cache record
						countedCacheSize += cacheRecord.getCacheSize();
						if(canExpire) {
							expirationCandidates.add(cacheRecord);
						}
					}
				}
				// The size counts only records left in the map. Trashed records still in use are
				// not included.
				mCurrentCacheSize = countedCacheSize;
				// try to clean out the trash bin
				Iterator<CacheRecord> trashIter = mRecordTrashBin.iterator();
				while(trashIter.hasNext()) {
					CacheRecord record = trashIter.next();
					// destroyIfUnreferenced requires the record to be non-reusable. Everything
					// added to the trash bin has been marked that way first.
					if(record.destroyIfUnreferenced()) {
						if(TRACE_LOGGER.isOn(LogLevel.TRACE)) {
							TRACE_LOGGER.log(LogLevel.TRACE, String.format("Reclaimed %d bytes of cache memory for cube %s.", record.getCacheSize(), mCubeName));
						}
						trashIter.remove();
					}
				}
				// see if cleaning out invalid cache records was sufficient to meet requirements
				long excessCacheSize = mCurrentCacheSize - mMaxCacheSize;
				if(excessCacheSize > 0) {
					// we need to remove more records - reclaim oldest entries first
					if(TRACE_LOGGER.isOn(LogLevel.WARN)) {
						TRACE_LOGGER.log(LogLevel.WARN, String.format("Cache size (%d bytes) exceeds maximum size (%d bytes) for cube %s. Attempting to reclaim unused memory.", mCurrentCacheSize, mMaxCacheSize, mCubeName));
					}
					// Expiring only marks records non-reusable and does not lower the counted
					// size. The next loop iteration trashes them and recounts.
					for(CacheRecord record : expirationCandidates) {
						boolean canReclaim = false;
						synchronized(record) {
							// The reference count is checked again under the lock, because a
							// record may have been acquired after it was chosen as a candidate.
							if(!record.isReusable() || record.getRefCount() == 0) {
								record.setNotReusable();
								canReclaim = true;
							}
						}
						if(canReclaim) {
							excessCacheSize -= record.getCacheSize();
							if(excessCacheSize <= 0) {
								if(TRACE_LOGGER.isOn(LogLevel.INFO)) {
									TRACE_LOGGER.log(LogLevel.INFO, String.format("Cache size quota (%d bytes) has been met for cube %s.", mMaxCacheSize, mCubeName));
								}
								break;
							}
						}
					}
				} else {
					terminateMaintenance = true;
				}
				// Caps a call at three passes. For example, a cache of 600 MB with 500 MB in
				// active use never gets under the limit, and the loop ends with a warning.
				if(++maintenanceCount > 2) {
					terminateMaintenance = true;
					TRACE_LOGGER.log(LogLevel.WARN, String.format("Failed to reclaim cache memory for cube %s - in excess of %d bytes.", mCubeName, excessCacheSize));
				}
			}
		} finally {
			mMainentanceInProgress.set(false);
		}
	}
	
	/**
	 * Override this method with custom logic to execute at the beginning of a maintenance operation.
	 */
	protected void maintenanceBegin() {
		// default implementation does nothing.
	}
	
	/**
	 * Override this method to implement custom logic which determines if a CacheRecord is still valid.
	 * The default implementation always returns true.
	 */
	protected boolean isValid(Object cacheKey) {
		// to be overridden by sub classes to implement more sophisticated logic
		// the default implementation always returns true.
		return true;
	}
	
	/**
	 * One cache entry: a cached result set, its timestamps, a reusable flag and a reference count.
	 * Once mReusable becomes false it never becomes true again.
	 */
	private final class CacheRecord {
		private final Object mCacheKey;
		private final ICachedCubeResultSet mCachedResultSet;
		private final long mCreationTimestamp; 
		/**
		 * Not volatile. Writers hold the record lock, but the maintenance comparator reads it
		 * without the lock.
		 */
		private long mLastAccessTimestamp;
		private volatile boolean mReusable = true;
		private volatile boolean mDestroyed = false;
		private final AtomicInteger mRefCount = new AtomicInteger(0);
		
		private CacheRecord(Object cacheKey, ICachedCubeResultSet cachedResultSet) {
			mCacheKey= cacheKey;
			mCachedResultSet = cachedResultSet;
			mCreationTimestamp = System.currentTimeMillis();
			mLastAccessTimestamp = mCreationTimestamp;
		}

		private Object getCacheKey() {
			return mCacheKey;
		}

		private ICachedCubeResultSet getCachedResultSet() {
			return mCachedResultSet;
		}

		private long getCacheSize() {
			return mCachedResultSet.getCacheSize();
		}
		
		private long getCreationTimestamp() {
			return mCreationTimestamp;
		}
		
		private long getLastAccessTimestamp() {
			return mLastAccessTimestamp;
		}
		
		private void updateLastAccessTimestamp() {
			mLastAccessTimestamp = System.currentTimeMillis();
		}

		private boolean isReusable() {
			return mReusable;
		}
		
		private void setNotReusable() {
			mReusable = false;
		}
		
		/**
		 * An invalid result set also makes the record non-reusable, so maintenance will trash it.
		 */
		private boolean validate() {
			if(mCachedResultSet.isValid()) {
				return true;
			}
			setNotReusable();
			return false;
		}
		
		/**
		 * Synchronized on the record, so at most one caller can destroy the cache. Repeated calls
		 * after destruction return true without destroying again.
		 */
		private synchronized boolean destroyIfUnreferenced() {
			if(mReusable) throw new IllegalStateException("Record was still reusable.");
			if(mRefCount.get() == 0) {
				if(!mDestroyed) {
					mCachedResultSet.destroyCache();
					mDestroyed = true;
				}
				return true;
			}
			return false;
		}
		
		private int getRefCount() {
			return mRefCount.get();
		}
		
		private int incrementRefCount() {
			return mRefCount.incrementAndGet();
		}
		
		private int decrementRefCount() {
			return mRefCount.decrementAndGet();
		}
		
		private ICubeResultSet wrapResultSet(XDataContext dataContext, Integer nodeId) {
			return new CubeResultSetWrapper(dataContext, nodeId);
		}
		
		private final class CubeResultSetWrapper extends XResultSetBase implements ICubeResultSet {
		    CubeResultSetWrapper(XDataContext dataContext, Integer nodeId)
		    {
				super(dataContext, nodeId);
			}
		
			@Override
	        public XIterator getAxisIterator(int axisNumber) {
		        XIterator iter = new XIteratorAdaptor(getDataContext(), mCachedResultSet.getAxisIterator(axisNumber), getDataContext().getNodeId());
		        iter.setEdgeNumber(axisNumber);
	            return iter;
	        }

	        @Override
	        public long getAxisSize(int axisNumber) {
	            return mCachedResultSet.getAxisSize(axisNumber);
	        }

	        @Override
	        public XCellIterator getCellIterator() {
	            return new XCellIteratorAdaptor(getDataContext(), mCachedResultSet.getCellIterator(), getDataContext().getNodeId());
	        }

	        @Override
	        public IDimension[] getDimensions(int axisNumber) {
	            return mCachedResultSet.getDimensions(axisNumber);
	        }

	        @Override
	        public int getNumAxes() {
	            return mCachedResultSet.getNumAxes();
	        }

	        @Override
	        public int getNumDataItemForSummary(int rowsetId) {
	            return 0;
	        }

	        @Override
	        public int getNumTabularMeasures() {
	            return 0;
	        }

	        @Override
	        public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
	            return new CubeResultScrollableIteratorWrapper(getDataContext(), nodeId, mCachedResultSet.getScrollableAxisIterator(axisNumber));
	        }

	        @Override
	        public XScrollableCellIterator getScrollableCellIterator() {
	            throw new UnsupportedOperationException();
	        }

	        @Override
	        public ITuple getSlicer() {
	            return mCachedResultSet.getSlicer();
	        }

	        @Override
	        public boolean isCaching() {
	            return true;
	        }

	        @Override
	        public void optimizeCache(LinkedStack<CacheHints> hints) {
	        }
	        
	        @Override
	        public void releaseImpl() {
	            // When the count reaches zero, maintenance runs so a trashed record can be
	            // destroyed now rather than on the next store.
	            if(0 == decrementRefCount()) {
	        		if(TRACE_LOGGER.isOn()) {
	        			TRACE_LOGGER.log(String.format("CubeResultSetWrapper refCount reached 0 for cache key %s.", mCacheKey));
	        		}
	            	// the record is no longer referenced by anything
	            	// if it is in the trash bin it can be destroyed now
	            	AbstractCubeResultSetCache.this.runMaintenance();
	            }
	        }
		}
	}
}
