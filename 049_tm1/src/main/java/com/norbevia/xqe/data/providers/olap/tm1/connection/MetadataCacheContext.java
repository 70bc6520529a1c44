/*
 * Answers whether cubes are loaded by passing each question straight to the TM1CubeCache given at
 * construction, so every answer reflects the cache as it is at the moment of the call.
 */
package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1CubeCache;

// -------------------------------------------------------------------------
public class MetadataCacheContext
// -------------------------------------------------------------------------
{
    // -------------------------------------------------------------------------
    // Member Variables
    // -------------------------------------------------------------------------

    private final TM1CubeCache mCubeCache;

    // -------------------------------------------------------------------------
    // Public Constructors
    // -------------------------------------------------------------------------

    /**
     * Constructs a new MetadataCacheContext object backed by the given cube
     * cache.
     */

    public MetadataCacheContext(TM1CubeCache cubeCache)
    {
    	// The cache is stored without a null check, so a null cache fails only later, with a
    	// NullPointerException on the first isCubeLoaded call.
    	mCubeCache = cubeCache;
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    public boolean isCubeLoaded(String cubeName)
    {
    	return mCubeCache.containsCube(cubeName);
    }
    
    // -------------------------------------------------------------------------
    
    public boolean isCubeLoaded()
    {
    	// The no-argument form asks the cache through its own no-argument containsCube overload
    	// rather than naming a cube.
    	return mCubeCache.containsCube();
    }
    

    // -------------------------------------------------------------------------

}
