/*
 * Exposes SAL member-cache and DMR-cache management as a JMX model MBean whose operations forward
 * to XqeCacheOperations and MemberStorage. start(server) builds one shared instance, which
 * collects its public methods by reflection, wraps them as operation descriptors, and registers a
 * RequiredModelMBean under a fixed ObjectName. stop() unregisters that MBean, cancels the timer
 * thread and clears the shared instance so that start can register again. The static helpers turn
 * a locale string into a Locale and look up the display names of the cache and ROLAP operations
 * through XQEMessages.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Timer;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * A MBean to list, flush and dump the XQE SAL cache
 */
public final class XqeSALMetrics {
    
    /**
     * MBean name for XQE SAL metrics
     */
    public static final String XQE_SAL_METRICS_MBEAN_NAME = "com.norbevia:type=salMetrics,service=xqeMetricsService";
    
    /** Names of the cache getter operations **/
    private static final String GETCACHED_DATASOURCES = "getCachedDatasources";
    /**
     * These strings are passed to getMethod in the constructor, so each must match a public method
     * name exactly; a mismatch raises NoSuchMethodException, which the constructor's outer catch
     * wraps.
     */
    private static final String GETCACHED_CATALOGS = "getCachedCatalogs";
    private static final String GETCACHED_CUBES = "getCachedCubes";
    private static final String GETCACHE_OPERATIONS = "getCacheOperations";

    /**
     * Set only by the private constructor; stop() uses it to unregister the bean. Instances built
     * with the public no-arg constructor keep it null.
     */
    private MBeanServer mbeanServer = null;
    
    /** Non-localized cache operation names **/
    public static final String FLUSH_NON_LOCALIZED = "Clear cache";
    public static final String DUMP_NON_LOCALIZED = "Write cache state";
    
    /**
     * Singleton created by start and reset by stop; while it is non-null, further start calls do
     * nothing.
     */
    private static XqeSALMetrics salmanager = null;
    /**
     * Assigned just before registration, and stop() uses it as the key when unregistering.
     */
    private ObjectName objName = null;
    /**
     * Timer thread, cancelled on stop
     */
    private Timer threadTimer = new Timer("XQESaALMetrics-Timer", true);
  
    /**
     * Log
     */
    private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
  
    /**
     * @return the objName
     */
    public ObjectName getObjName() {
        // Null for an instance made with the public no-arg constructor, and also if the
        // constructor failed before building the name.
        return objName;
    }  	
   
    /**
     * Only the first call while no instance exists uses the server argument; later calls ignore it
     * until stop runs. If the constructor throws, the assignment never happens, salmanager stays
     * null and a later call retries.
     */
    public static void start(MBeanServer server) {
        if (salmanager == null) {
            salmanager = new XqeSALMetrics(server);
        }
    }

    /**
     * Does nothing if start never succeeded. Unregister failures are logged rather than thrown, so
     * the timer is still cancelled and the singleton is still cleared.
     */
    public static void stop() {
        if (salmanager != null) {
            try {
                salmanager.mbeanServer.unregisterMBean(salmanager.objName);
            } catch (MBeanRegistrationException e) {
                mLogger.log(e);
            } catch (InstanceNotFoundException e) {
                mLogger.log(e);
            }
            // The timer was created as a daemon (second constructor argument true), and cancel
            // ends its thread.
            salmanager.threadTimer.cancel();
            // Clearing the reference lets a later start build and register a new instance under
            // the same name.
            salmanager = null;
        }
    }   
    
    /**
     * Registers nothing: mbeanServer and objName stay null, although the field initializer still
     * creates a timer.
     */
    public XqeSALMetrics() {
    }

    /**
     * Order matters: all reflective lookups and descriptors are built first and registration comes
     * last, so a failure at any earlier step leaves nothing registered with the server.
     */
    private XqeSALMetrics(MBeanServer server) {

        mbeanServer = server;
        try {
            // getMethod sees only public methods and picks an overload by its exact parameter
            // types, so these no-arg lookups resolve to the whole-cache variants.
            Method flushMethod = XqeSALMetrics.class.getMethod("flush");
            Method dumpMethod = XqeSALMetrics.class.getMethod("dump");
            Method flushDMRMethod = XqeSALMetrics.class.getMethod("flushDMRCache");
            Method dumpDMRMethod = XqeSALMetrics.class.getMethod("dumpDMRCache");

            // Three String parameters choose the datasource/catalog/cube overloads instead of the
            // no-arg ones.
            Method parameterizedFlushMethod = XqeSALMetrics.class.getMethod("flush", String.class, String.class, String.class);
            Method parameterizedDumpMethod = XqeSALMetrics.class.getMethod("dump", String.class, String.class, String.class);

            // The DMR overloads take two Strings, a datasource name and a package name.
            Method parameterizedFlushDMRMethod = XqeSALMetrics.class.getMethod("flushDMRCache", String.class, String.class);
            Method parameterizedDumpDMRMethod = XqeSALMetrics.class.getMethod("dumpDMRCache", String.class, String.class);

            /** Getters Methods for caching Object's **/
            Method getDatasourcesMethod = XqeSALMetrics.class.getMethod(GETCACHED_DATASOURCES);
            // The catalog getter takes one datasource name, and the cube getter takes a datasource
            // and a catalog, matching the declarations further down.
            Method getCatalogsMethod = XqeSALMetrics.class.getMethod(GETCACHED_CATALOGS, String.class);
            Method getCubesMethod = XqeSALMetrics.class.getMethod(GETCACHED_CUBES, String.class, String.class);
            
            /** Fetch cache operations supported by this version **/
            Method getCacheOperations = XqeSALMetrics.class.getMethod(GETCACHE_OPERATIONS, String.class);
            
            // The operation's name, signature and return type come from the reflected Method; the
            // string argument is only the description shown to JMX clients.
            ModelMBeanOperationInfo flushInfo = new ModelMBeanOperationInfo("Flush All the SAL Cache", flushMethod);
            ModelMBeanOperationInfo dumpInfo = new ModelMBeanOperationInfo("Dump All the SAL Cache to Logs", dumpMethod);

            ModelMBeanOperationInfo parameterizedFlushInfo = new ModelMBeanOperationInfo("Flush the SAL Cache for specified datasource/catalog/cube", parameterizedFlushMethod);
            ModelMBeanOperationInfo parameterizedDumpInfo = new ModelMBeanOperationInfo("Dump the SAL Cache for specified datasource/catalog/cube", parameterizedDumpMethod);

            ModelMBeanOperationInfo flushDMRInfo = new ModelMBeanOperationInfo("Flush ALl the SAL Cache for DMR Datasource", flushDMRMethod);
            ModelMBeanOperationInfo dumpDMRInfo = new ModelMBeanOperationInfo("Dump All the SAL Cache for DMR Datasource to Logs", dumpDMRMethod);

            ModelMBeanOperationInfo parameterizedFlushDMRInfo = new ModelMBeanOperationInfo("Flush the SAL Cache for DMR Datasource for specified datasource/package", parameterizedFlushDMRMethod);
            ModelMBeanOperationInfo parameterizedDumpDMRInfo = new ModelMBeanOperationInfo("Dump the SAL Cache for DMR Datasource for specified datasource/package", parameterizedDumpDMRMethod);

            ModelMBeanOperationInfo getCachedDatasourcesInfo = new ModelMBeanOperationInfo("fetches cached datasources list", getDatasourcesMethod);
            ModelMBeanOperationInfo getCachedCatalogsInfo = new ModelMBeanOperationInfo("fetches cached catalogs list", getCatalogsMethod);
            ModelMBeanOperationInfo getCachedCubesInfo = new ModelMBeanOperationInfo("fetches cached Cubes list", getCubesMethod);
            ModelMBeanOperationInfo getCacheOperationsInfo = new ModelMBeanOperationInfo("gets list of permissible operations on cache", getCacheOperations);
            
            // Arguments in order: class name, description, no attributes, no constructors, the
            // twelve operations, no notifications. Only the listed operations can be invoked
            // through the MBean, so getROLAPOperations and the localized-name helpers are not
            // reachable over JMX.
            ModelMBeanInfo mmbi = new ModelMBeanInfoSupport(
                                                                   XqeSALMetrics.class.getName(),
                                                                   "Holds SAL Cache related operations",
                                                                   null,
                                                                   null,
                                                                   new ModelMBeanOperationInfo[] {flushInfo, dumpInfo,
                                                                       parameterizedFlushInfo, parameterizedDumpInfo,
                                                                       flushDMRInfo, dumpDMRInfo, parameterizedFlushDMRInfo, parameterizedDumpDMRInfo,
                                                                       getCachedDatasourcesInfo,getCachedCatalogsInfo,getCachedCubesInfo,getCacheOperationsInfo}, null);

            // A RequiredModelMBean forwards each invoked operation by reflection to the managed
            // resource set on the next line.
            ModelMBean mmb = new RequiredModelMBean(mmbi);
            // With the "ObjectReference" type, that managed resource is this instance itself.
            mmb.setManagedResource(this, "ObjectReference");

            try {

                // A fixed name allows one registration per server; a second attempt fails with
                // InstanceAlreadyExistsException while the first is still registered.
                objName = new ObjectName(XQE_SAL_METRICS_MBEAN_NAME);

            } catch (MalformedObjectNameException e) {
                // This XQERuntimeException, like those thrown below, is also caught by the outer
                // catch (Exception), which passes it to XQERuntimeException.wrap.
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            } 

            try {
                // Registration is the last step, so the bean becomes visible to JMX clients only
                // after its descriptor and name are complete.
                mbeanServer.registerMBean(mmb, objName);

            } catch (InstanceAlreadyExistsException e) {
                throw new XQERuntimeException(e);

            } catch (MBeanRegistrationException e) {
                throw new XQERuntimeException(e);

            } catch (NotCompliantMBeanException e) {
                throw new XQERuntimeException(e);
            }
        } catch (Exception e) {
            // Any failure, including NoSuchMethodException from a renamed method, reaches the
            // caller of start as a runtime exception, and no instance is stored.
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /**
     * Flush the member SAL cache 
     */
    public boolean flush() {
       // The boolean comes straight from XqeCacheOperations and is returned unchanged to the JMX
       // caller.
       return XqeCacheOperations.flush();
    }

    /**
     * Flush the member SAL cache for the specified datasource 
     */
    public boolean flush(String dataSourceName, String catalogName, String cubeName) {
        // The three names are forwarded unchanged to XqeCacheOperations; this method does no
        // checks of its own.
        return XqeCacheOperations.flush(dataSourceName,catalogName,cubeName);
    }

    /**
     * Dump the member SAL cache in the log file
     */
    public String dump() {
       // The returned String comes from XqeCacheOperations unchanged and is handed back to the JMX
       // caller.
       return XqeCacheOperations.dump();
    }

    /**
     * Dumps the member SAL cache in the log file
     */
    public String dump(String dataSourceName, String catalogName, String cubeName) {
        return XqeCacheOperations.dump(dataSourceName,catalogName,cubeName);
    }
    
    /**
     * Fetches list of data sources currently in the member cache
     */
    public String[] getCachedDatasources() {
       // The collection is copied into a String array, which a JMX client can read without this
       // program's classes. A zero-length array argument makes toArray size the result to match,
       // so an empty cache gives an empty array.
       Collection<String> dataSources = MemberStorage.getDataSources();
       return dataSources.toArray(new String [0]);
    }
    
    /**
     * Fetches list of catalogs currently in the member cache
     */
    public String[] getCachedCatalogs(String datasources) {
        // Despite the plural parameter name, the single value is passed unchanged to
        // MemberStorage.getCatalogs as the datasource to look up.
        Collection<String> catalogs = MemberStorage.getCatalogs(datasources);
        return catalogs.toArray(new String [0]);
    }
    
    /**
     * Fetches list of cubes currently in the member cache
     */
    public String[] getCachedCubes(String datasource, String catalog) {
        // The datasource and catalog pick which cubes MemberStorage returns, and the result is
        // copied into an array the same way.
        Collection<String> cubes = MemberStorage.getCubes(datasource, catalog);
        return cubes.toArray(new String [0]);
    }
    
    /**
     * Fetches the list of cache operations possible on the version installed
     */
    public static String[] getCacheOperations(String contentLocale)  {
        
        // Always two entries, flush first then dump, so a client can match a name to its action by
        // position; each name is resolved for the given locale on every call.
        final String[] cacheOperations = {
                                          getFlushOperationLocalizedName(contentLocale),
                                          getDumpOperationLocalizedName(contentLocale)
        };
        return cacheOperations;              
    }
    
    /**
     * Fetches the localized list of ROLAP cube operations
     */
    public static String [] getROLAPOperations(String contentLocale)  {
        
        // Nine names at fixed positions: data cache refresh, member cache refresh, security
        // refresh, restart, start, stop, forced start, forced stop, clear workload log. Note that
        // stop comes before forced start, which differs from the order of the helper methods
        // below.
        final String[] cacheOperations = {
                                          getROLAPRefreshCubeDataCacheOperationLocalizedName(contentLocale),
                                          getROLAPRefreshCubeMemberCacheOperationLocalizedName(contentLocale),
                                          getROLAPRefreshCubeSecurityOperationLocalizedName(contentLocale),
                                          getROLAPRestartCubesOperationLocalizedName(contentLocale),
                                          getROLAPStartCubesOperationLocalizedName(contentLocale),
                                          getROLAPStopCubesOperationLocalizedName(contentLocale),
                                          getROLAPForcedStartCubesOperationLocalizedName(contentLocale),
                                          getROLAPForcedStopCubesOperationLocalizedName(contentLocale),
                                          getROLAPClearCubeWorkloadLogOperationLocalizedName(contentLocale)
        };
        return cacheOperations;              
    }
    
    /**
     * Method to flush the DMR cache for the given datasource. 
     */
    public boolean flushDMRCache(String dataSourceName, String packageName) {
        // Forwards the datasource and package to XqeCacheOperations and returns its boolean
        // unchanged.
        return XqeCacheOperations.flushDMRCache(dataSourceName, packageName);
    }
    
    /**
     * Dumps the DMR Cache in the logs directory 
     */
    public String dumpDMRCache(String dataSourceName, String packageName) {
      // The returned String comes straight from XqeCacheOperations.dumpDMRCache.
      return XqeCacheOperations.dumpDMRCache(dataSourceName, packageName);
    }
    
    /**
     * Flush all the DMR cache 
     */
    public boolean flushDMRCache() {
       // No-arg overload; the constructor registers it separately from the two-String version.
       return XqeCacheOperations.flushDMRCache();
    }
    
    /**
     * Dumps the DMR Cache in the logs directory 
     */
    public String dumpDMRCache() {
      // No-arg overload of the dump; the result is passed through unchanged.
      return XqeCacheOperations.dumpDMRCache();
    }    

    /**
     * Fetch Localized Flush operation name for caching operations   
     */
    public static String getFlushOperationLocalizedName(String contentLocale){
        // The locale string is parsed by LocaleConverter.strToLocale on each call, then used to
        // look up the clear-cache message key.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeClearCacheLink, LocaleConverter.strToLocale(contentLocale));
    }

    /**
     * Fetch Localized Dump operation name for caching operations   
     */
    public static String getDumpOperationLocalizedName(String contentLocale){
        // Same lookup as the flush name, with the write-cache-state message key.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeWriteCacheStateLink, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATRefreshDataCacheOperation"
     */
    public static String getROLAPRefreshCubeDataCacheOperationLocalizedName(String contentLocale){
        // Each ROLAP helper below follows the same pattern: convert the locale string, then fetch
        // one fixed message key.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATRefreshDataCacheOperation, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATRefreshMemberCacheOperation"
     */
    public static String getROLAPRefreshCubeMemberCacheOperationLocalizedName(String contentLocale){
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATRefreshMemberCacheOperation, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATRefreshSecuritySettingsOperation"
     */
    public static String getROLAPRefreshCubeSecurityOperationLocalizedName(String contentLocale){
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATRefreshSecuritySettingsOperation, LocaleConverter.strToLocale(contentLocale));
    }

    
    /**
     * Fetch Localized Name for "ROLAPQSATRestartOperation"
     */
    public static String getROLAPRestartCubesOperationLocalizedName(String contentLocale){
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATRestartOperation, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATStartOperation"    
     */
    public static String getROLAPStartCubesOperationLocalizedName(String contentLocale){
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATStartOperation, LocaleConverter.strToLocale(contentLocale));
    }
 
    /**
     * Fetch Localized Name for "ROLAPQSATStartCubesAndSourceCubesOperation"   
     */
    public static String getROLAPForcedStartCubesOperationLocalizedName(String contentLocale){
        // Despite its "Forced" name, this helper maps to the key for starting cubes together with
        // their source cubes.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATStartCubesAndSourceCubesOperation, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATClearWorkloadLogOperation"     
     */
    public static String getROLAPClearCubeWorkloadLogOperationLocalizedName(String contentLocale){
        // Last entry, at index 8, in the array built by getROLAPOperations.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATClearWorkloadLogOperation, LocaleConverter.strToLocale(contentLocale));
    }
    
    /**
     * Fetch Localized Name for "ROLAPQSATStopOperation"    
     */
    public static String getROLAPStopCubesOperationLocalizedName(String contentLocale){
        // Placed at index 5 of the getROLAPOperations array, before the forced start entry.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATStopOperation, LocaleConverter.strToLocale(contentLocale));
    }
 
    /**
     * Fetch Localized Name for "ROLAPQSATStopImmediatelyOperation"     
     */
    public static String getROLAPForcedStopCubesOperationLocalizedName(String contentLocale){
        // The forced stop name maps to the stop-immediately message key.
        return XQEMessages.getMessage(XQEMessageKeys.UI_xqeROLAPQSATStopImmediatelyOperation, LocaleConverter.strToLocale(contentLocale));
    }
}
