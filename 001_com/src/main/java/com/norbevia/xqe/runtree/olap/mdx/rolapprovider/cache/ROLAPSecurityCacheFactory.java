package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;

/**
 * Cache factory for security cache
 */
public class ROLAPSecurityCacheFactory 
    implements IROLAPCacheFactory<ROLAPSecurityCache> {
    // Total maximum number of security cache versions.
    private static final int MAX_SECURITY_CACHE_VERSIONS = 2;
    
    // Cube for which we are getting the security cache
    private ROLAPCube mCube;
    
    /**
     * Creates a security cache factory for a given cube.
     * 
     * @param cube
     *            the cube for which we are getting the security cache
     */
    public ROLAPSecurityCacheFactory(ROLAPCube cube) {
        // The factory keeps the cube it was built for; every cache it creates or permits belongs
        // to that cube.
        mCube = cube;
    }

    /** {@inheritDoc} */
    public ROLAPSecurityCache create(ROLAPCacheBase parent) {
        // The parent is ignored; a security cache depends only on the cube.
        return new ROLAPSecurityCache(mCube);
    }
    
    /** {@inheritDoc} */
    public boolean createAllowed() {
        // Creation is allowed while the cube holds fewer than two security cache versions.
        return newCacheAllowed(mCube);
    }
    
    /**
     * Checks whether a new security cache can be loaded into memory
     * 
     * @param cube
     * @return true whether a new security cache can be loaded into memory, false otherwise
     */
    public static boolean newCacheAllowed(ROLAPCube cube) {
        // Available only if there weren't to many versions created
        return cube.getTotalSecurityCacheNo() < MAX_SECURITY_CACHE_VERSIONS;
    }
    
}
