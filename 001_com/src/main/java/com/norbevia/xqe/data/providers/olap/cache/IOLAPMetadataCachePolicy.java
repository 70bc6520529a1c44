package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;

/**
 * This interface describes the policy that allows callers to
 * determine whether an operation that is performed against a
 * cacheable metadata provider can be executed against a
 * metadata cache, should this be optimal. For example, for
 * certain scenarios, it may be optimal to perform a certain
 * operation directly against a metadata provider instead of
 * calling its cache first.
 */
public interface IOLAPMetadataCachePolicy {
	/**
	 * Determines if a given metadata operation request can be performed
	 * using a cache instead of directly hitting the metadata provider.
	 * 
	 * Sometimes, the metadata provider may know that for certain
	 * metadata operations, it is more efficient to hit the metadata
	 * provider directly instead of checking the metadata cache. For
	 * example, if any one of the restrictions is a pattern restriction,
	 * it is quite likely that running those against the data provider
	 * will be much faster than using the cache. These situations can
	 * be frequent, so that the usage of this method can improve the
	 * efficiency of caches quite a bit as well.
	 * @param operation
	 * The operation that requested retrieval of metadata from the cache.
	 * Cannot be null.
	 * @param restrictions
	 * The restrictions imposed on the metadata operation. Cannot be null.
	 * @return
	 * <code>true</code> if the metadata operation can be cached, and thus
	 * can be used with metadata caches. If <code>false</code> is returned,
	 * it is recommended that the calling framework run the query on the
	 * backend without touching the cache. If <code>true</code> is returned,
	 * it is not required by this interface's semantics for a cache to be
	 * used, or the calling framework will consult a cache first. The idea
	 * behind this interface and its usage is to avoid purely useless accesses
	 * to the cache in the best case, and to signal the framework in the worst
	 * case that a cache would not be very efficient for this particular
	 * query. After all, the implementation may still want to use a cache,
	 * or still may not be efficient with the cache even if this method
	 * returns <code>true</code> because, in the end, the answer depends on
	 * lots of runtime data. In other words, the return value of this method
	 * is not guaranteed to be optimal. 
	 */
	boolean isCacheable(final MetadataOperation operation,
			final IRestrictions restrictions);
}
