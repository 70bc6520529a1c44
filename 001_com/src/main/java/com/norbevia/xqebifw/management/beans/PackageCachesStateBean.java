/*
 * Wraps an array of per-package cache states as one value for transmission; the array is stored
 * and returned as given, without a copy.
 */
package com.norbevia.xqebifw.management.beans;

import java.beans.ConstructorProperties;

/**
 * Standard bean for transmission on connections.
 */
public class PackageCachesStateBean
{
    private PackageCacheStateBean[] cacheState;

    @ConstructorProperties({ "cacheState" })
    public PackageCachesStateBean(PackageCacheStateBean[] state)
    {
        this.cacheState = state;
    }

    public PackageCacheStateBean[] getCacheState()
    {
        return cacheState;
    }
}
