package com.norbevia.xqe.data.providers.olap.cache.xindice;

import com.norbevia.xqe.cache.transformer.StringToMetadataRecordListTransformer;
import com.norbevia.xqe.cache.xindice.XindiceBackedMap;
import com.norbevia.xqe.cache.xindice.XindiceCacheManager;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.AbstractOLAPMetadataCache;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * OLAP metadata cache held in a Xindice-backed map: each metadata request (operation and
 * restrictions) is one entry, holding the records the provider answered. The map is named after
 * the cache parameters and reused, so a later process finds the metadata already cached.
 * Records are read back from the file on each get, so callers always receive copies.
 */
public final class XindiceOLAPMetadataCache extends AbstractOLAPMetadataCache
{
	/**
	 * Names of maps made by this class start with this prefix.
	 */
	private static final String MAP_PREFIX = "olapmd_";

	private final XindiceBackedMap<String, List<? extends MetadataRecord>> map;

	XindiceOLAPMetadataCache(XindiceOLAPMetadataCacheFactory theFactory, CacheParameters theParameters)
	{
		super(theFactory, theParameters);
		// The name comes only from the factory name and the parameters' text, so the same pair
		// reopens the same stored map in a later process. A null factory name is hashed as "null".
		String mapName = MAP_PREFIX + Integer.toHexString(String.valueOf(theFactory.getName()).hashCode())
			+ "_" + Integer.toHexString(theParameters.toString().hashCode());
		this.map = XindiceCacheManager.getInstance().getMap(mapName,
			new StringToMetadataRecordListTransformer(), true, -1, false, false, false);
	}

	/**
	 * The entry key: the operation, then each restriction present, in the order of
	 * RestrictionType.
	 */
	private static String key(MetadataOperation operation, IRestrictions restrictions)
	{
		// Example key shape: the operation, then "|TYPE=value" for each restriction present.
		// Iterating RestrictionType keeps the order fixed, so equal requests give equal keys.
		StringBuilder key = new StringBuilder(String.valueOf(operation));
		if (restrictions != null) {
			for (RestrictionType type : RestrictionType.values()) {
				if (restrictions.contains(type)) {
					Object value = restrictions.getValueOf(type);
					// Array values are written by content with deepToString; the array's own
					// toString would differ for equal contents.
					key.append('|').append(type.name()).append('=')
						.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
				}
			}
		}
		return key.toString();
	}

	@Override
	protected void clearImpl()
	{
		this.map.clear();
	}

	@Override
	protected void closeImpl()
	{
		// Flushes without clearing, so entries stay on disk for a later process.
		this.map.flush();
	}

	@Override
	protected void flushImpl()
	{
		this.map.flush();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T extends MetadataRecord> List<T> getMetadataImpl(MetadataOperation operation, IRestrictions restrictions)
	{
		return (List<T>) this.map.get(key(operation, restrictions));
	}

	@Override
	protected <T extends MetadataRecord> void putMetadataImpl(MetadataOperation operation, IRestrictions restrictions, List<T> records)
	{
		// A null list is stored as an empty list, so the request still counts as cached. Otherwise
		// a copy of the list taken at put time is stored.
		List<? extends MetadataRecord> value = records == null ? Collections.<MetadataRecord>emptyList() : new ArrayList<T>(records);
		this.map.put(key(operation, restrictions), value);
	}

	@Override
	protected boolean invalidateImpl(MetadataOperation operation, IRestrictions restrictions)
	{
		// True only when an entry for this key was present.
		return this.map.remove(key(operation, restrictions)) != null;
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}
}
