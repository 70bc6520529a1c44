package com.norbevia.xqe.data.providers.olap.cache.xindice;

import com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCacheFactory;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache;

/**
 * Factory to create OLAP metadata caches kept on disk in Xindice files, so cached metadata
 * outlives the process.
 * <p>
 * Configuration arguments:
 * <pre>
 * XindiceFactoryInstance: {
 * 	factoryClass: com.norbevia.xqe.data.providers.olap.cache.xindice.XindiceOLAPMetadataCacheFactory,
 * }
 * </pre>
 *
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 * @see com.norbevia.xqe.data.providers.olap.cache.xindice.XindiceOLAPMetadataCache
 */
public class XindiceOLAPMetadataCacheFactory extends AbstractOLAPMetadataCacheFactory
{
	@Override
	public IOLAPMetadataCache getCache(CacheParameters params)
	{
		// Every call builds a new cache object, but caches made with the same factory name and
		// parameters open the same stored map.
		return new XindiceOLAPMetadataCache(this, params);
	}
}
