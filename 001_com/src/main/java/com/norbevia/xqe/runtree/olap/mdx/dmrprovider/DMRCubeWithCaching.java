/*
 * A DMR cube that takes its member storage and result-set cache from a CubeContext; creating a
 * cube directory and initialising dimensions do nothing. Closing clears the metadata cache once
 * and drops the context, after which getResultSetCache returns null. The cube restriction set is
 * built lazily on first request and then reused.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContext;

public class DMRCubeWithCaching extends DMRCube {

    private IRestrictions cubeRestrictions = null;

    public DMRCubeWithCaching(ICatalog theCatalog,
            ICube theModelCube, CubeContext cContext)
            throws ProviderException {
        
        // The catalog name fills two of the parent constructor's name arguments.
        super(theModelCube.getName(), theCatalog.getName(), 
                theCatalog.getName(), theModelCube.getConnection(), 
                theModelCube, cContext);
    }


    @Override
    public long getCacheUpdateInterval() {
        return -1;
    }
    
    @Override
    public void close() throws CacheException{
        // The compare-and-set lets only the first close call clear the cache and drop the context;
        // later calls do nothing.
        if (isClosed.compareAndSet(false, true)) {
            ICacheEngine cacheEngine = getMetadataStorage();
            if (cacheEngine != null){
                cacheEngine.clear();
            }
            if (cubeContext != null) {
                cubeContext = null;
            }
        }
    }
        
    /**
     * Reads through cubeContext, so this method, and memberStorageEnabled which calls it, need the
     * cube to still be open.
     */
    public MemberStorage getMemberStorage() {
        return cubeContext.getMemberStorage();
    }


    @Override
    public void createCubeDirectory() throws ProviderException {
        //do nothing
        
    }

    @Override
    protected void initialiseDimensions() {
        // nothing to initialise here
    }


    @Override
    public boolean memberStorageEnabled() {
        return getMemberStorage() != null;
    }
    
    @Override
    public ICubeResultSetCache getResultSetCache() {
        if (cubeContext == null){
            return null;
        }
        return cubeContext.getResultSetCache();
    }


    /**
     * Fills the restriction in a local before assigning it, and re-checks null under the lock so
     * concurrent first callers do not each create one.
     */
    private synchronized void initCubeRestrictions() {
        if (cubeRestrictions == null) {
            IRestrictions restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CUBE_OBJECT, this);
            cubeRestrictions = restrictions;
        }        
    }

    @Override
    protected IRestrictions getCubeRestrictions() {
        if (cubeRestrictions == null) {
            initCubeRestrictions();
        }
        return cubeRestrictions;
    }

}
