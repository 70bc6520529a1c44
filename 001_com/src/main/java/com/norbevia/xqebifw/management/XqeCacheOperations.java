/*
 * Exposes static cache flush and dump operations that log the request at INFO and then delegate to
 * MemberStorage or DMRMemberStorage. The whole-cache flush and dump catch any exception, log it
 * and return false or null. The scoped member-storage calls and the whole-DMR flush let exceptions
 * propagate to the caller. A data source name of "*" also clears the relational query-engine
 * caches before the member storage is flushed, unless configuration turns that off.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.QueryReuseManager;

/**
 * Management interface for Cache operations.
 *
 */
public final class XqeCacheOperations
{
    /**
     * Shared by every operation here; each INFO message is built only after isOn confirms INFO is
     * enabled, so string concatenation is skipped otherwise.
     */
    private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
    /**
     * All members are static, so the class is never instantiated.
     */
    private XqeCacheOperations() {}

    public static boolean flush()
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed flush cache operation");
        boolean status = false;
        // Status stays false if flushAllStorages throws; the exception is logged rather than
        // rethrown.
        try {
            status = MemberStorage.flushAllStorages();
        }
        catch (Exception e) {
            mLogger.log(e);
        }
        return status;
    }

    public static boolean flush(String dataSourceName, String catalogName, String cubeName)
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed flush cache operation with parameters, dataSourceName=" + dataSourceName + ", catalogName=" + catalogName + ", cubename=" + cubeName);

        // Only the exact string "*" triggers the relational clear, and the member-storage flush
        // still runs afterwards with the same arguments. The returned value reflects only
        // flushStorage, not the relational clear.
        if ("*".equals(dataSourceName))
            flushRelationalRelatedCaches();
            
        return MemberStorage.flushStorage(dataSourceName, catalogName, cubeName);
    }
    
    private static void flushRelationalRelatedCaches()
    {
    	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // A missing property defaults to true, so relational caches are cleared unless the flag is
        // explicitly false.
        if(!config.getBooleanProperty("general.clearCacheForRelational[@enabled]", true))
        	return;

        QueryEngine xqeQueryEngine = QueryEngine.getInstance();
        // Each singleton is null-checked separately, so an unavailable query engine still lets the
        // query-reuse cache be cleared.
        if(xqeQueryEngine!=null){
        	xqeQueryEngine.getCacheManager().clearMAResultCache();
        	xqeQueryEngine.getCacheManager().clearPlanTrees();
        	// The timestamp is recorded only after both the result cache and the plan trees have
        	// been cleared.
        	xqeQueryEngine.setLastClearCacheTime(System.currentTimeMillis());
        }

        QueryReuseManager qrm = QueryReuseManager.getInstance();
        if(qrm!=null)
        	qrm.clearQREntriesAndResultSetCache();        
    }

    public static String dump()
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed dump cache operation");
        String dumpFilePath = null;
        try
        {
            // Returns the dump file path, or null when dumpAllStorages throws and the exception is
            // logged.
            dumpFilePath = MemberStorage.dumpAllStorages();
        }
        catch(Exception e)
        {
            mLogger.log(e);
        }
        return dumpFilePath;
    }

    public static String dump(String dataSourceName, String catalogName, String cubeName)
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed dump cache operation with parameters, dataSourceName=" + dataSourceName + ", catalogName=" + catalogName + ", cubename=" + cubeName);
        return MemberStorage.dumpStorageState(dataSourceName, catalogName, cubeName);
    }
    
    // DMR Caching related operations
    public static boolean flushDMRCache(String dataSourceName, String packageName)
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed flushDMRCache cache operation with parameters, dataSourceName=" + dataSourceName + ", packageName=" + packageName);
        // A non-empty data source name wins over the package name. For example, ("ds1", "pkgA")
        // flushes only ds1. When both are null or empty, the method returns false and touches no
        // storage.
        if(dataSourceName != null && !dataSourceName.equals(""))
            return DMRMemberStorage.flushStorageForDS(dataSourceName);
        else if(packageName != null && !packageName.equals(""))
            return DMRMemberStorage.flushStorageForPackage(packageName);
        else
            return false;
    }

    public static String dumpDMRCache(String dataSourceName, String packageName)
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed dumpDMRCache cache operation with parameters, dataSourceName=" + dataSourceName + ", packageName=" + packageName);
        // Same precedence as flushDMRCache: data source first, then package, otherwise null with
        // no dump taken.
        if(dataSourceName != null && !dataSourceName.equals(""))
            return DMRMemberStorage.dumpStorageStateForDS(dataSourceName);
        else if(packageName != null && !packageName.equals(""))
            return DMRMemberStorage.dumpStorageStateForPackage(packageName);
        else
            return null;
    }

    public static boolean flushDMRCache()
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed flushDMRCache cache operation");
        // There is no try/catch here, so an exception from flushAllStorages reaches the caller
        // instead of becoming false.
        return DMRMemberStorage.flushAllStorages();
    }

    public static String dumpDMRCache()
    {
        if (mLogger.isOn(LogLevel.INFO))
            mLogger.log(LogLevel.INFO, "Executed dumpDMRCache cache operation");
        String dumpFilePath = null;
        try
        {
            // Null is returned if the DMR dump throws; the exception is only logged.
            dumpFilePath = DMRMemberStorage.dumpAllStorages();
        }
        catch(Exception e)
        {
            mLogger.log(e);
        }
        return dumpFilePath;
    }
}
