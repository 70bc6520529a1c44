package com.norbevia.xqe.data.providers.olap.cache;

import java.util.Map;

/**
 * This interface provides a way to generate metadata caches.
 * A metadata cache factory is used when running a metadata
 * operation. That operation needs to know where to retrieve
 * and store data. A metadata cache factory provides this information.
 * There can be a many-to-one relationship between metadata cache
 * factories and metadata caches.
 */
public interface IOLAPMetadataCacheFactory {
	
	/**
	 * Retrieves the factory name.
	 * @return
	 * The name of this factory, or <code>null</code> if it wasn't set yet.
	 */
	String getName();
	
	/**
	 * Sets the arguments for the cache factory.
	 * @param arguments
	 * The arguments, whose meaning is defined in the cache
	 * factory specification. Cannot be null.
	 * @throws NullPointerException
	 * if arguments is null
	 */
	void setArguments(final Map<String, Object> arguments);
	
	/**
	 * Retrieves a cache instance to use given a set of cache parameters.
	 * The factory is allowed to intercept the cache parameters and
	 * choose whatever is desired, or just build an instance based on
	 * these parameters.
	 * @param params
	 * Parameters to use to build the cache. If this method returns an instance
	 * of an existing cache, it must be using the same parameters as those
	 * previously used to create the cache instance. The parameters can thus
	 * be used as a way to distinguish similarly named caches.
	 * @return
	 * The cache instance to use. May not be null. This method must also
	 * guarantee that the cache instance hasn't been closed yet. In fact, if
	 * the cache instance has been closed, it obviously cannot be returned
	 * from this method, as a closed cache will throw an exception at
	 * any later time. Of course, if no instance exists at the time of the
	 * call, this method may not return null.
	 */
	IOLAPMetadataCache getCache(final CacheParameters params);
}
