/*
 * A two-level cache that sits in front of up to two ICacheStorage instances and a list of fault
 * handlers. Writes go to the first level and then the second, each gated by its put flag. Reads
 * try the first level, then the second, copying a second-level hit into the first level. If both
 * miss, a fault handler is asked for the object. Hit and miss counts go both to a tracker passed
 * in by the caller and to the engine-wide tracker, but only when the caller supplies one.
 */
package com.norbevia.xqe.cache.engine;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheFaultHandler;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class L2CacheEngine implements ICacheEngine {
	
	/**
	 * Engine-wide totals; internalGet updates them only in calls that also pass their own tracker,
	 * so get(key) with no tracker leaves them unchanged.
	 */
	CacheMetricsTracker cacheMetrics = new CacheMetricsTracker(false);
	
	// Cache Storage
	ICacheStorage firstLevel = null;
	ICacheStorage secondLevel = null;
	
	boolean cacheL1OnPut = true;
	public void setCacheL1OnPut(boolean put) {
		cacheL1OnPut = put;
	}
	
	boolean cacheL2OnPut = true;
	public void setCacheL2OnPut(boolean put) {
		cacheL2OnPut = put;
	}
	
	/**
	 * Counts successful cacheObject calls, so caching the same key twice adds 2; cacheAll does not
	 * change it.
	 */
	private AtomicInteger cacheSize = new AtomicInteger(0);
	
	@Override
	public int getCacheSize() {
		return cacheSize.get();
	}
	
	private AtomicInteger cacheSizeBytes = new AtomicInteger(0);
	@Override
	public int getCacheSizeBytes() {
		return cacheSizeBytes.get();
	}

	/**
	 * Only the first level is asked; the second level's capacity is not included.
	 */
	@Override
	public int getFreeSize() {
		return firstLevel.getFreeSize();
	}
	
	public void setFirstLevelStorage(ICacheStorage cacheStorage) {
		firstLevel = cacheStorage;	
	}
	
	public void setSecondLevelStorage(ICacheStorage cacheStorage) {
		secondLevel = cacheStorage;
	}

	/**
	 * The first call fills the first level and every later call replaces the second, so after
	 * adding A, B, C the levels are A and C.
	 */
	@Override
	public void addStorage(ICacheStorage cacheStorage) {
		if (firstLevel == null) {
			firstLevel = cacheStorage;
		} else {
			secondLevel = cacheStorage;
		}
	}
	
	private List<ICacheFaultHandler> faultHandlers = new ArrayList<ICacheFaultHandler>();

	@Override
	public void addFaultHandler(ICacheFaultHandler handler) {
		faultHandlers.add(handler);
	}

	/**
	 * Keys are collected in the same order as the objects so each storage's bulkPut can pair them
	 * by index.
	 */
	@Override
	public void cacheAll(List<ICacheableObject> objects) throws CacheException {
		List<ICacheKey> keys = new ArrayList<ICacheKey>(objects.size());
		for (ICacheableObject obj : objects) {
			keys.add(obj.getCacheKey());
		}
		
		if (cacheL1OnPut && firstLevel != null) {
			firstLevel.bulkPut(keys, objects);
		}
		
		if (secondLevel != null) {
			secondLevel.bulkPut(keys, objects);
		}
	}
	
	
	@Override
	public void cacheObject(ICacheableObject obj) throws CacheException {
		// A null object and an object with a null key both end in InvalidCacheKeyError before any
		// storage is touched.
		if (obj == null) {
			throw new CacheException.InvalidCacheKeyError();
		}
		if (obj.getCacheKey() == null) {
			throw new CacheException.InvalidCacheKeyError();
		}
		
		if (cacheL1OnPut && firstLevel != null) {
			firstLevel.put(obj.getCacheKey(), obj);
		}
		
		if (cacheL2OnPut && secondLevel != null) {
			secondLevel.put(obj.getCacheKey(), obj);
		}
		cacheSize.incrementAndGet();
	}
	
	// Storages that don't keep local references fill a fresh instance of the key's object class
	private ICacheableObject internalGet(ICacheStorage store, ICacheKey key) throws CacheException {
		// A missing level counts as a miss, so a single-level engine falls straight through to the
		// fault handlers.
		if (store == null) {
			return null;
		} else {
			ICacheableObject obj = null;
			if (store.localReferences()) {
				obj = store.get(key);
			} else {
				// The key's class must have an accessible no-argument constructor; any failure to
				// build it is wrapped in ObjectCreationException.
				Class<?> clazz = key.getCacheableObjectClass();
				try {
					obj = (ICacheableObject)clazz.newInstance();
				} catch (IllegalAccessException e) {
					throw new CacheException.ObjectCreationException(e);
				} catch (InstantiationException e) {
					throw new CacheException.ObjectCreationException(e);
				}
				// The key is set on the empty instance before the store fills it, so the returned
				// object carries its key.
				obj.setKey(key);
				obj = store.get(key, obj);
			}
			return obj;
		}
	}
	
	/**
	 * Looks in the first level, then the second, then the fault handlers, and returns null only if
	 * every source misses.
	 */
	private ICacheableObject internalGet(ICacheKey key, CacheMetricsTracker metrics) throws CacheException {
		if (key == null) {
			throw new CacheException.InvalidCacheKeyError();
		}
		ICacheableObject obj = null;
		
		obj = internalGet(firstLevel, key);

		if (obj == null) {
			// The timing covers only the second-level lookup; a first-level miss that the second
			// level then finds still counts as one miss.
			long startTime = System.currentTimeMillis();
			obj = internalGet(secondLevel, key);
			if (obj != null) {
				// A second-level hit is promoted so that the next get for this key is served by
				// the first level.
				firstLevel.put(key, obj);
			}
			
			if (metrics != null) {
				long missTime = System.currentTimeMillis() - startTime;
				metrics.incrementMisses();
				metrics.incrementAvgMissTime(missTime);
				// increment the cache global counter
				cacheMetrics.incrementMisses();
				cacheMetrics.incrementAvgMissTime(missTime);
			}
		} else {
			if (metrics != null) {
				metrics.incrementHits();
				cacheMetrics.incrementHits();
			}
		}

		// If we didn't find it in the cache, go out to the source
		if (obj == null) {
			// The key's own handler takes precedence and its result is returned without being
			// cached; each non-null result from an engine handler is stored through cacheObject.
			if (key.getFaultHandler() != null) {
				obj = key.getFaultHandler().lookupObject(key);
			} else {
				for (ICacheFaultHandler handler : faultHandlers) {
					obj = handler.lookupObject(key);
					if (obj != null) {
						cacheObject(obj);
					}
				}
			}
		}
		return obj;
	}

	@Override
	public ICacheableObject get(ICacheKey key) throws CacheException {
		return internalGet(key, null);
	}
	
	@Override
	public ICacheableObject get(ICacheKey key, CacheMetricsTracker metrics) throws CacheException {
		return internalGet(key, metrics);
	}
	
	
	@Override
	public List<ICacheableObject> getAll(List<ICacheKey> keys) throws CacheException {
		return getAll(keys, null);
	}
	
	@Override
	public boolean contains(ICacheKey key) throws CacheException {
		// The first level is checked first and the second only on a miss there.
		if (firstLevel.contains(key)) {
			return true;
		} else if (secondLevel != null) {
			return secondLevel.contains(key);
		} else {
			return false;
		}
	}

	@Override
	public void close() throws CacheException {
		if (firstLevel != null) {
			firstLevel.close();
		}
		if (secondLevel != null) {
			secondLevel.close();
		}
	}

	@Override
	public void flush() throws CacheException {
		if (firstLevel != null) {
			firstLevel.flush();
		}
		if (secondLevel != null) {
			secondLevel.flush();
		}
	}
	
	@Override
	public void clear() throws CacheException {
		if (firstLevel != null) {
			firstLevel.clear();
		}
		if (secondLevel != null) {
			secondLevel.clear();
		}
	}
	
	@Override
	public CacheMetricsTracker getMetrics() {
		return cacheMetrics;
	}
	
	/**
	 * Misses are dropped, so with three keys and a miss on the middle one the list has two objects
	 * and positions no longer line up with keys.
	 */
	@Override
	public List<ICacheableObject> getAll(List<ICacheKey> keys, CacheMetricsTracker metrics)
		throws CacheException 
	{
		ArrayList<ICacheableObject> result = new ArrayList<ICacheableObject>();

		for (ICacheKey key : keys) {
			ICacheableObject obj = get(key, metrics);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}
	
	@Override
	public void remove(ICacheKey key)
	throws CacheException 
	{
		// Removed from both levels, so a later get cannot be refilled from the second level.
		if (firstLevel != null) {
			firstLevel.remove(key);
		}
		if (secondLevel != null) {
			secondLevel.remove(key);
		}
	}
}
