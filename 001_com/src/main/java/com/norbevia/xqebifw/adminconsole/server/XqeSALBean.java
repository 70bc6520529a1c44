/*
 * Routes cache flush, dump and listing requests for one dispatcher to JmxUtils. The dispatcher
 * name given at construction selects the target for every call. The special name All sends flush
 * and dump requests to the JmxUtils variants that take no dispatcher name, while any other name,
 * null included, is passed through to the per-dispatcher variants. The three getCached methods
 * narrow from data sources to catalogs to cubes, each taking the names chosen at the level above.
 */
package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.xqe.adminconsole.server.JmxUtils;

public class XqeSALBean 
extends AbstractXqeUIBean
{

	private String mDispatcherName = null;

	XqeSALBean(String name, String dispatcherName)
	{
		super(name);
		mDispatcherName = dispatcherName;
	}

	public boolean flush(String dataSource, String catalog, String cube)
	{
		if((mDispatcherName != null)&&mDispatcherName.equals("All"))
		{
			return JmxUtils.submitFlushDispSALCaches(dataSource,catalog,cube);
		}
		else
		{
			return JmxUtils.submitFlushQESALCaches(mDispatcherName,dataSource,catalog,cube);
		}	
	}

	public boolean dump(String dataSource, String catalog, String cube)
	{
		if((mDispatcherName != null)&&mDispatcherName.equals("All"))
		{
			return JmxUtils.submitDumpDispSALCaches(dataSource,catalog,cube);
		}
		else
		{
			return JmxUtils.submitDumpQESALCaches(mDispatcherName,dataSource,catalog,cube);
		}
	}
	
	public String[] getCachedDataSources()
	{
		return JmxUtils.fetchCachedDataSources(mDispatcherName);
	}
	
	public String[] getCachedCatalogs(String datasourceName)
	{
		return JmxUtils.fetchCachedCatalogs(mDispatcherName, datasourceName);		
	}

	public String[] getCachedCubes(String datasourceName, String catalogName)
	{
		return JmxUtils.fetchCachedCubes(mDispatcherName,datasourceName,catalogName);
	}

	public String[] getCacheOperations()
	{
		return JmxUtils.fetchCacheOperations(mDispatcherName);		
	}
	
	/**
	 * DMR flush and dump follow the same All rule but address a data source and a package rather
	 * than a catalog and a cube.
	 */
	public boolean flushDMRCache(String dataSource, String packageName){
		if((mDispatcherName != null)&&mDispatcherName.equals("All"))
		{
			return JmxUtils.submitDMRFlushDispSALCaches(dataSource, packageName);
		}
		else{
			return JmxUtils.submitDMRFlushQESALCaches(mDispatcherName, dataSource, packageName);
		}
	}
	
	public boolean dumpDMRCache(String dataSource, String packageName){
		if((mDispatcherName != null)&&mDispatcherName.equals("All"))
		{
			return JmxUtils.submitDMRDumpDispSALCaches(dataSource, packageName);
		}
		else{
			return JmxUtils.submitDMRDumpQESALCaches(mDispatcherName, dataSource, packageName);
		}
	}
}
