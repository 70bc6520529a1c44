/*
 * Cube cache for virtual cubes that adds three things to the shared base cache. It provides a
 * temporary null-tuple store on disk and skips security in exec-load sessions. Once the base
 * initialization succeeds, it also keeps the cube's metadata in a static in-memory cache.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.BTreeTupleStorage;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;

import java.io.File;

/**
 * cube cache for virtual cubes
 */
public class VirtualCubeCache extends AbstractCubeCache
{
    
    public VirtualCubeCache(CSVirtualCube vc, int version)
    {
        super(vc, version);
    }
    
    
    protected TupleStorage createTemporaryNullTupleStorage() throws ProviderException 
    {
        String dataFile= getCubeCachePathByType(AbstractCubeCache.CacheTypeEnum.DATA_CACHE) + "nullsTemp.dat";
        String indexFile= getCubeCachePathByType(AbstractCubeCache.CacheTypeEnum.DATA_CACHE) + "nullsTemp.idx";
        
        // An existing nullsTemp.dat sets create to false, so the storage opens over the file
        // already there instead of being asked to create one.
        boolean create = true;
        if(new File(dataFile).exists())
            create = false;
                
        BTreeTupleStorage result = new BTreeTupleStorage(cube,dataFile,indexFile,create,true);
        return  result;
    }


   
    /*
     * security applies only outside of exec-load sessions
     */    
    protected SecurityManagerInterface getSecurityManager(Provider provider) 
    {
        // With no current session, or in an exec-load session, null is returned instead of the
        // base security manager.
        Session session = getCommon().getLocal();
        if (session != null && !session.isExecLoad()) {
            return getSecurityManager();
        }
        return null;
    }   


    protected Exception initializeCache()
    {
        // A base failure is handed back unchanged and the cache stays uninitialized; a null return
        // means success.
        Exception ex = super.initializeCache();

        if (ex != null)
            return ex;

        // keep the cube's metadata in a static cache
        ICacheEngine memcache = CacheEngineFactory.createStaticCache();
        cube.setMetadataStorage(memcache);

        // Marked initialized only after the metadata storage is attached.
        setInitialized(true);
        return null;
    }

    
   

}
