/*
 * Runs cache actions for one dispatcher name through JmxUtils. For flush and dump, the name All
 * selects the dispatcher-wide calls and any other name selects the per-dispatcher calls. The fetch
 * methods list cached data sources, catalogs, cubes and the available operations.
 */
package com.norbevia.xqe.adminconsole.server;

public class XqeSALBean extends AbstractXqeUIBean
{
    private String mDispatcherName = null;

    XqeSALBean(String name, String dispatcherName)
    {
        super(name);
        mDispatcherName = dispatcherName;
    }

    public boolean flush(String dataSource, String catalog, String cube)
    {
        // The null check sends a bean without a dispatcher name to the per-dispatcher call.
        if (mDispatcherName != null && mDispatcherName.equals("All"))
        {
            return JmxUtils.submitFlushDispSALCaches(dataSource, catalog, cube);
        }
        return JmxUtils.submitFlushQESALCaches(mDispatcherName, dataSource, catalog, cube);
    }

    public boolean dump(String dataSource, String catalog, String cube)
    {
        if (mDispatcherName != null && mDispatcherName.equals("All"))
        {
            return JmxUtils.submitDumpDispSALCaches(dataSource, catalog, cube);
        }
        return JmxUtils.submitDumpQESALCaches(mDispatcherName, dataSource, catalog, cube);
    }

    public String[] getCachedDataSources()
    {
        return JmxUtils.fetchCachedDataSources(mDispatcherName);
    }

    public String[] getCachedCatalogs(String datasourceName)
    {
        // Each level narrows the previous one: catalogs need a data source, and cubes need both a
        // data source and a catalog.
        return JmxUtils.fetchCachedCatalogs(mDispatcherName, datasourceName);
    }

    public String[] getCachedCubes(String datasourceName, String catalogName)
    {
        return JmxUtils.fetchCachedCubes(mDispatcherName, datasourceName, catalogName);
    }

    public String[] getCacheOperations()
    {
        return JmxUtils.fetchCacheOperations(mDispatcherName);
    }
}
