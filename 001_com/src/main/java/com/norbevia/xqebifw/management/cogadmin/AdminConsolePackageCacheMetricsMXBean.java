/*
 * MXBean interface for reading package cache state and clearing caches by identifier.
 */
package com.norbevia.xqebifw.management.cogadmin;

import com.norbevia.xqebifw.management.beans.PackageCachesStateBean;

public interface AdminConsolePackageCacheMetricsMXBean {

    void clearCache(String[] packageCacheIds);

    PackageCachesStateBean getPackageCacheState();
}
