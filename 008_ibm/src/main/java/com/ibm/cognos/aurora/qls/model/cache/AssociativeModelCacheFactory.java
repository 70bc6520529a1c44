/*
 * Creates caches that all share one executor built with the factory. Each cache leaves that
 * executor running when the cache is released. The factory's own release() shuts the executor down
 * for every cache, and isReleased reports that shutdown.
 */
package com.ibm.cognos.aurora.qls.model.cache;

import com.ibm.cognos.aurora.api.model.cache.IAssociativeModelCache;
import com.ibm.cognos.aurora.api.util.IResourceFactory;
import com.ibm.norbevia.aurora.core.util.SafeScheduledThreadPoolExecutor;

public class AssociativeModelCacheFactory implements IResourceFactory<IAssociativeModelCache> {
	
	
	private final SafeScheduledThreadPoolExecutor scheduledThreadPoolExecutor = AssociativeModelCache.createSafeScheduledThreadPoolExecutor();
	
	@Override
	public IAssociativeModelCache createResource(Class<IAssociativeModelCache> resourceClass) {
		// Uses the external-executor constructor with the default linger time and maintenance
		// period.
		return new AssociativeModelCache(scheduledThreadPoolExecutor, AssociativeModelCache.DEFAULT_LINGER_TIME, AssociativeModelCache.DEFAULT_MAINTENANCE_PERIOD);
	}

	@Override
	public void release() {
		scheduledThreadPoolExecutor.shutdown();
	}

	@Override
	public boolean isReleased() {
		return scheduledThreadPoolExecutor.isShutdown();		
	}

}
