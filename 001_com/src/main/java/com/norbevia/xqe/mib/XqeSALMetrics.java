package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Collection;

/**
 * XQE SAL metrics
 * 
 */
public class XqeSALMetrics {
    /**
     * Flush Operation String.
     */
    public static final String FLUSH = "Clear cache";
    
    /**
     * Dump Operation String.
     */
    public static final String DUMP = "Write cache state"; 
    
    /**
     * MBean Logger.
     */
    XQELogger errorLogger= 
        XQELog.getLogger( ServiceEnumeration.XQE,  "XQE", "Exception",  LogLevel.ERROR );

    /**
     * flush.
     * 
     * @return boolean
     */
    public boolean flush()
    {
        // false is returned both when the flush reports failure and when it throws; the exception
        // is only logged.
        boolean status = false;
        
        try{
            status = MemberStorage.flushAllStorages();
        } catch (Exception e) {
            errorLogger.log( e );
        }
        
        return status;
        
    }
    /**
     * Flush a single Storage entry.
     * 
     * @param dataSourcename Data source name
     * @param catalog Catalog name
     * @param cube Cube name
     * @return boolean
     */
    public boolean flush(String dataSourcename, String catalog, String cube)
    {
        // Unlike flush(), exceptions here are not caught and reach the caller.
        return MemberStorage.flushStorage(dataSourcename, catalog, cube);
    }
    /**
     * Dump
     * 
     * @return String
     */    
    public String dump()
    {
        // null is returned when the dump throws; the exception is logged.
        String dumpFilePath = null;
        try{
            dumpFilePath = MemberStorage.dumpAllStorages();
        } catch (Exception e) {
            errorLogger.log( e );
        }
        return dumpFilePath;
        
    }
    
    /**
     * Dumps a single Storage entry.
     * 
     * @param dataSourceName Data source name
     * @param catalog Catalog name
     * @param cube Cube name
     * @return String
     */    
    public String dump(String dataSourceName, String catalog, String cube)
    {
        // Exceptions are not caught here and reach the caller.
        return MemberStorage.dumpStorageState(dataSourceName, catalog, cube);
    }
    
    
    /**
     *  Returns a list of data source names.
     * @return String[]
     */
    public String[] getCachedDatasources()
    {

        Collection<String> dataSources= MemberStorage.getDataSources();
        // A zero-length seed array lets toArray allocate an array of the correct size, which is
        // empty when nothing is cached.
        return dataSources.toArray( new String[0]);
    }
    
    /**
     *  Return a list of norbevia catalogs settings.
     * 
     * @param dataSourceName Data source name
     * @return String[]
     */
    public String[] getCachedCatalogs(String dataSourceName)
    {

        Collection<String> catalogs = MemberStorage.getCatalogs( dataSourceName );
        return catalogs.toArray(new String[0]);
    }
    
    /**
     * Return the cubes
     * @param dataSourceName Data source name
     * @param catalog Catalog name
     * @return String[]
     */
    public String[] getCachedCubes(String dataSourceName, String catalog)
    {

        Collection<String> cubes = MemberStorage.getCubes( dataSourceName, catalog );
        return cubes.toArray(new String[0]);
    
    }
    
    /**
     * Provide list of cache operations
     * @return String[]
     */
    public static String[] getCacheOperations()
    {
        // These names match the FLUSH and DUMP constants that operation dispatch compares against.
        return new String[] { FLUSH, DUMP };
    }
    
    
}
