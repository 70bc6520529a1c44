package com.norbevia.xqe.data.providers.olap.cache.inmemory;

import com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCacheFactory;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache;

/**
 * Factory to create OLAP metadata caches held in memory.
 * <p>
 * Configuration arguments:
 * <pre>
 * InMemoryFactoryInstance: {
 * 	factoryClass: com.norbevia.xqe.data.providers.olap.cache.inmemory.InMemoryOLAPMetadataCacheFactory,
 * }
 * </pre>
 * Each call creates a new, empty cache; OlapMetadataCacheService keeps one per set of cache
 * parameters.
 *
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 * @see com.norbevia.xqe.data.providers.olap.cache.inmemory.InMemoryOLAPMetadataCache
 */
public class InMemoryOLAPMetadataCacheFactory extends AbstractOLAPMetadataCacheFactory
{
	/**
	 * Keeps no reference to what it creates: each call returns a separate empty cache, and the
	 * caller must hold on to it.
	 */
	@Override
	public IOLAPMetadataCache getCache(CacheParameters params)
	{
		return new InMemoryOLAPMetadataCache(this, params);
	}
}
