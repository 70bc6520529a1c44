package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;

/**
 * Cache factory for the data cache.  This cache will retrieve/create a
 * ROLAPDataCache associated with a cube.
 */
public class ROLAPDataCacheFactory
    implements IROLAPCacheFactory<ROLAPDataCache>{
    // Total maximum number of data cache versions.
    private static final int MAX_DATA_CACHE_VERSIONS = 2;

    // Cube for which we are getting the data cache
    private ROLAPCube mCube;
    
    /**
     * Creates a data cache factory for a given cube.
     * 
     * @param cube
     *            the cube for which we are getting the data cache
     */
    public ROLAPDataCacheFactory(ROLAPCube cube) {
        // The factory keeps the cube it was built for; every cache it creates or permits belongs
        // to that cube.
        mCube = cube;
    }
    
    /** {@inheritDoc} */
    public ROLAPDataCache create(ROLAPCacheBase parent) {
        // The cube builds the cache, so the cube decides which kind of data cache it gets.
        return mCube.createDataCache(parent);
    }
    
    /** {@inheritDoc} */
    public boolean createAllowed() {
        // Creation is allowed while the cube holds fewer than two data cache versions.
        return newCacheAllowed(mCube);
    }
    
    /**
     * Checks whether a new data cache can be loaded into memory
     * 
     * @param cube
     * @return true whether a new data cache can be loaded into memory, false otherwise
     */
    public static boolean newCacheAllowed(ROLAPCube cube) {
        // Available only if there weren't to many versions created
        return cube.getTotalDataCacheNo() < MAX_DATA_CACHE_VERSIONS;
    }
}
