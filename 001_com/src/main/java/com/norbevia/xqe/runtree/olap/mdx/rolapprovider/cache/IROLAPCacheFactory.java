package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

/**
 * @param <T> ROLAPCacheBase type
 */
public interface IROLAPCacheFactory<T extends ROLAPCacheBase>
{

    /**
     * Whether a cache may be created by this factory.
     * 
     * @return true if creation is allowed
     */
    boolean createAllowed();

    /**
     * create method
     * 
     * @param parent the parent cache
     * @return the created cache
     */
    T create(ROLAPCacheBase parent);

}
