package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class represents a read cache size connection parameter.
 * 
 */
public final class ReadCacheSizeParameter extends
		AbstractConnectionParameter<String>
{
	public ReadCacheSizeParameter(String readCacheSize)
	{
		// The cache size is kept as a String, so two sizes match only as equal text, not as equal
		// numbers.
		super("READ_CACHE_SIZE", readCacheSize, true, true);
	}
}
