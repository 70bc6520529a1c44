/*
 * Memoizes member depths: the first request for a provider member unique name asks the loader for
 * its ancestor count and caches it, and later requests with that name return the cached value. The
 * key leaves out the hierarchy, so equal names in different hierarchies share one entry.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;

import com.ibm.norbevia.tm1.TM1Exception;

import java.util.HashMap;
import java.util.Map;

public class MemberDepthHelper
{
    private final Map<String, Integer> mDepthCache =
            new HashMap<String, Integer>();
    
    private final TM1MetadataLoader mLoader;
    
    public MemberDepthHelper(TM1MetadataLoader loader)
    {
        mLoader = loader;
    }
    
    public int getMemberDepth(TM1Hierarchy hierarchy, String providerMUN)
            throws TM1Exception
    {
        Integer depth = mDepthCache.get(providerMUN);

        if (null != depth)
            return depth;
        
        depth = mLoader.loadAncestorCount(hierarchy, providerMUN);
        
        mDepthCache.put(providerMUN, depth);
        
        return depth;
    }
}
