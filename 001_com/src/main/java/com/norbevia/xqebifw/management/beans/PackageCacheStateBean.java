/*
 * Groups the member, data and result-set cache snapshots for one package store ID into one fixed
 * value, nesting the three metric beans so they travel together as one composite.
 */
package com.norbevia.xqebifw.management.beans;

import java.beans.ConstructorProperties;

/**
 * Standard bean for transmission on connections.
 */
public class PackageCacheStateBean
{
    private String packageStoreID;
    private MemberCacheMetricsBean memberMetrics;
    private DataCacheMetricsBean dataMetrics;
    private ResultSetCacheMetricsBean resultMetrics;

    /**
     * The names follow the getters, such as memberCacheMetrics from getMemberCacheMetrics, and not
     * field names like memberMetrics, because rebuilding matches item names derived from the
     * getters.
     */
    @ConstructorProperties({ "packageStoreID", "memberCacheMetrics", "dataCacheMetrics", "resultSetCacheMetrics" })
    public PackageCacheStateBean(String pkgstoreID,
                                 MemberCacheMetricsBean memberCacheMetrics,
                                 DataCacheMetricsBean dataCacheMetrics,
                                 ResultSetCacheMetricsBean resultSetCacheMetrics)
    {
        // The nested beans are stored as given; null arguments are accepted without checks.
        this.packageStoreID = pkgstoreID;
        this.memberMetrics = memberCacheMetrics;
        this.dataMetrics = dataCacheMetrics;
        this.resultMetrics = resultSetCacheMetrics;
    }

    public String getPackageStoreID()
    {
        return packageStoreID;
    }

    public MemberCacheMetricsBean getMemberCacheMetrics()
    {
        return memberMetrics;
    }

    public DataCacheMetricsBean getDataCacheMetrics()
    {
        return dataMetrics;
    }

    public ResultSetCacheMetricsBean getResultSetCacheMetrics()
    {
        return resultMetrics;
    }
}
