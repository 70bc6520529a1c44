/*
 * Builds the service's management beans on one MBean server and registers them when the object is
 * constructed. The constructor stores the server and then runs populate, which sets up the
 * operations bean, the configuration bean, the query-counter bean and a model MBean for SAL cache
 * operations, in that order, and then starts the system metrics manager. The standard MBeans are
 * named through one shared helper, while the configuration and SAL beans are registered directly.
 * Any registration failure is rethrown as XQERuntimeException, and beans registered before the
 * failure stay registered on the server. resetCounters later clears both the query counters and
 * the system metrics.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.syrerio.virtagent.SnmpException;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * This class is the implementation of the MIB. Upon creating it,
 * it registers the MBeans of interest that it contains with the
 * given MBean server.
 */
public class XqeMibImpl
{
    /**
     * initXqeSALMetrics looks these names up on XqeSALMetrics by reflection. Each one must match a
     * public method there exactly, or getMethod throws NoSuchMethodException, which ends up
     * wrapped in XQERuntimeException.
     */
    private static final String GETCACHED_DATASOURCES = "getCachedDatasources";
    private static final String GETCACHED_CATALOGS = "getCachedCatalogs";
    private static final String GETCACHED_CUBES = "getCachedCubes";
    private static final String GETCACHE_OPERATIONS = "getCacheOperations";
    /**
     * FLUSH and DUMP are used only for the no-argument lookups. The three-String overloads are
     * looked up by the literals "flush" and "dump".
     */
    private static final String FLUSH = "flush";
    private static final String DUMP = "dump";
    /******************************************************************
    Attributes from groups
     ******************************************************************/
    protected XqeMemoryUsage xqeMemoryUsageMib;
	/**
	 * The configuration bean actually registered on the server comes from the configuration
	 * manager, not from this object.
	 */
	protected XqeConfiguration xqeConfig;
	protected XqeMetrics xqeMetrics;
	/**
	 * XqeOperations.setXqeResetCounters reaches this field through XqeAgent.getMib() to reset the
	 * counters.
	 */
	protected XqeObjects xqeObjects;
	protected XqeTrace xqeTrace;
	protected XqeOperations xqeOperations;

	public XqeMemoryUsage getMemoryUsageMib() {
		return xqeMemoryUsageMib;
	}
    
	public XqeConfiguration getConfigMib() {
		return xqeConfig;
	}

	/**
	 * Package-private; the init helpers and createRegisteredMBean read this field, not their
	 * parameter.
	 */
	MBeanServer mbeanServer = null;

    /***************************************************
     * Constructor
     ***************************************************/
    public XqeMibImpl(MBeanServer server)
       
    {
        // Must be assigned before populate, because every registration reads mbeanServer.
        mbeanServer = server; 

		    populate();
    }
    
	/***************************************************
     * Register all the MBeans contained in the MIB
     ***************************************************/
    private void populate()
    {
        // Registration order matters on failure: if a later step throws, the beans registered by
        // the earlier steps remain on the server.
        initXqeOperations(mbeanServer);
        initXqeConfiguration(mbeanServer); 
        initXqeObjects(mbeanServer); 
        // The SAL bean is registered before the system metrics manager starts, so a SAL setup
        // failure keeps that manager from starting.
        initXqeSALMetrics(mbeanServer);
		
        //create the system metrics 
        XqeSystemMetricsManager.start(mbeanServer); 
    }
    
    
    /******************************************************************
     * INTERNAL HELPER FUNCTIONS
     ******************************************************************/
    private StandardMBean createRegisteredMBean(Object mbean, Class mbeanInterface, String name)
    {
        StandardMBean stdmbean = null;
        
        try {
            // A malformed name throws MalformedObjectNameException, which is caught below.
            ObjectName objName = new ObjectName(name);
            
            // StandardMBean exposes only the methods of mbeanInterface, and it throws
            // NotCompliantMBeanException if mbean does not implement that interface.
            stdmbean = new StandardMBean(mbean, mbeanInterface);
            
            // Registering a name that is already in use, for example by building a second
            // XqeMibImpl on the same server, throws InstanceAlreadyExistsException.
            mbeanServer.registerMBean(stdmbean, objName);
        }
        catch (Exception e) {
            XQERuntimeException ex = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            throw ex;
        }
        
        // Never null here, because every failure throws before this point. The callers in this
        // class ignore the result.
        return stdmbean;        
    }

  
    /**
     * Every service metrics bean shares the com.norbevia domain and the service=xqeService key;
     * the beans differ only in their type key.
     */
    private StandardMBean createRegisteredMetricsMBean(Object mbean, Class mbeanInterface, String typeName)
    {
        // Example: typeName "serviceMetrics" gives
        // "com.norbevia:type=serviceMetrics,service=xqeService".
        return createRegisteredMBean(mbean, mbeanInterface, "com.norbevia:type="+typeName+",service=xqeService");
    }

    
    /******************************************************************
     * XqeMetrics root methods
     ******************************************************************/
    public XqeMetrics getXqeMetrics()
    {
    	return xqeMetrics;
    }
    
    /******************************************************************
     * Group XqeObjects methods
     ******************************************************************/
    protected void initXqeObjects(MBeanServer server)
    {
        xqeObjects = new XqeObjects(server);
        // Only the XqeObjectsMBean getters and reset are visible over JMX, so the increment
        // methods cannot be called through the server.
        createRegisteredMetricsMBean(xqeObjects, XqeObjectsMBean.class, "serviceMetrics");
    }
    
	/******************************************************************
     * XqeConfiguration group methods
     ******************************************************************/
	protected void initXqeConfiguration(MBeanServer server)
    {
        xqeConfig = new XqeConfiguration(server);
        
        try {
	        ObjectName objName = new ObjectName("com.norbevia:type=XQEConfig,service=xqeService");
	
	        // The registered bean is the one created by the XQE configuration's createMBean, under
	        // type=XQEConfig.
	        XQEConfiguration xqeConfigObject = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	        mbeanServer.registerMBean(xqeConfigObject.createMBean(), objName);
	        
        }
        catch (Exception e) {
            // A registration failure here stops populate before the counters and SAL beans are
            // created.
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /******************************************************************
     * XQEOperations group methods
     ******************************************************************/
	protected void initXqeOperations(MBeanServer server)
    {
        xqeOperations = new XqeOperations(server);
        // This bean is registered under type=XQEOperations.
        createRegisteredMetricsMBean(xqeOperations, XqeOperationsMBean.class, "XQEOperations");
    }
   
	/**
	 * This allows the agent to reset all the internal counters.
	 */
	public void resetCounters() {
		try {
			// reset declares SnmpException, which is rewrapped here without a message key.
			xqeObjects.reset();
		}
		catch (SnmpException e) {
			XQERuntimeException ex = new XQERuntimeException(e);
			throw ex;
		}
		
		// Runs only if the counter reset succeeded; a failure above skips the system metrics
		// reset.
		XqeSystemMetricsManager.reset();
	}

	protected void initXqeSALMetrics(MBeanServer server)
    {
        try {

        	// instantiate SAL metrics
        	XqeSALMetrics xqeSal = new XqeSALMetrics();
    		
    		//Register metrics with MBean
    		
    		// Add the whole-cache flush() and dump() operations
    		Method flushMethod = XqeSALMetrics.class.getMethod(FLUSH);
    		// getMethod finds only public methods, including inherited ones.
    		Method dumpMethod = XqeSALMetrics.class.getMethod(DUMP);
    		
    		// Add the parameterized operation
    		Method parameterizedFlushMethod = XqeSALMetrics.class.getMethod("flush", String.class, String.class, String.class);
    		
    		// Add the parameterized operation
    		Method parameterizedDumpMethod = XqeSALMetrics.class.getMethod("dump", String.class, String.class, String.class);
    		
    		
    		// Add the Datasource metadata method
    		Method getDatasourcesMethod = XqeSALMetrics.class.getMethod(GETCACHED_DATASOURCES);
    		
    		// Add the catalog metadata method
    		Method getCatalogsMethod = XqeSALMetrics.class.getMethod(GETCACHED_CATALOGS, String.class);
    		
    		// Add the cube metadata method
    		Method getCubesMethod = XqeSALMetrics.class.getMethod(GETCACHED_CUBES, String.class, String.class);
    		
    		// Takes no parameters, so the lookup passes no argument types.
    		Method getCacheOperations = XqeSALMetrics.class.getMethod(GETCACHE_OPERATIONS);
    		
    		// define operation signature for whole cache
    		ModelMBeanOperationInfo flushInfo = new ModelMBeanOperationInfo("Flush the SAL Cache", flushMethod);
    		ModelMBeanOperationInfo dumpInfo = new ModelMBeanOperationInfo("Dump the SAL Cache to Logs", dumpMethod);
    		
    		// The operation's signature and return type are taken from the reflected Method; only
    		// the description is supplied.
    		ModelMBeanOperationInfo parameterizedFlushInfo = new ModelMBeanOperationInfo(
    				"Flush the SAL Cache for specified datasource/catalog/cube",
    				parameterizedFlushMethod);
    		
    		ModelMBeanOperationInfo parameterizedDumpInfo = new ModelMBeanOperationInfo(
    				"Dump the SAL Cache for specified datasource/catalog/cube",
    				parameterizedDumpMethod);

    		// define operation signature for Datasource metadata fetching
    		ModelMBeanOperationInfo getCachedDatasourcesInfo = new ModelMBeanOperationInfo(
    				"fetches cached datasources list", getDatasourcesMethod);
    		
    		// cached catalogs
    		ModelMBeanOperationInfo getCachedCatalogsInfo = new ModelMBeanOperationInfo(
    				"fetches cached catalogs list", getCatalogsMethod);
    		
    		// cached cubes
    		ModelMBeanOperationInfo getCachedCubesInfo = new ModelMBeanOperationInfo(
    				"fetches cached Cubes list", getCubesMethod);
    		
    		// cache operations
    		ModelMBeanOperationInfo getCacheOperationsInfo = new ModelMBeanOperationInfo(
    				"gets list of permissible operations on cache", getCacheOperations);
    		

    		// create management interface
    		ModelMBeanInfo mmbi = new ModelMBeanInfoSupport(
    				XqeSALMetrics.class.getName(),"Holds SAL Cache related operations",
    				null,
    				null,
    				new ModelMBeanOperationInfo[] { 
    					flushInfo, dumpInfo, parameterizedFlushInfo, parameterizedDumpInfo,
    					getCachedDatasourcesInfo, getCachedCatalogsInfo, getCachedCubesInfo, getCacheOperationsInfo
    				},
    				null);
    		// create managed bean
    		ModelMBean mmb = new RequiredModelMBean(mmbi);
    		// attach the managed resource
    		mmb.setManagedResource(xqeSal, "ObjectReference");
    		
    		// The RequiredModelMBean forwards each of the eight listed operations to the xqeSal
    		// instance through its object reference. It is registered under
    		// service=xqeMetricsService, unlike the other beans, so a query on service=xqeService
    		// does not find it.
    		ObjectName objName = new ObjectName("com.norbevia:type=salMetrics,service=xqeMetricsService");
            // bind
            mbeanServer.registerMBean(mmb, objName);
        }
        catch (Exception e) {
            // Reflection, name and registration failures all surface as the same generic
            // exception.
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }
	
}
