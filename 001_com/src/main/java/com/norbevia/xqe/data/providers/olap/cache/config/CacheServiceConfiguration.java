/*
 * Holds the OLAP metadata cache service settings: three timing values and a map of cache factories
 * keyed by name. reloadFile resets to defaults and parses an XML file through
 * ConfigDocumentHandler, which writes the timing fields directly and registers factories through
 * addFactory. loadDefaultConfig instead registers a fixed pair of factories. Both paths begin with
 * loadDefaults, so no earlier factories survive a reload.
 */
package com.norbevia.xqe.data.providers.olap.cache.config;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.cache.HybridOLAPMetadataCacheFactory;
import com.norbevia.xqe.data.providers.olap.cache.IOLAPMetadataCacheFactory;
import com.norbevia.xqe.data.providers.olap.cache.inmemory.InMemoryOLAPMetadataCacheFactory;
import com.norbevia.xqe.data.providers.olap.cache.xindice.XindiceOLAPMetadataCacheFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public final class CacheServiceConfiguration
{    
    /**
     * Log texts used when loading fails and when cleanup fails after an earlier error.
     */
    private static final String LOGMSG_CONFIG_ERROR = "An error occurred while loading configurations: ";
    private static final String LOGMSG_RESOURCE_CLOSE_ERROR = "An error occurred while closing resource: ";
    private static final String LOGMSG_RESOURCE_RETURN_ERROR = "An error occurred while returning resource: ";
    
    /**
     * Fallback values restored by every loadDefaults call, whenever the XML leaves an element out.
     */
    private static final long DEFAULT_MAINTENANCE_INTERVAL = 5000;
    private static final long DEFAULT_CACHE_LIFETIME =  120000;
    private static final long DEFAULT_FLUSH_INTERVAL = 10000;
    
    /**
     * Package-private so ConfigDocumentHandler can assign parsed values to them directly.
     */
    long maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
    long cacheTimeout = DEFAULT_CACHE_LIFETIME;
    long flushInterval = DEFAULT_FLUSH_INTERVAL;
    
    /**
     * Keyed by each factory's getName(); addFactory keeps the names unique.
     */
    private Map<String, IOLAPMetadataCacheFactory> cacheFactories = new HashMap<String, IOLAPMetadataCacheFactory>();
    
    public long getMaintenanceInterval()
    {
        return maintenanceInterval;
    }
    
    public long getCacheTimeout()
    {
        return cacheTimeout;
    }
    
    public long getFlushInterval()
    {
        return flushInterval;
    }
    
    public IOLAPMetadataCacheFactory getCacheFactory(String factoryName)
    {
        // Returns null for a name that was never registered.
        return cacheFactories.get(factoryName);
    }

    public void loadDefaults()
    {
        maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
        cacheTimeout = DEFAULT_CACHE_LIFETIME;
        flushInterval = DEFAULT_FLUSH_INTERVAL;
        cacheFactories.clear();
    }
    
    public void reloadFile(File configFile)
    {
        // Because defaults are loaded first, a failed reload leaves the defaults plus any
        // factories registered before the failure, not the previous configuration.
        loadDefaults();
        
        XQELogger traceLogger = this.getLogger();
        Reader fileReader = null;
        XMLInputFactory inputFactory = null;
        RuntimeException exception = null;
        
        try
        {
            // Uses the platform default character set.
            fileReader = new InputStreamReader(new FileInputStream(configFile));
            Reader bufReader = new BufferedReader(fileReader);
            
            ConfigDocumentHandler documentHandler = new ConfigDocumentHandler(this);
            
            inputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
            StaxUtil.configureInputFactory(inputFactory, false, true, true);
    
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(bufReader);
            try
            {
                // The pooled input factory is returned as soon as the stream reader exists, before
                // parsing starts. Nulling the variable keeps the cleanup below from returning it a
                // second time.
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);
                inputFactory = null;
            }
            catch(Exception ex)
            {
                throw XQERuntimeException.wrap(ex);
            }
            
            documentHandler.consume(xmlReader);
        }
        catch (Exception ex)
        {
            if (traceLogger.isOn(LogLevel.ERROR))
            {
                traceLogger.log(
                                LogLevel.ERROR,
                                LOGMSG_CONFIG_ERROR,
                                ex);
            }
            // Keeps the first failure. Cleanup errors below are only logged when one is already
            // held.
            exception = XQERuntimeException.wrap(ex);
        }

        /*
         * Release resources.
         */
        if (null != fileReader)
        {
            try
            {
                // Only the underlying reader is closed; the buffered wrapper is not closed
                // separately.
                fileReader.close();
                fileReader = null;
            }
            catch (Exception ex)
            {
                if( exception == null )
                {
                    exception = XQERuntimeException.wrap(ex);
                }
                else
                {
                    if (traceLogger.isOn(LogLevel.ERROR))
                    {
                        traceLogger.log(
                                        LogLevel.ERROR,
                                        LOGMSG_RESOURCE_CLOSE_ERROR,
                                        ex);
                    }
                }
            }
        }

        // Non-null only when a failure happened between borrowing the input factory and returning
        // it.
        if (null != inputFactory)
        {
            try
            {
                XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);
                inputFactory = null;
            }
            catch (Exception ex)
            {
                if( exception == null )
                {
                    exception = XQERuntimeException.wrap(ex);
                }
                else
                {
                    if (traceLogger.isOn(LogLevel.ERROR))
                    {
                        traceLogger.log(
                                        LogLevel.ERROR,
                                        LOGMSG_RESOURCE_RETURN_ERROR,
                                        ex);
                    }
                }
            }
        }
        
        // Thrown only after both resources are released.
        if (null != exception)
        {
            throw exception;
        }
        
        // A file that parses cleanly but declares no cacheFactory element is still an error.
        if(true == this.cacheFactories.isEmpty()) {
            throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "No cache factory was loaded!"  //$NON-NLS-1$
            );
        }
    }

    /**
     * Called once per cacheFactory element during parsing. A duplicate name throws and leaves the
     * map unchanged.
     */
    void addFactory(IOLAPMetadataCacheFactory theFactory)
    {
        String factoryName = theFactory.getName();
        
        if(true == this.cacheFactories.containsKey(factoryName)) {
            throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Configuration contains duplicate named factory!"  //$NON-NLS-1$
            );
        }
        
        this.cacheFactories.put(factoryName, theFactory);
    }
    
    private XQELogger getLogger()
    {
        return XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE",  //$NON-NLS-1$
            "CacheServiceConfiguration",  //$NON-NLS-1$
            LogLevel.INFO
        );
    }

    public void loadDefaultConfig()
    {
        loadDefaults();
        
        try {
            // Registered with empty arguments, so its name is whatever getName returns without
            // FACTORY_NAME.
            IOLAPMetadataCacheFactory factory = (IOLAPMetadataCacheFactory)XindiceOLAPMetadataCacheFactory.class.newInstance();
            Map<String, Object> args = new HashMap<String, Object>();
            factory.setArguments(args);
            addFactory(factory);

            factory = (IOLAPMetadataCacheFactory)HybridOLAPMetadataCacheFactory.class.newInstance();
            args = new HashMap<String, Object>();
            // The second registered factory is named "MSASCacheFactory" and gets a components
            // array holding an in-memory factory followed by a Xindice factory.
            args.put("FACTORY_NAME", "MSASCacheFactory");

            IOLAPMetadataCacheFactory inMemoryFactory = (IOLAPMetadataCacheFactory)InMemoryOLAPMetadataCacheFactory.class.newInstance();
            IOLAPMetadataCacheFactory xindiceFactory = (IOLAPMetadataCacheFactory)XindiceOLAPMetadataCacheFactory.class.newInstance();
            Map<String, Object> xargs = new HashMap<String, Object>();
            xindiceFactory.setArguments(xargs);
            
            IOLAPMetadataCacheFactory[] arr = new IOLAPMetadataCacheFactory[] { inMemoryFactory, xindiceFactory };

            args.put("components", arr);
            factory.setArguments(args);
            addFactory(factory);
        }
        catch(Exception e) {
            // Reflection failures and duplicate-name errors from addFactory are all caught here
            // and wrapped.
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }
}
