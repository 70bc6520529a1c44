package com.norbevia.xqe.data.providers.olap.cache;

import java.util.Map;

/**
 * Extended version of the {@link IOLAPMetadataCacheFactory} interface which
 * handles name processing.
 * 
 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory
 */
public abstract class AbstractOLAPMetadataCacheFactory implements IOLAPMetadataCacheFactory
{
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory#getName()
	 */
	@Override
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Set the factory's unique name.
	 * 
	 * @param theName	unique name
	 */
	protected final void setName(String theName)
	{
		// Not final-guarded: setArguments can rename the factory after caches have been created.
		name = theName;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory#setArguments(java.util.Map)
	 */
	@Override
	public void setArguments(Map<String, Object> arguments)
	{
		// Get the factory name.
		setName((String) arguments.get("FACTORY_NAME"));
	}

	// -------------------------------------------------------------------------
	// Start of private data.
	// -------------------------------------------------------------------------

	private String name = null;
}
