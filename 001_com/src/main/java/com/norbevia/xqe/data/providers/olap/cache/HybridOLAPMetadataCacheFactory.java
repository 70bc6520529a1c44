package com.norbevia.xqe.data.providers.olap.cache;

import java.util.Map;

/**
 * Factory to create OLAP metadata caches which act as a "composite" of other
 * caches.  All operations applied to the cache are applied to all of the
 * contained caches.  The first cache to yield an answer provides the
 * final result.  Analogy: puts use broadcast technology, gets use multicast
 * technology.
 * <p>
 * Configuration arguments:
 * <pre>
 * HybridFactoryInstance: {
 * 	factoryClass: com.norbevia.xqe.data.providers.olap.cache.HybridOLAPMetadataCacheFactory,
 * 	components: (
 * 		&lt;component factory&gt;,
 * 	),
 * }
 * </pre>
 * The component factories list (the "components" keyword) contains factories
 * which create the actual caches!  The first cache to "match" supplies the data.
 * This field is required, it cannot be null or empty.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 * @see com.norbevia.xqe.data.providers.olap.cache.HybridOLAPMetadataCache
 */
public class HybridOLAPMetadataCacheFactory extends AbstractOLAPMetadataCacheFactory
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
		// Build the list of the caches we will connect.
		IOLAPMetadataCache[] componentCaches = new IOLAPMetadataCache[componentFactories.length];
		// setArguments must run first. Before that componentFactories is null and this loop throws
		// NullPointerException.
		for (int i=0; i<componentFactories.length; ++i)
			componentCaches[i] = componentFactories[i].getCache(params);
		
		// Build the hybrid and return.
		HybridOLAPMetadataCache cache = new HybridOLAPMetadataCache(this, params);
		cache.setComponents(componentCaches);
		
		return cache;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCacheFactory#setArguments(java.util.Map)
	 */
	@Override
	public void setArguments(Map<String, Object> arguments)
	{
		// The base call runs first so the factory name is set even if the components check below
		// throws.
		super.setArguments(arguments);
		
		// Get the contained objects and populate.
		Object[] arg = (Object[]) arguments.get("components");
		// The components check rejects both a missing and an empty list. A hybrid with no
		// components would return null for every lookup.
		if (null == arg)
			throw new IllegalArgumentException("components was missing");
		else if (arg.length == 0)
			throw new IllegalArgumentException("components was empty");
		
		componentFactories = new IOLAPMetadataCacheFactory[arg.length];
		// Each entry is cast when arguments are set, so an entry that is not a factory fails now
		// with ClassCastException rather than later in getCache.
		for (int i=0; i<arg.length; ++i)
			componentFactories[i] = (IOLAPMetadataCacheFactory) arg[i];
	}

	// -------------------------------------------------------------------------
	// Start of the instance variables.
	// -------------------------------------------------------------------------
	
	private IOLAPMetadataCacheFactory [] componentFactories = null;
}
