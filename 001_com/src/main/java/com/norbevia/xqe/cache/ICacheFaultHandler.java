package com.norbevia.xqe.cache;

/**
 * Supplies objects for keys the engine has not stored.
 */
public interface ICacheFaultHandler
{
    // this is assumed to be thread safe
    public ICacheableObject lookupObject(ICacheKey key);
}
