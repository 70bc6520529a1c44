package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.util.List;

/**
 * An OLAP metadata cache.  An OLAP metadata cache stores OLAP metadata objects
 * based on the metadata operation and the metadata restrictions.
 * <p>
 * Metadata caches are created by cache factories, factories receive the arguments
 * that describe the cache types and attributes from the application configuration
 * file.
 * <p>
 * Metadata caches can be nested.  The
 * {@link com.norbevia.xqe.data.providers.olap.cache.NestedDataProvider } can have
 * an associated analytic action cache and an OLAP action cache.  Either can be
 * null, but a non-null cache will present itself before querying the underlying
 * data provider.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 */
public interface IOLAPMetadataCache
{
	/**
	 * Get the factory that build this object.
	 * 
	 * @return factory which created this cache object.
	 */
	public IOLAPMetadataCacheFactory getFactory();

	/**
	 * Get the creation parameters for this cache.
	 * 
	 * @return parameters used to construct this cache.
	 */
	public CacheParameters getParameters();

	/**
	 * Does this cache persist its contents?
	 * 
	 * @return true if persistent, false otherwise
	 */
	public boolean isPersistent();
	
	/**
	 * Get the time the cache was last flushed.
	 * 
	 * @return last flush timestamp, in Java time (divide by 1000 for a Java unix timestamp)
	 */
	public long getLastFlushTime();
	
	/**
	 * Get the time the cache was last accessed.
	 * 
	 * @return last access timestamp, in Java time (divide by 1000 for a Java unix timestamp)
	 */
	public long getLastAccessTime();

	/**
	 * Get the time the cache was last modified.
	 * 
	 * @return last modification timestamp, in Java time (divide by 1000 for a Java unix timestamp)
	 */
	public long getLastModTime();
	
	/**
	 * Get the version this metadata came from.
	 * 
	 * @return version id this data came from, could be null if version id support is false
	 */
	public String getVersionId();
	
	/**
	 * Set the version this metadata came from.
	 * 
	 * @param theVersionId 	the version id this metadata came from
	 */
	public void setVersionId(String theVersionId);
	
	/**
	 * Get metadata out of the cache.  The restrictions may contain <c>*</c>
	 * characters, thus needing support for wildcard operations against
	 * the cache's contents.
	 * <p>
	 * If no matching records are found matching the specified metadata operation
	 * and restrictions, the cache should return null.  In the case of a 
	 * "message-based" cache interface, null means "I did not handle that request".
	 * <p>
	 * If matching records are found, the cache should clone the records and
	 * return the clones.  
	 * <p>
	 * If the cache contains metadata records that match the metadata operation
	 * and metadata restrictions plus additional entries, those additional records
	 * should be returned as well.
	 * <p>
	 * If the caches are being used as a "message-based" cache (i.e. calling
	 * putMetadata() with an entry other than you received from the data
	 * provider directly), then the following logic is in force:
	 * <ol>
	 * <li>If the call to putMetadata() contains the EMPTY_CONTEXT context and
	 *     is returning the same records as requested, the cache object should
	 *     reduce the metadata restrictions so only the metapropers that
	 *     were not processed are returned.  The application has cached the data!
	 * <li>If you receive an EMPTY_CONTEXT context and cannot provide an answer,
	 *     always return null - the XQE answer cache will cache the empty
	 *     list for you.
	 * <li>Do not reduce the restrictions if the returned records are different
	 *     from the records requested.
	 * </ol>
	 * <p>
	 * Warning: This method is <b>not</b> thread-safe and must be wrapped to
	 * provide thread safety!
	 * 
	 * @param <T>					the type of objects being returned.
	 * @param operation				metadata operation to get, non-null
	 * @param restrictions			metadata restrictions, non-null
	 * @return List of MetadataRecord objects with restrictions applied, or null
	 */
	public <T extends MetadataRecord> List<T> getMetadata(MetadataOperation operation, IRestrictions restrictions);
	
	/**
	 * Put metadata into the cache.
     * <p>
     * If the cache contains metadata records that match the metadata operation
	 * and metadata restrictions plus additional entries, those additional records
	 * should be returned as well, regardless of what is contained in <code>records</code>.
	 * <p>
	 * Message-based implementations should also examine the metadata operation
	 * and metadata restrictions to see if they contain restrictions which
	 * fulfill all user-required restrictions.  These implementations should also
	 * populate the restrictions record with a list of <c>*</c> to denote that
	 * the benefit of this method call is that this operation will fulfill all
	 * requests.
	 * <p>
	 * If the request cannot be fulfilled due to metadata operation or restrictions
	 * differences, the method <b>must not do anything</b> as XQE will push the
	 * record into the answer cache itself, and logic is in place to deal with
	 * potential overlap problems when using the answer cache.  This fallback
	 * logic does not apply to the {@link NestedDataProvider} class, it must know
	 * which restrictions it could pushed onto the remote data provider.
	 * <p>
	 * If the caches are being used as a "message-based" cache (i.e. calling
	 * putMetadata() with an entry other than you received from the data provider
	 * directly), then the following logic is in force:
	 * 	<ol>
	 * 		<li>Receive a message to put metadata into the cache
	 * 		<li>Store the operation, store the restrictions (use invalid data)
	 * 		<li>If a call is made to getMetadata with metadata operation and
	 * 		    restrictions which are exactly what you received in the put()
	 * 		    method call, return the data (or a reduced list) to the caller.
	 * 		<li>If the metadata operation differs, do not attempt to cache anything!
	 * 		<li>If the restrictions differ, only cache if the information matches
	 * 		    and provide requested entities.  If not, do not do anything.
	 * 		<li>If you hold the metadata request which fills all of the following
	 * 		    operations, return an empty list and <b>do not</b> add any records
	 * 			to the cache as this metadata provider contains everything:
	 * 			<ul>
	 * 				<li>GetPropertyValues with MetaProperty=(*), Member=(*)
	 * 				<li>GetMembers with Hierarchy=(*)
	 * 				<li>GetHierarchies with Dimension=(*)
	 * 				<li>GetDimensions with no restrictions
	 * 			</ul>
	 * 	</ol>
	 * <p>
	 * Warning: This method is <b>not</b> thread-safe and must be wrapped to
	 * provide thread safety!
	 * <p>
	 * It is important that the metadata records <b>not be modified</b> in any way.
	 * 
	 * @param operation				metadata operation to put into cache, can be invalid for message-based caches
	 * @param restrictions			metadata restrictions, can be invalid for message-based caches
	 * @param records				list of records, cannot be null, can be empty
	 */
	public <T extends MetadataRecord> void putMetadata(MetadataOperation operation, IRestrictions restrictions, List<T> records);
	
	/**
	 * Change the state of the cache to indicate we accessed it.
	 */
	public void stampLastAccessTime();
	
	/**
	 * Explicitly mark the cache as dirty.
	 * <p>
	 * This cannot be a common use for this method as it has the potential for
	 * "bubbling up" when using the {@link HybridOLAPMetadataCache}.  It is only
	 * provided here in the case where an application logic change negates all
	 * current caches.
	 */
	public void markCacheAsDirty();
	
	/**
	 * Check if there are changes in the cache that need flushing.
	 * 
	 * @return	true if there are changes to be committed to specific XQE caches, false otherwise
	 */
	public boolean needsFlushing();
	
	/**
	 * Flush specific XQE cache changes.
	 * If the cache is not persistent, this is not expected to do anything.
	 */
	public void flush();
	
	/**
	 * Invalidate metadata in the cache.  If the supplied restrictions overlap an
	 * existing entry in the cache, that entry should be removed.
     * For example, if the cache contents are:
	 * <ul>
	 *     <li>restrictions for MPP1, MPP2, MPP3
	 *     <li>restrictions for MPP1, MPP3
	 * </ul>
	 * And an invalidate call is made for MPP1, then both entries should be removed.
	 * <p>
	 * If an additional invalidate was made for MPP4, nothing would change as no
	 * entries contains MPP4.
	 *
	 * <p>
	 * Warning: This method is <b>not</b> thread-safe and must be wrapped to
	 * provide thread safety!
	 * <p>
	 * Invalidate marks the cache dirty when something was invalidated.
	 * 
	 * @param operation				operation
	 * @param restrictions			restrictions
	 * @return	true if something was invalidated, false otherwise
	 */
	public boolean invalidate(MetadataOperation operation, IRestrictions restrictions);
	
	/**
	 * Clear everything from the cache.
	 */
	public void clear();
	
	/**
	 * Is the cache closed?
	 * <p>
	 * Thread-safe.
	 * 
	 * @return true if closed, false otherwise
	 */
	public boolean isClosed();
	
	/**
	 * Close this cache.
	 * Once a cache is closed, it cannot be reopened.
	 * <p>
	 * Thread-safe.
	 */
	public void close();
}
