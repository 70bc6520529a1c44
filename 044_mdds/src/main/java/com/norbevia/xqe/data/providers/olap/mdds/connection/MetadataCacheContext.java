package com.norbevia.xqe.data.providers.olap.mdds.connection;

/**
 * This class holds one single flag to indicate whether a connection has loaded a cube.
 */
public class MetadataCacheContext
{
	// without loading a cube, it's more expensive to obtain cube's metadata. We may want to put a cube loaded connection first
	private volatile boolean isCubeLoaded;
	
	/**
	 * The flag is volatile, so a change made by the loading thread is seen by pool selectors on
	 * other threads.
	 */
	public MetadataCacheContext(boolean cubeLoaded)
	{
		isCubeLoaded = cubeLoaded;
	}
	
	public void setCubeLoaded(boolean value)
	{
		isCubeLoaded = value;
	}
	
	public boolean isCubeLoaded()
	{
		return isCubeLoaded;
	}
}
