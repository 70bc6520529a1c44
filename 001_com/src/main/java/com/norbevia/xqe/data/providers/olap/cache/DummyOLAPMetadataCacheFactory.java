package com.norbevia.xqe.data.providers.olap.cache;

/**
 * Factory to create OLAP metadata caches.
 * <p>
 * Configuration arguments:
 * <pre>
 * DummyFactoryInstance: {
 * 	factoryClass: com.norbevia.xqe.data.providers.olap.cache.DummyOLAPMetadataCacheFactory,
 * }
 * </pre>
 * Creates a cache that never stores anything.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 * @see com.norbevia.xqe.data.providers.olap.cache.DummyOLAPMetadataCache
 */
public class DummyOLAPMetadataCacheFactory extends AbstractOLAPMetadataCacheFactory
{
	// -------------------------------------------------------------------------
	// Start of public APIs.
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory#getCache(com.norbevia.xqe.data.providers.olap.cache.CacheParameters)
	 */
	@Override
	public IOLAPMetadataCache getCache(CacheParameters params)
	{
		// Each call builds a new, unshared cache instance. The parameters are kept only for
		// logging and getParameters.
		return new DummyOLAPMetadataCache(this, params);
	}
}
