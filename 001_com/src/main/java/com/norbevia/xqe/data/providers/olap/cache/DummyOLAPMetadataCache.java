package com.norbevia.xqe.data.providers.olap.cache;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.util.List;

/**
 * Dummy (no-op) OLAP metadata cache.  Used as a placeholder in the cache chain
 * for pass-through operations.
 * <p>
 * This "cache" never remembers anything!
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCache
 * @see com.norbevia.xqe.data.providers.olap.cache.DummyOLAPMetadataCacheFactory
 */
public class DummyOLAPMetadataCache extends AbstractOLAPMetadataCache
{
	/**
	 * Construct an object, this constructor makes the base class happy.
	 * 
	 * @param theFactory	the factory that built this object
	 * @param theParameters	cache parameters
	 */
	public DummyOLAPMetadataCache(IOLAPMetadataCacheFactory theFactory, CacheParameters theParameters)
	{
		// All lifecycle bookkeeping comes from the base class. Only the Impl hooks below are
		// no-ops.
		super(theFactory, theParameters);
	}

	@Override
	protected void clearImpl()
	{
		// Do nothing.
	}

	@Override
	protected void closeImpl()
	{
		// Do nothing.
	}

	@Override
	protected void flushImpl()
	{
		// Do nothing.
	}

	@Override
	protected <T extends MetadataRecord> List<T> getMetadataImpl(
			MetadataOperation operation, IRestrictions restrictions)
	{
		// Nothing is ever stored, nothing can be found.
		return null;
	}
	
	@Override
	protected boolean invalidateImpl(MetadataOperation operation, IRestrictions restrictions)
	{
		// Always false, because nothing is stored. The base class therefore never marks this cache
		// dirty on invalidate.
		return false;
	}

	@Override
	protected <T extends MetadataRecord> void putMetadataImpl(
			MetadataOperation operation, IRestrictions restrictions,
			List<T> records)
	{
		// Nothing is stored.
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

}
