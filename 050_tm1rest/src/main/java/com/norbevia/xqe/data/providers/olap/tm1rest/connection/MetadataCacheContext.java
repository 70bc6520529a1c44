/*
 * Bundles a cube cache with the project locales so that a caller can ask whether a named cube, or
 * any cube, has been loaded.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTCubeCache;

import java.util.List;

public class MetadataCacheContext {
    private final TM1RESTCubeCache mCubeCache;
    private final List<String> mProjectLocales;
    private final String mRunLocaleTag;
    
    public MetadataCacheContext(TM1RESTCubeCache cubeCache, List<String> projectLocales, String runLocaleTag) {
        this.mCubeCache = cubeCache;
        this.mProjectLocales = projectLocales;
        this.mRunLocaleTag = runLocaleTag;
    }
    
    public boolean isCubeLoaded(String cubeName) {
        // The key is built from both the cube name and this context's project locale list, so the
        // answer depends on the locales the context was built with.
        String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, mProjectLocales);
        return mCubeCache.containsCube(cubeKey);
    }
    
    public boolean isCubeLoaded() {
        return mCubeCache.containsCube();
    }
}
