/*
 * Makes concurrent requests for the same key run the query only once. A lookup returns a stored
 * entry, or waits while another thread holds the key as pending, or registers the key as pending
 * and returns null, which makes the caller the one that runs the query. That caller must then call
 * putResultSetIntoQueryCache or removePendingQueryKey, because waiters wake only on those calls or
 * on clearMaps. Both maps are guarded by the pendingKeys monitor, which is also the object that
 * threads wait on.
 */
package com.norbevia.cubics.providers.cubingservices.util;

import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ResultSetCache {

	private static final int MAGIC_3019 = 3019;
	/**
	 * Keys whose query is in progress; each key maps to itself so that the stored instance, with
	 * its session and statement ids, can be logged for waiters.
	 */
	private HashMap<IResultSetCacheKey, IResultSetCacheKey> pendingKeys = new HashMap<IResultSetCacheKey, IResultSetCacheKey>(); 
	private HashMap<IResultSetCacheKey,IResultSetCacheEntry> resultSetStorage = new HashMap<IResultSetCacheKey,IResultSetCacheEntry>();
	
	
	public IResultSetCacheEntry getResultSetEntryFromQueryCache(IResultSetCacheKey key) {
		synchronized (pendingKeys) {
			while (true) {
			IResultSetCacheEntry entry = resultSetStorage.get(key);
			if (entry != null)
				return entry;
			else {
				if (pendingKeys.containsKey(key)) {
					IResultSetCacheKey pendingKey = pendingKeys.get(key);
					// Print Q stmt..
					LogCommon.print(MAGIC_3019, pendingKey.getSessionId(), pendingKey.getStatementId());
					// keyObj exists, so a query is already running corresponding to this request,
					// so, wait till this thread is notified, and return the result..
					try {
						// Waits on the shared monitor, so any put, removal or clear wakes every
						// waiter, and each waiter checks again by looping.
						pendingKeys.wait();
					} catch (InterruptedException ie) {
					}
					continue;
				}
			}
			// Reached only when the key is neither stored nor pending, so the caller now owns it.
			pendingKeys.put(key, key);			
			return null;
			}
		}
	
	}
	
    public void putResultSetIntoQueryCache(IResultSetCacheKey key, IResultSetCacheEntry entry) {
    	synchronized (pendingKeys) {
    		resultSetStorage.put(key, entry);
    		pendingKeys.remove(key);
    		pendingKeys.notifyAll();
    	}		
	}
    
	protected boolean containsResultSetCacheKey(IResultSetCacheKey key) {
		synchronized (pendingKeys) {
			return resultSetStorage.containsKey(key);
		}
	}
    
	public void removePendingQueryKey(IResultSetCacheKey key) {
		synchronized (pendingKeys) {
			if (pendingKeys.containsKey(key)) {
				pendingKeys.remove(key);
				pendingKeys.notifyAll();
			}
		}
	}
	
	/**
	 * Returns whatever each entry's getCacheFile gives, null included, then empties both maps;
	 * woken waiters then find no pending key and register themselves.
	 */
	public File[] clearMaps(){
		File[] cachedFiles;
		synchronized (pendingKeys) {
			Collection<IResultSetCacheEntry> entries = resultSetStorage.values();			
			cachedFiles = new File[entries.size()]; 
			int index=0;
			for(Iterator<IResultSetCacheEntry> iterator = entries.iterator(); iterator.hasNext();){
				IResultSetCacheEntry entry = iterator.next();
				cachedFiles[index] = entry.getCacheFile();
				index++;
			}
			resultSetStorage.clear();
			pendingKeys.clear();
			pendingKeys.notifyAll();
		}
		return cachedFiles;
	}
	
	
}
