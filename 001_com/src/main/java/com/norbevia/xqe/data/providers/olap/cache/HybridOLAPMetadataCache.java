package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache that acts like an aggregate cache.  All operations are applied to
 * all contained caches.  The first cache to yield an answer provides the
 * final result.  Analogy: puts use broadcast technology, gets use multicast
 * technology.
 * <p>
 * The {@link #getMetadata(MetadataOperation operation, IRestrictions restrictions)} method
 * evaluates each contained cache for data, the first cache to provide an answer
 * is returned.
 * <p>
 * The {@link #setVersionId(String) } method pushes the version information to all components.
 * <p>
 * All other methods act on all of the components, regardless if the
 * individual caches have the requested data.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCache
 */
public final class HybridOLAPMetadataCache extends AbstractOLAPMetadataCache
{
	// -------------------------------------------------------------------------
	// Start of public APIs.
	// -------------------------------------------------------------------------

	/**
	 * Construct an object.
	 * The constructor is package-only, call the factory's getCache() method instead.
	 * 
	 * @param theFactory	the factory that built this object
	 * @param theParameters	the parameters used to create this object
	 */
	HybridOLAPMetadataCache(HybridOLAPMetadataCacheFactory theFactory, CacheParameters theParameters)
	{
		super(theFactory, theParameters);
	}

	/**
	 * Set the caches this hybrid aggregates.
	 * 
	 * @param theComponents		array of caches to aggregate, cannot be null or empty
	 */
	public void setComponents(IOLAPMetadataCache[] theComponents)
	{
		// The contents are replaced, not merged. A null array throws NullPointerException after
		// the old components have already been cleared. This method is not synchronized, unlike
		// the methods that iterate the list.
		components.clear();
		for (IOLAPMetadataCache cache : theComponents)
			components.add(cache);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache#isPersistent()
	 */
	@Override
	public synchronized boolean isPersistent()
	{
		//check nested components...if any is persistent we are persistent 
		for (IOLAPMetadataCache cache : components)
			if (cache.isPersistent())
				return true;
		return false;
	}
	
	// -------------------------------------------------------------------------
	// Start of implementation of AbstractOLAPMetadataCache APIs.
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCache#setVersionId(java.lang.String)
	 */
	@Override
	public synchronized void setVersionId(String theVersionId)
	{
		// The version goes to this hybrid first and then to every component, so they all hold the
		// same version id.
		super.setVersionId(theVersionId);
		for (IOLAPMetadataCache cache : components)
			cache.setVersionId(theVersionId);
	}

	@Override
	protected void flushImpl()
	{
		for (IOLAPMetadataCache cache : components)
			cache.flush();
	}

	@Override
	protected <T extends MetadataRecord> List<T> getMetadataImpl(
			MetadataOperation operation, IRestrictions restrictions)
	{
		// Loop through each component.  The first cache to yield a result wins.
		List<T> records = null;
		for (IOLAPMetadataCache cache : components)
		{
			// Components are asked in list order and the loop stops at the first non-null answer.
			// An empty list counts as a hit, so later components are never asked.
			records = cache.getMetadata(operation, restrictions);
			if (null != records)
				break;
		}
		return records;
	}

	@Override
	protected boolean invalidateImpl(MetadataOperation operation,
			IRestrictions restrictions)
	{
		// Loop through each component; every component is invalidated.
		boolean mutated = false;
		for (IOLAPMetadataCache cache : components)
			mutated = cache.invalidate(operation, restrictions) || mutated;
		
		return mutated;
	}

	@Override
	protected void clearImpl()
	{
		// Loop through each component.
		for (IOLAPMetadataCache cache : components)
			cache.clear();
	}

	@Override
	protected <T extends MetadataRecord> void putMetadataImpl(
			MetadataOperation operation, IRestrictions restrictions,
			List<T> records)
	{
		// Loop through each component.
		for (IOLAPMetadataCache cache : components)
			cache.putMetadata(operation, restrictions, records);
	}

	@Override
	protected void closeImpl()
	{
		// Loop through each component.
		for (IOLAPMetadataCache cache : components)
			cache.close();
	}

	// -------------------------------------------------------------------------
	// Start of the instance variables.
	// -------------------------------------------------------------------------
	
	private final List<IOLAPMetadataCache> components = new ArrayList<IOLAPMetadataCache>();
}
