package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSharedDimensionCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecurityManagerFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletMaintenanceService;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.WeakHashSet;
import com.norbevia.xqe.util.concurrent.locks.LockManager;
import com.norbevia.xqe.util.pool.DirectByteBufferPool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.configuration.ConversionException;
import org.dom4j.Element;

/**
 * Class responsible to handle multiple cubes functionality
 */
public final class ROLAPCubeManager 
    implements ROLAPCubeManagerMBean, XQEConfigurationListener
{
    public static final String LOCALHOST="localhost";
    
    private static final String MBEAN_NAME = "com.norbevia.xqe.rolap:name=Cube Manager";

    private static final String CM_PROPERTY_DISPATCHER_ID = "dispatcherID";
    private static final String CM_PROPERTY_DISPATCHER_PATH = "dispatcherPath";
    private static final String DOUBLE_QUOTE = "\"";
    private static final String COLON = ":";
    private static final String PROTOCOL_HOST_SEPARATOR = "://";
    private static final String ELEMENT_NAME_VALUE = "value";

    private XQEConfiguration.ConfigurationChangeListener registeredConfigListener = null;

    private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPCubes.Management");
    
    public static final String INITIAL_CUBES_PROPERTY = "initialCubes";

    public static final int WAIT_TIME = 5*1000; // 5 second
    
    private volatile ROLAPConfiguration configuration = null;
    private final AtomicBoolean startedEnabledCubes = new AtomicBoolean(false);

    private final ConcurrentMap<ROLAPCube, WeakHashSet<PlannedV5QuerySet>> cubePlans = new ConcurrentHashMap<ROLAPCube, WeakHashSet<PlannedV5QuerySet>>();
    
    private DirectByteBufferPool mBufferPool = null;
    
    // This is a simple in-memory map used to contain the ROLAPCube instances created for all the cubes that are known to the system. 
    private static ROLAPCubeMap knownCubes = null;
    
    // Serializes the creation of cubes in addCube.
    private final Lock mCubeCreationLock = new ReentrantLock();

    
    public static final String ROLAP_CATALOG="ROLAP Catalog";

    // Thread pool for incoming admin tasks
    private static final int MAX_CONCURRENT_ADMIN_TASKS = 5;
    private ExecutorService mAdminTaskService = Executors.newFixedThreadPool(MAX_CONCURRENT_ADMIN_TASKS);
    
    // Simple message to trace 
    private static final String TASK_SUBMITTED = "ROLAP cube manager submitted %s task, cubes=%s";

    private SecurityManagerFactory securityManagerFactory = new SecurityManagerFactory();

    // Cached dispatcher values
    private String internalDispatcherURI;
    private String internalDispatcherGuid;
    private final LockManager lockManager = new LockManager();
    private long lockWaitTime;
    
    boolean cmAvailable = false;
    private boolean mShuttingDown = false;
    
    // Used to compute the portion of the managed ROLAP data cache (the "cubelet cache") of each cube to free
    // when there is a critical low memory situation in the heap.
    private static final double ONE_HUNDRED = 100.;
    private static final double DEFAULT_PCT_TO_FREE = 0.8;
    private int numTotalCriticalNotifications = 0;
    private long timeLastCriticalNotification = 0;
    
    private static SingletonHelper<ROLAPCubeManager> singletonHelper = 
        new SingletonHelper<ROLAPCubeManager>()
        {
            protected ROLAPCubeManager newInstance() {
                return new ROLAPCubeManager();
            }
    
            protected void initializeImpl(ROLAPCubeManager theInstance) {
                theInstance.initialize();
            }
        
            protected void releaseImpl(ROLAPCubeManager theInstance) {
                theInstance.release();
            }
        };


    /**
     * Simple in-memory map used to contain the ROLAPCube instances created for all cubes known to the system. 
     */
    public final class ROLAPCubeMap
    {
        /**
         * Keys are always lower-cased, so lookups ignore case. One cube instance can appear under
         * several keys, one for each alias.
         */
        private final Map<String, ROLAPCube> cubes = new HashMap<String, ROLAPCube>();

        private final ReentrantReadWriteLock mCubeListLock = new ReentrantReadWriteLock();
        
        public ROLAPCube get(String cubeName)
        {
            mCubeListLock.readLock().lock();
            try
            {
                return cubes.get(cubeName.toLowerCase());
            }
            finally
            {
                mCubeListLock.readLock().unlock();
            }
        }
        
        public void put(String cubeName, ROLAPCube cube, ROLAPCube.ROLAPCubeInfo cubeInfo)
        {
            mCubeListLock.writeLock().lock();
            try
            {
                // Removes by identity (==) every key that points at this instance, so renamed
                // aliases do not linger after the put.
                removeImpl(cube); // Cube instances can be registered under multiple names, so clean out any that may already exist prior to replacing.
                // The requested name is stored even when it is not among cubeInfo's names, so the
                // initial load finds the cube under the name it was asked for.
                cubes.put(cubeName.toLowerCase(), cube); // First the name specified for this put op (needed during initial load)
                if (cubeInfo != null)
                {
                    Map<String, String> nameMap = cubeInfo.getNameMap(); // Now any additional names the instance may have
                    for (String name : nameMap.values())
                        cubes.put(name.toLowerCase(), cube);
                }
            } finally {
                mCubeListLock.writeLock().unlock();
            }
        }
        
        private void removeImpl(ROLAPCube cube)
        {
            Iterator<Map.Entry<String, ROLAPCube>> it = cubes.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, ROLAPCube> entry = it.next();
                if (entry.getValue() == cube)
                    it.remove();
            }
        }
        
        public void remove(ROLAPCube cube)
        {
            mCubeListLock.writeLock().lock();
            try
            {
                removeImpl(cube);
            } finally {
                mCubeListLock.writeLock().unlock();
            }
        }
        
        /**
         * @return a copy of the distinct cube instances in this map.
         */
        public Collection<ROLAPCube> cubeInstances()
        {
            mCubeListLock.readLock().lock();
            try
            {
                // The copy is taken as a set, so a cube stored under several aliases is returned
                // once. Callers may iterate it without holding the lock.
                return new HashSet<ROLAPCube>(cubes.values());
            } finally {
                mCubeListLock.readLock().unlock();
            }
        }
    }

    public ROLAPCube getCube(String cubeName)
    {
        return knownCubes.get(cubeName);
    }

    public ROLAPCubeStateEnum getCubeState(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        return cube.getState();
    }

    /**
     * Returns the cubes that are currently running.
     * @return List<ROLAPCube>
     */
    public List<ROLAPCube> getRunningCubes()
    {
        List<ROLAPCube> cubes = new LinkedList<ROLAPCube>();
        for (ROLAPCube cube : knownCubes.cubeInstances())
        {
            if (cube.isRunning())
            {
                cubes.add(cube);
            }
        }

        return cubes;
    }

    /**
     * Get the collection of cube names for cubes which are running. 
     * @return A collection of cube names as part of a defensive copy.
     * 
     * Like other ROLAPCubeManager operations which retrieve a simple list, cube instances are found in the static knownCubes.
     * This particular Op just ends up creating a second collection of cube names as the return.
     */
    public String[] getNamesOfRunningCubes()
    {
        List<String> cubes = new LinkedList<String>();
        for (ROLAPCube cube : knownCubes.cubeInstances())
        {
            if (cube.isRunning())
            {
                cubes.add(cube.getName());
            }
        }

        ROLAPLog.logCubeNames("ROLAPCubes.Management", "Get names of running cubes.", cubes);
        return cubes.toArray(new String[cubes.size()]);
    }

    /**
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#addCube(java.lang.String)
     * @param cubeName
     */
    @Override
    public void addCube(String cubeName)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", cubeName);
        
        try
        {
            ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeBeganExecution, XQEMessages.getCurrProductLocale()));
            ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeBeganExecution, XQEMessages.getCurrProductLocale()));

            /*
             * 1. lock cube from other addCube calls 
             * 2. Check if the cube is already in our local map
             * 3. Load the cube information from CM  
             * 4. Create a ROLAPCube object with the information from XQECubeInfo and add to knownCubes collection
             * 5. Exit out of addCube call, all other addCube calls for the cube are unlocked
             */

            // First check to see if the cube has already been added to XQE, and if we can return early (outside of locking) without checking CM
            ROLAPCube cube = knownCubes.get(cubeName);
            if (cube != null) 
            {
                // The cube is already known
                ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailedCubeExists, XQEMessages.getCurrProductLocale()));
                ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailedCubeExists, XQEMessages.getCurrProductLocale()));
                return;
            }
    
            mCubeCreationLock.lock(); // Only the creation part of this function is locked.
            try
            {
                // Double-checked creation: a thread that waited on the lock finds the cube already
                // created by the thread ahead of it and returns.
                cube = knownCubes.get(cubeName); // Run the check again, there is a chance that another thread was blocked on getting the lock and if so it has completed the work and is done.
                if (cube != null) 
                {
                    // The cube is already known
                    ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailedCubeExists, XQEMessages.getCurrProductLocale()));
                    ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailedCubeExists, XQEMessages.getCurrProductLocale()));
                    return;
                }
    
                ROLAPCubeConfiguration cubeConfig = getCubeConfiguration(cubeName); // Might be null if there is no configuration with this cube name.
                ROLAPCube.ROLAPCubeInfo cubeInfo = ROLAPCube.loadCubeInfo(cubeName);
                
                // Whether the cube is virtual is decided by the first source that is available.
                // The cube info from CM comes first, then the local cube configuration, then a
                // case-insensitive name match among the schema's virtual cubes. If none of these
                // gives an answer, the cube is a base cube.
                boolean isVirtual = false;
                if (cubeInfo != null)
                {
                    isVirtual = cubeInfo.isVirtual();
                }
                else if (cubeConfig != null) // Without cube info, fall back to the configuration.
                {
                    isVirtual = cubeConfig.isVirtual();
                }
                else
                {
                    // try to determine whether is's virtual cube by schema
                    ROLAPMetaMdSchema schema = null;
                    schema = ROLAPCube.getSchema(cubeName);
                    if (schema != null)
                    {
                        ROLAPMetaVirtualCube[] cubes=schema.getVirtualCubes();
                        if (cubes != null)
                        {
                            for( int i=0; i < cubes.length; i++)
                            {
                                if (cubes[i].getName().equalsIgnoreCase(cubeName))
                                {
                                    isVirtual = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            
                if (isVirtual) 
                {
                    cube = new ROLAPVirtualCube(cubeName, cubeInfo);
                }
                else
                {
                    cube = new ROLAPBaseCube(cubeName, cubeInfo);
                }
                
                // Add the new cube to any known virtual cubes.
                for (ROLAPCube theCube : knownCubes.cubeInstances())
                {
                    if (theCube.isVirtual())
                    {
                        ROLAPVirtualCube vcube = (ROLAPVirtualCube) theCube;
                        vcube.addSourceCube(cube);
                    }
                }
                
                // Some of the metric designations in each virtual cube object are dependent on the set of existing cubes, so once the new cube is added
                // to any virtual cube objects know to the system, update that set.
                for (ROLAPCube theCube : knownCubes.cubeInstances())
                {
                    if (theCube.isVirtual())
                    {
                        ROLAPVirtualCube vcube = (ROLAPVirtualCube) theCube;
                        vcube.updateAllSourceCubeMetric();
                    }
                }
            
                // Registered under the requested name plus every alias in cubeInfo. Any earlier
                // names for this same instance are removed first.
                knownCubes.put(cubeName, cube, cubeInfo); // Use the name that is requested

                // A configuration entry is created only for a cube that has none, so an existing
                // entry is never overwritten.
                if (configuration.getCubeConfiguration(cubeName) == null)
                {
                     configuration.addCubeConfiguration(cube.getCubeConfiguration());
                } 
    
                ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeSucceeded, XQEMessages.getCurrProductLocale()));
                ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeSucceeded, XQEMessages.getCurrProductLocale()));
            }
            catch (Exception e)
            {
                ROLAPLog.logError("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailed, XQEMessages.getCurrProductLocale()), e);
                ROLAPLog.logError("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_AddCubeFailed, XQEMessages.getCurrProductLocale()), e);
                // This rethrows the error; the finally block still releases the creation lock.
                handleExceptionInJMX(e);
            }
            finally
            {
                mCubeCreationLock.unlock();
            }
        } finally {
            traceContext.exit();
        }
    }
    
    public void deleteCube(String cubeName)
    {
        try
        {
            // The cube deletes itself first. Every remaining cube then drops it as a dependent,
            // which includes the deleted cube itself if knownCubes still holds it.
            ROLAPCube cube = getAndUpdateCube(cubeName);
            {
                cube.delete();
                for(ROLAPCube theCube: knownCubes.cubeInstances())
                {
                    theCube.removeDependentCube(cube);
                }
            }
        }
        catch (Exception e)
        {
            handleExceptionInJMX(e);
        }
    }

    /**
     * Remove this cube from the list of know cubes.
     * @param cube
     */
    public void removeCube(ROLAPCube cube)
    {
        // Removes both the configuration entry and every alias of this instance from knownCubes.
        configuration.removeCubeConfiguration(cube.getName());
        knownCubes.remove(cube);
    }

    /**
     * Initializes the cube with the ROLAP provider.
     * @param cube
     */
    public void initCube(ROLAPCube cube)
    	    throws Exception
	{
    	ROLAPProvider provider = (ROLAPProvider) Provider.getProvider(ROLAPProvider.class.getName());

        cube.init(provider);
	}
    
    public static ROLAPCubeManager getInstance()
    {
        return singletonHelper.getInstance();
    }

    /**
     * Called on shutdown, this is the calling pattern required by SingletonHelper.
     */
    public static void releaseInstance()
    {
        singletonHelper.releaseInstance();
    }
    
    /**
     * Start the cubes defined as enabled.
     */
    private void startEnabledCubes() 
    {
        // The compare-and-set makes this body run at most once per manager instance, even when
        // several configuration events arrive at the same time.
        if (startedEnabledCubes.compareAndSet(false, true)) 
        {
            // Add the configured cubes that are not known yet.
            Collection<ROLAPCubeConfiguration> cubeConfigs = configuration.getCubeConfigurations();
            for (ROLAPCubeConfiguration conf : cubeConfigs) 
            {
                String cubeName = conf.getName();
                try 
                {
                    // if the cube hadn't been added, we need to add it, since all cubes are created lazily now when 
                    // they're started.  A clean install will initially have no created cubes.
                    if (getCube(cubeName) == null)
                        addCube(cubeName);
                }
                catch (Exception e) 
                {
                    // ignored, continue with the remaining cubes
                }
            }
            
            // With manual start configured, cubes are added but not started.
            if (!configuration.isManualCubeStart()) 
            {
                List<String> enabledCubes = new LinkedList<String>();
                for (ROLAPCube cube: knownCubes.cubeInstances())
                {
                    if (!cube.isEnabled())
                        continue;
                    
                    Set<ROLAPCube> dependents = cube.getDependentCubes();
                    // The continue here only skips to the next dependent. Every enabled cube is
                    // added to the start list whatever the state of its dependents.
                    for (ROLAPCube dep : dependents)
                    {
                        if (dep.isEnabled())
                            continue;
                    }
                    
                    enabledCubes.add(cube.getName());
                }
                
                if (enabledCubes.size() > 0) 
                {
                    // The cubes are started asynchronously through the admin pool, with the
                    // startup flag set to true.
                    forceStartCubes(enabledCubes, true);
                }
            }
        }
    }


    /**
     * Add and remove cubes from the in memory list of know cubes based on the config settings in CM.
     * This is really a correction action that is paired with the CM configuration change processing
     * to track the set of cubes defined in the CM configuration.
     */
    private void refreshConfiguredCubes()
    {
        // Configuration changes that arrive before initialize has set a configuration are ignored.
        if (configuration == null)
        {
            return;
        }
        
        Collection<ROLAPCubeConfiguration> cubeConfigs = configuration.getCubeConfigurations();
        // Add any configured cubes that are new
        for (ROLAPCubeConfiguration conf : cubeConfigs)
        {
            ROLAPCube cube = knownCubes.get(conf.getName());
            if (cube == null)
            {
                try
                {
                    addCube(conf.getName());
                    INFO_LOGGER.log("[Cube Added:" + conf.getName() + "] \n");
                }
                catch (Exception e)
                {
                    // ignored, continue with the remaining cubes
                }
            }
            else
            {
                cube.updateConfiguration();
            }
        }
        // Deleted any cubes removed from the configuration
        for (ROLAPCube cube: knownCubes.cubeInstances())
        {
            // Any known cube whose name has no configuration entry is deleted. An alias-only match
            // does not count, because the lookup uses getName().
            ROLAPCubeConfiguration config = configuration.getCubeConfiguration(cube.getName());
            if (config == null)
            {
                deleteCube(cube.getName());
                INFO_LOGGER.log("[Cube Deleted:" + cube.getName() + "]\n");
            }
        }
    }

    private void initialize() 
    {
        // knownCubes is static but is assigned here, so every instance method needs initialize to
        // have run first. A second initialize replaces the map and forgets the cubes already
        // known.
        knownCubes = new ROLAPCubeMap();

        XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Default lock wait is 1000 ms when the property is absent.
        lockWaitTime = xqeConfiguration.getLongProperty("general.lockWaitTimeInMs[@value]", 1000L);
        INFO_LOGGER.log(String.format("Lock wait time = %d ms", lockWaitTime));

        try 
        {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName(MBEAN_NAME);
            // A second registration under the same MBean name would fail, so registration is
            // skipped when the name is already taken. Failures are only logged and startup
            // continues.
            if (!mbs.isRegistered(name)) {
                mbs.registerMBean(this, name);
            }
        }
        catch(Throwable ex) 
        {
            ex.printStackTrace(XQEDebugLog.err);
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }
        
        // Use a local xqe.rolap.dev.config.xml configuration if one is available, otherwise the defaults.
        ROLAPConfiguration config = ROLAPConfiguration.loadLocalConfig(); 
        if (config != null)
        {
            configuration = config;
            INFO_LOGGER.log("Loaded xqe.rolap.dev.config.xml configuration file.");
        }
        else
        {
            configuration = new ROLAPConfiguration();
        }
        INFO_LOGGER.log("Initial ROLAP configuration: "+configuration.dump());

        // Register ourself as listener on configuration changes.
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The guard keeps the listener from being registered twice when initialize runs again on
        // the same instance.
        if (registeredConfigListener == null)
        {
            registeredConfigListener = xqeConfig.registerConfigurationListener(this);
        }

        // If doesn't exist, create directory for member cache files
        String memberCacheDir = configuration.getMemberCacheFolder();
        File f = new File(memberCacheDir);
        if (!f.exists())
        {
            f.mkdirs();
        }

        // If doesn't exist, create directory for result set cache files.
        String resultSetCacheDir = configuration.getResultSetCacheFolder();
        f = new File(resultSetCacheDir);
        if (!f.exists())
            f.mkdirs();

        // The I/O buffers use the platform's native byte order, with the size taken from the
        // configuration chosen above. Changing the configuration later does not resize them.
        mBufferPool = new DirectByteBufferPool(ByteOrder.nativeOrder(), configuration.getIOBufferSize());
        
        try
        {
            ROLAPMetaDimension.parseSharableDimUUIDs();
        }
        catch(Exception e)
        {
            INFO_LOGGER.log(e);
        }
    }

    
    public ROLAPConfiguration getConfig()
    {
        return configuration;
    }

    public boolean isShuttingDown() {
        return mShuttingDown;
    }

    private void release() 
    {
        // Set before cubes are deleted, so code that checks isShuttingDown during deletion sees
        // the shutdown.
        mShuttingDown = true;

        // unregister from configuration changes
        if (registeredConfigListener != null)
        {
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            xqeConfig.unregisterConfigurationListener(registeredConfigListener);
        }
        
        // Delete all cubes, iterating over a copy of the known cubes.
        ArrayList<ROLAPCube> cubes = new ArrayList<ROLAPCube>(knownCubes.cubeInstances());
        for (ROLAPCube cube : cubes)
            cube.delete();

        if( mAdminTaskService != null ) 
        {
            // shutdownNow interrupts running admin tasks. Those tasks then turn the interrupt into
            // OperationCanceledException and cancel their per-cube work.
            mAdminTaskService.shutdownNow();
            // After release, the admin entry points that submit tasks would hit a null executor;
            // that failure is caught and logged there.
            mAdminTaskService = null;
        }
        
        try 
        {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName(MBEAN_NAME);
            if (mbs.isRegistered(name)) 
            {
                mbs.unregisterMBean(name);
            }
        }
        catch(Throwable ex) 
        {
            ex.printStackTrace(XQEDebugLog.err);
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }
        
        
        ROLAPMetaDimension.clearTempUUIDMap();
        ROLAPSharedDimensionCache.releaseInstance();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        
        str.append("\nRunning Cubes: ");
        str.append(Arrays.asList(getNamesOfRunningCubes()));
        
        return str.toString();
    }    
    
    /**
     * If this is running inside JMX, we log the exception and rethrow it as a RuntimeException holding the stack trace;
     * otherwise it is wrapped and rethrown as an XQERuntimeException.
     */
    public static void handleExceptionInJMX(Throwable e)
    {
        // Detection walks the current stack looking for RMIConnectionImpl. A JMX client gets a
        // plain RuntimeException whose message is the full stack trace, so it never needs the
        // server's exception classes.
        if (runningUnderJMX())
        {
            INFO_LOGGER.log(LogLevel.ERROR, e);
            XQEDebugLog.err.printStackTrace(e);
            throw new RuntimeException(getMessage(e));
        }
        
        // Outside JMX this always throws, so callers never return normally from this method.
        throw XQERuntimeException.wrap(e);
    }


    /**
     * Get the StackTrace portion of an exception as a String.
     * @param e Throwable object.
     * @return String portion that holds the StackTrace.
     */
    private static String getMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter w = new PrintWriter(sw);
        e.printStackTrace(w);
        w.close();
        return (sw.toString());
    }
    
    /**
     * Are we running under JMX management.
     * @return true if we are being managed through JMX.
     */
    public static boolean runningUnderJMX() {
        StackTraceElement []st = Thread.currentThread().getStackTrace();
        for (int i = 0; i < st.length; i++) {
            // This matches by class-name suffix, so any class whose name ends in RMIConnectionImpl
            // counts as JMX.
            if (st[i].getClassName().endsWith("RMIConnectionImpl")){
                return true;
            }   
        }
        return false;
    }
    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigAdditionalJVMArgs()
     */
    @Override
    public String getConfigAdditionalJVMArgs() {
        return configuration.getAdditionalJVMArgs();
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigAdminCommandTimeout()
     */
    @Override
    public int getConfigAdminCommandTimeout() {
        return configuration.getAdminCommandTimeout();
    }
    
    /**
     * @param value
     */
    @Override
    public void setConfigAdminCommandTimeout(int value) {
        configuration.setAdminCommandTimeout(value);
    }

    public int getConfigActualAdminCommandTimeout() {
        return configuration.getActualAdminCommandTimeout();
    }

    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigInitialJVMHeapSize()
     * @return int
     */
    @Override
    public int getConfigInitialJVMHeapSize() {
        return configuration.getInitialJVMHeapSize();
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigIsManualCubeStart()
     * @return boolean
     */
    @Override
    public boolean getConfigIsManualCubeStart() {
        return configuration.isManualCubeStart();
    }

    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigMultiDimensionalQuerySizeLimit()
     * @return int
     */
    @Override
    public int getConfigMultiDimensionalQuerySizeLimit() {
        return configuration.getMultiDimensionalQuerySizeLimit();
    }
    
    @Override
    public int getConfigMaxJVMHeapSize() {
        return configuration.getMaxJVMHeapSize();
    }
    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigMemberCacheFolder()
     * @return String
     */
    @Override
    public String getConfigMemberCacheFolder() {
        return configuration.getMemberCacheFolder();
    }    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigResultSetCacheFolder()
     * @return String
     */
    @Override
    public String getConfigResultSetCacheFolder() {
        return configuration.getResultSetCacheFolder();
    }
    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigResultSetCacheEncrypted()
     * @return boolean
     */
    @Override
    public boolean getConfigResultSetCacheEncrypted() {
        return configuration.isResultSetCacheEncrypted();
    }
    
 
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#setConfigResultSetCacheEncrypted(boolean)
     * @param value
     */
    @Override
    public void setConfigResultSetCacheEncrypted(boolean value) {
        configuration.setResultSetCacheEncrypted(value);
    }

    
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getConfigResultSetCacheQueryTimeThreshold()
     * @return int
     */
    @Override
    public int getConfigResultSetCacheQueryTimeThreshold() {
        return configuration.getResultSetCacheQueryTimeThreshold();
    }
 
    /**
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#setConfigResultSetCacheQueryTimeThreshold(int)
     * @param value
     */
    @Override
    public void setConfigResultSetCacheQueryTimeThreshold(int value) {
        configuration.setResultSetCacheQueryTimeThreshold(value);
    }

    
    public ROLAPCubeConfiguration getCubeConfiguration(String name) {
        return configuration.getCubeConfiguration(name);
    }

    public ROLAPCubeConfiguration createCubeConfiguration(String cubeName, boolean isVirtual)
    {
        return configuration.createCubeConfiguration(cubeName, isVirtual);
    }

    /**
     * Keep a map of all plans that are associated with a given cube.
     * This is so that if the cube is invalidated (stopped or otherwise cleared), the plans can also be cleared.
     * @param plannedQuerySet
     * @param cube
     */
    public void associatePlanToCube(PlannedV5QuerySet plannedQuerySet, ROLAPCube cube)
    {
        // Null arguments are rejected early, because ConcurrentHashMap cannot hold null keys.
        if (null == cube)
            throw new IllegalArgumentException("cube was null.");
        if (null == plannedQuerySet)
            throw new IllegalArgumentException("plannedQuerySet was null.");
        WeakHashSet<PlannedV5QuerySet> planSet = getOrCreatePlanSetForCube(cube);
        // Thread safety is also handled by synchronizing on the plan set.
        synchronized(planSet) 
        {
            // Plans are held weakly, so a plan no one else references can be collected without an
            // explicit remove.
            planSet.add(plannedQuerySet);
        }
    }

    private WeakHashSet<PlannedV5QuerySet> getOrCreatePlanSetForCube(ROLAPCube cube)
    {
        WeakHashSet<PlannedV5QuerySet> planSet = cubePlans.get(cube);
        if (null == planSet)
        {
            planSet = new WeakHashSet<PlannedV5QuerySet>();
            // putIfAbsent settles a race between two creators: the loser drops its own set and
            // uses the winner's, so all plans for a cube land in one set.
            WeakHashSet<PlannedV5QuerySet> tmp = cubePlans.putIfAbsent(cube, planSet);
            if (null != tmp)
            {
                planSet = tmp;
            }
        }
        return planSet;
    }
    
    /**
     * Clear any planned query sets associated with the specified cube.
     * This should be called when the cube is invalidated such that the caches are removed and caching objects cleared.
     * @param cube
     */
    public void clearPlansForCube(ROLAPCube cube)
    {
        try
        {
            WeakHashSet<PlannedV5QuerySet> planSet = cubePlans.get(cube);
            if (null != planSet)
            {
                QueryEngine queryEngine = QueryEngine.getInstance();
                synchronized (planSet) {
                    for (PlannedV5QuerySet plannedQuerySet : planSet)
                    {
                        // Entries can be null because the set holds its elements weakly.
                        if (null != plannedQuerySet)
                        {
                            // Clear caching of associated objects and remove
                            plannedQuerySet.setCacheable(false);
                            queryEngine.removePlanTree(plannedQuerySet);
                        }
                    }
                    planSet.clear();
                }
            }
        } 
        catch (Throwable e)
        {
            ROLAPCubeManager.INFO_LOGGER.log(LogLevel.ERROR, e);
        }
    }
    
   
    private interface IAdminAction {
        
        String getDescription(); 
        
        /**
         * Perform administrative action.
         * @param cube - cube to process
         * @param params - additional optional parameters.
         */
        void process(ROLAPCube cube, Object... params);
    }
    
    /**
     * Called when the configuration parameters are updated. Updates the xqe configuration with the new settings 
     */
    @Override
    public void configurationChanged(XQEConfigurationEvent e)
    {
        // Only process changed events with the rolap prefix.
        // Also, only the events after the update are handled, not the before as that is for rollback purpose
        if (e.isBeforeUpdate() || (e.getPropertyName().indexOf("rolap.") == -1) || e.getPropertyValue() == null) 
        {
            return;
        }
        
        String propertyName = e.getPropertyName();
        String propertyValue = (String)e.getPropertyValue();

        String parameterName = null;

        if (propertyName.equals("jvm.qsInitialJVMHeapSize"))
        {
            parameterName = ROLAPConfiguration.JVM_INITIAL_HEAP_SIZE_QNAME.getLocalPart();
        }
        else if (propertyName.equals("jvm.qsJVMHeapSizeLimit"))
        {
            parameterName = ROLAPConfiguration.JVM_MAX_HEAP_SIZE_QNAME.getLocalPart();
        }
        else if (propertyName.equals("jvm.qsAdditionalJVMArguments"))
        {
            parameterName = ROLAPConfiguration.JVM_ADDITIONAL_ARGS_QNAME.getLocalPart();
        }
        else if (propertyName.equals("rolap.qsManualCubeStart"))
        {
            parameterName = ROLAPConfiguration.MANUAL_CUBE_START_QNAME.getLocalPart();
        }
        else if (propertyName.equals("rolap.qsMultiDimensionalQuerySizeLimit"))
        {
            parameterName = ROLAPConfiguration.QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart();
        }
        else if (propertyName.equals("rolap.qsROLAPMemberCacheAliasRoot"))
        {
            parameterName = ROLAPConfiguration.MEMBER_CACHE_FOLDER_QNAME.getLocalPart();
        }
        else if (propertyName.equals("rolap.qsROLAPCubeAdministrationCommandTimeout"))
        {
            parameterName = ROLAPConfiguration.ADMIN_COMMAND_TIMEOUT_QNAME.getLocalPart();
        }
        else if (propertyName.equals("rolap.qsResultSetCacheQueryTimeThreshold"))
        {
            parameterName = ROLAPConfiguration.RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.getLocalPart();
        }

        // parameterName stays null when the property is not one of the eight mapped names,
        // including "rolap.cubeconfigurations"; that null is passed to the local-config check as
        // is.
        boolean isParameterSpecifiedInLocalConfigFile = configuration.isParameterSpecifiedInLocalConfigFile(parameterName);
        // A value fixed in the local xqe.rolap.dev.config.xml file wins over a change pushed from
        // the central configuration; the pushed value is only logged and then dropped.
        if (isParameterSpecifiedInLocalConfigFile)
        {
            INFO_LOGGER.log(String.format("The request to set the parameter \"%s\" to the value \"%s\" is being ignored because the parameter is specified in xqe.rolap.dev.config.xml.",
                    parameterName, propertyValue));
            return;
        }

        INFO_LOGGER.log(LogLevel.INFO, "[Updating a ROLAP configuration parameter: "+ propertyName + "="+propertyValue+"] ");
        INFO_LOGGER.log("[Before: ROLAP configuration: "+configuration.dump() + "]  ");

        try
        {
            if (propertyName.equals("jvm.qsInitialJVMHeapSize"))
            {
                configuration.setInitialJVMHeapSize(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals("jvm.qsJVMHeapSizeLimit"))
            {
                configuration.setMaxJVMHeapSize(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals("jvm.qsAdditionalJVMArguments"))
            {
                configuration.setAdditionalJVMArgs(propertyValue);                    
            }
            else if (propertyName.equals("rolap.qsManualCubeStart"))
            {
                configuration.setManualCubeStart(Boolean.parseBoolean(propertyValue));
             }
            else if (propertyName.equals("rolap.qsMultiDimensionalQuerySizeLimit"))
             {
                 configuration.setMultiDimensionalQuerySizeLimit(Integer.parseInt(propertyValue));
             }
            else if (propertyName.equals("rolap.qsROLAPMemberCacheAliasRoot"))
             {
                 configuration.setMemberCacheFolder(propertyValue);
                 
             }
            else if (propertyName.equals("rolap.qsROLAPCubeAdministrationCommandTimeout"))
             {
                 configuration.setAdminCommandTimeout(Integer.parseInt(propertyValue));
             }
            else if (propertyName.equals("rolap.qsResultSetCacheQueryTimeThreshold"))
             {
                 configuration.setResultSetCacheQueryTimeThreshold(Integer.parseInt(propertyValue));
             }
             else if (propertyName.equals("rolap.cubeconfigurations"))
             {
             	// Cube configurations are applied only when Content Manager is reachable, or when
             	// the last configure request was a reconfigure. Otherwise the pushed cube list is
             	// ignored.
             	if (isCMRunning()) {
                 	try { 		
                 		// cube config updated, refresh any cubes in the configuration
                 		configuration.updateCubeConfigurations(propertyValue);
                 		refreshConfiguredCubes(); // Handles adds and deletes for all entries in the configuration
                 	}
                 	catch (Exception cubeEx) 
                 	{
                 		INFO_LOGGER.log(LogLevel.ERROR, "[Exception occured when processing cube configurations (Exception :"+cubeEx.getMessage() + ")] ");
                 	}
                 	// startEnabledCubes runs even when refreshing the cube list failed. Its
                 	// compare-and-set means the enabled cubes are auto-started only on the first
                 	// such event.
                 	startEnabledCubes();
             	}
              }
        }
        catch (Exception ex)
        {
            INFO_LOGGER.log(LogLevel.ERROR, "[Exception occurs when processing '"+ propertyName +"' with value '"+propertyValue + "' (Exception :"+ ex.getMessage()+")]");
        }
        INFO_LOGGER.log("[After: ROLAP configuration: "+configuration.dump() + "]   ");
    } 
    
    private boolean isCMRunning()
    {
    	// cmAvailable is cached only once it becomes true. A reconfigure request returns true
    	// without setting the cache, so the next call checks again.
    	if (!cmAvailable)
        {
              XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	          String lastConfigureRequestType = xqeConfiguration.getStringProperty("lastConfigureRequestType", "configure");
	          boolean isReconfigureRequest = "reconfigure".equals(lastConfigureRequestType);
	          if ( isReconfigureRequest )
	          {
	        	  return true;
	          }
              cmAvailable = ContentManager.isRunning();
        }
    	return cmAvailable;
    }

    /**
     * @param cubeNames - list of cube names to start.
     */
    public AdminCommandManagerTask startCubes(List<String> cubeNames) {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        // An empty selection returns null instead of a task; callers must check for null.
        if( cubes.size() == 0 ) {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeStartAction);
        try {
            // A submit failure, such as a shut-down or null executor, is only logged. The task is
            // still returned but will never run, so isDone stays false.
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeStartAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }     
        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to start.
     * @param startingOnStartup - whether the cubes are started on startup.
     */
    public AdminCommandManagerTask forceStartCubes(List<String> cubeNames, boolean startingOnStartup)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeForceStartAction, 
                                            startingOnStartup);
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeForceStartAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }        
        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to stop.
     */
    public AdminCommandManagerTask stopCubes(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeStopAction);
        
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeStopAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        } 
        
        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to forcefully stop.
     */
    public AdminCommandManagerTask forceStopCubes(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeForceStopAction);
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeForceStopAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        } 
    
        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to restart.
     */
    public AdminCommandManagerTask restartCubes(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeRestartAction);
        try 
        {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeRestartAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) 
        {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         

        return cubeManagerTask;    
    }

    /**
     * @param cubeNames - list of cube names where member cache is cleared and refreshed.
     */
    public AdminCommandManagerTask refreshCubeMemberCache(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mMemberCacheRefreshAction);
        try 
        {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mMemberCacheRefreshAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) 
        {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        } 

        return cubeManagerTask;    
    }

    /**
     * @param cubeNames - list of cube names where data cache is cleared.
     */
    public AdminCommandManagerTask refreshCubeDataCache(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mDataCacheClearAction);
        try 
        {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mDataCacheClearAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) 
        {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         

        return cubeManagerTask;   
    }

    /**
     * @param cubeNames - list of cube names where security is refreshed
     */
    public AdminCommandManagerTask refreshCubeSecurity(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mSecurityRefreshAction);
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mSecurityRefreshAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         

        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to clear workload
     */
    public AdminCommandManagerTask clearCubeWorkloadLog(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeClearWorkloadLogAction);
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeClearWorkloadLogAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         

        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to pause
     */
    public AdminCommandManagerTask pauseCubes(List<String> cubeNames)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubePauseAction);        
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubePauseAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         
        
        return cubeManagerTask;
    }

    /**
     * @param cubeNames - list of cube names to load
     * @param tid - transaction id
     */
    public AdminCommandManagerTask incrementallyLoadCubes(List<String> cubeNames, String tid)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        if( cubes.size() == 0 )
        {
            return null;
        }
        AdminCommandManagerTask cubeManagerTask = 
                new AdminCommandManagerTask(cubes, mCubeIncrementalLoadAction, tid);
        try {
            mAdminTaskService.submit(cubeManagerTask);
            INFO_LOGGER.log(String.format(TASK_SUBMITTED, mCubeIncrementalLoadAction.getDescription(), cubes.toString()));
        }
        catch( Exception ex ) {
            INFO_LOGGER.log(LogLevel.ERROR, ex);
        }         
        
        return cubeManagerTask;

     }
    
    public void disableResultSetCache(List<String> cubeNames, boolean disable)
    {
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        for (ROLAPCube cube : cubes)
        {
            cube.setConfigIsDisableResultSetCache(disable);
        }
    }

    
    /**
     * @param cubeNames - list of cube names to add
     */
    public void addCubes(List<String> cubeNames)
    {
        if ((cubeNames == null) || (cubeNames.isEmpty()))
        {
            return;
        }

        for (String cubeName : cubeNames)
        {
            addCube(cubeName);
        }
    }
    

    /**
     * @param cubeNames - list of cube names to delete; if null or empty, all known cubes are deleted
     */
    public void deleteCubes(List<String> cubeNames)
    {
        if( cubeNames == null || cubeNames.isEmpty() )
        {
            cubeNames = new ArrayList<String>();
            Collection<ROLAPCube> cubes = knownCubes.cubeInstances();
            for (ROLAPCube cube : cubes)
            {
                cubeNames.add(cube.getName());
            }
        }
        
        for (String cubeName : cubeNames)
        {
            deleteCube(cubeName);
        }
    }

    
    /**
     * @param propertyName - property name
     * @param propertyValue - property value
     * @param cubeNames - list of cube names, If the list is empty, property value is set for all cubes.
     */
    public void setCubeProperty(String propertyName, String propertyValue, List<String> cubeNames ) 
    {        
        List<ROLAPCube> cubes = processCubeList(cubeNames);
        
        for( ROLAPCube cube : cubes ) 
        {
            if (propertyName.equals(ROLAPConfiguration.DISABLED_QNAME.getLocalPart()))
            {
                cube.setConfigIsDisabled("true".equalsIgnoreCase(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.ENABLE_DYNAMIC_MEMBER_CACHING_QNAME.getLocalPart()))
            {
                cube.setConfigIsEnableDynamicMemberCaching("true".equalsIgnoreCase(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.DISABLE_RESULT_SET_CACHE_QNAME.getLocalPart()))
            {
                cube.setConfigIsDisableResultSetCache("true".equalsIgnoreCase(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.DISABLE_EXTERNAL_AGGREGATES_QNAME.getLocalPart()))
            {
                cube.setConfigIsDisableExternalAggregates("true".equalsIgnoreCase(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.AGGREGATE_LOGGING_ENABLED_QNAME.getLocalPart()))
            {
                cube.setConfigIsAggregateLoggingEnabled("true".equalsIgnoreCase(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart()))
            {
                // Integer.parseInt throws NumberFormatException on non-numeric text, and the cubes
                // already updated in this loop keep their new values.
                cube.setConfigMultiDimensionalQuerySizeLimit(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals(ROLAPConfiguration.MEMBER_CACHE_LIMIT_QNAME.getLocalPart()))
            {
                cube.setConfigMemberCacheLimit(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals(ROLAPConfiguration.PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getLocalPart()))
            {
                cube.setConfigPredicateThreshold(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals(ROLAPConfiguration.DATA_CACHE_SIZE_LIMIT_QNAME.getLocalPart()))
            {
                cube.setConfigMaxDataCacheSize(Integer.parseInt(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getLocalPart()))
            {
                cube.setConfigMaxAggregateCacheSize(Integer.parseInt(propertyValue));
            }
            else if (propertyName.equals(ROLAPConfiguration.RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getLocalPart()))
            {
                cube.setConfigResultSetCacheSizeLimit(Integer.parseInt(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.STARTUP_TRIGGER_NAME_QNAME.getLocalPart()))
            {
                cube.setConfigStartupTriggerName(propertyValue);
            }                 
            else if (propertyName.equals(ROLAPConfiguration.MAX_HIERARCHY_LOAD_THREADS_QNAME.getLocalPart()))
            {       
                cube.setConfigMaxHierarchyLoadThreads(Integer.parseInt(propertyValue));
            }                 
            else if (propertyName.equals(ROLAPConfiguration.MAX_AGGREGATE_LOAD_THREADS_QNAME.getLocalPart()))
            {
                cube.setConfigMaxAggregateLoadThreads(Integer.parseInt(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.MEASURES_THRESHOLD_QNAME.getLocalPart()))
            {
                cube.setConfigMeasuresThreshold(Integer.parseInt(propertyValue));
            } 
            else if (propertyName.equals(ROLAPConfiguration.AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getLocalPart()))
            {
                cube.setConfigAutoAggrOptimization(propertyValue);
            }                 
            else if (propertyName.equals(ROLAPConfiguration.POST_IN_MEMORY_TRIGGER_NAME_QNAME.getLocalPart()))
            {
            	cube.setConfigPostInMemoryTriggerName(propertyValue);
            }                 
       }
    }
    
    /**
     * @param cubeNames - list of cube names
     */
    public ROLAPCubeStateResult getCubeState(List<String> cubeNames)
    {
        ROLAPCubeStateResult states = new ROLAPCubeStateResult();

        List<ROLAPCube> cubes = processCubeList(cubeNames);
        for (ROLAPCube cube : cubes)
        {
            states.setState(cube.getName(), cube.getState().toString());
        }
        
        ROLAPLog.logCubeStates("ROLAPCubes.Management", cubes);
        
        return states;
    }

    /**
     * @param cubeNames - list of cube names
     */
    public ROLAPCubeMetricResult getCubeMetrics(List<String> cubeNames)
    {
        ROLAPCubeMetricResult metrics = new ROLAPCubeMetricResult();

        List<ROLAPCube> cubes = processCubeList(cubeNames);
        for (ROLAPCube cube : cubes)
        {
            cube.getMetrics().getBusMetrics(metrics);
        }
        
        return metrics;
    }

    private List<ROLAPCube> processCubeList(List<String> cubeNames)
    {
        // A null or empty list of names means all known cubes
        List<ROLAPCube> cubes = new LinkedList<ROLAPCube>();
        // A null or empty name list means every known cube. A name that cannot be resolved throws,
        // so the whole batch is rejected before any task is submitted.
        if ((cubeNames == null) || (cubeNames.size() == 0))
        {
            for (ROLAPCube cube : knownCubes.cubeInstances())
            {
                cubes.add(cube);
            }
        }
        else
        {
            for (String cubeName : cubeNames)
            {
                // Checks CM if we can't find the one requested, see if the name was updated also.
                ROLAPCube cube = getAndUpdateCube(cubeName);
                cubes.add(cube);
            }
        }
        
        return cubes;
    }
    
    public void addAndStartCube(String cubeName)
    {
        addCube(cubeName);
        ROLAPCube cube = getCube(cubeName);
        // This blocks until the cube has started. getCube returns null if addCube failed without
        // throwing.
        cube.start();
        cube.waitForStart(false);
    }

    
    public void startCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.start();
        }
    }

    /**
     * Force starts the cube.
     * @param cubeName The name of the cube to start.
     */
    public void forceStartCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.forceStart();
        }
    }

    /**
     * Stops the cube.
     * @param cubeName The name of the cube to stop.
     */
    public void stopCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.stop();
        }
    }
    
    /**
     * Calls getCube, and the cube isn't found then we refresh the loaded list of names from CM (which may have been updated) and try to get the cube again.
     * This function is private because it doesn't satisfy an interface call, and the code is shared.
     * @param cubeName
     */
    private ROLAPCube getAndUpdateCube(String cubeName)
    {
        // Lookup falls back to reloading the cube info from CM, so a cube renamed in CM is still
        // found under its new name. A load failure is kept as the cause in case the cube is never
        // found.
        Exception savedEx = null;
        
        ROLAPCube cube = getCube(cubeName);
        if (cube != null)
            return cube;
        
        ROLAPLog.log("ROLAPCubes.Info", "Could not find cube '" + cubeName + "', reloading cube names from CM to see if a new name was added");
        ROLAPCube.ROLAPCubeInfo cubeInfo = null;
        try
        {
            cubeInfo = ROLAPCube.loadCubeInfo(cubeName);
        }
        catch(Exception e)
        {
            savedEx = e;
            // Keep the exception until we make one more attempt
        }
        
        if (cubeInfo != null)
        {
            // The default name from CM is tried next. On a match, all of the cube's current names
            // are registered again before it is returned.
            cube = getCube(cubeInfo.getDefaultName());
            if (cube != null)
            {
                // The cube was renamed, so refresh its names rather than failing.
                updateCubeInfo(cube.getName(), cube, cubeInfo);
                return cube;
            }
        }
        
        // If we still haven't found the cube, then throw the exception in the cube manager (above that is left to the caller).
        throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindCube, savedEx, new ROLAPCubeNameWrapper(cubeName));
    }

    public void forceStopCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.forceStop();
        }
    }
    
    public void refreshCubeMemberCache(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.refreshMemberCache();
        }
    }
    
    public void clearCubeDataCache(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.clearDataCache();
        }
    }
    
    public void refreshCubeSecurity(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.refreshSecurity();
        }
    }
    
    public void clearWorkloadLog(String cubeName) 
    {

        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.clearWorkloadLog();
        }
    }
    
    public void pauseCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.pause();
        }
    }
    
    public void incrementallyLoadCube(String cubeName, String tid)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        {
            cube.incrementallyLoad(tid);
        }        
    }
    
    /**
     * Attempts safe access to the specified cube.
     * 
     * @param cubeName The name of the cube to safely access.
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube#reserve()
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube#unreserve(ROLAPCubeReservation)
     * 
     * @return A reservation object which corresponds to the obtained reservation.
     * 
     * @throws XQERuntimeException Is thrown if a cube with the specified name could not be found, or a cube with the specified name could be found, but a 
     * reservation could not be taken.
     */
    public ROLAPCubeReservation reserveCube(String cubeName)
    {
        ROLAPCube cube = getAndUpdateCube(cubeName);
        // The reservation must later be handed back to unreserveCube.
        return cube.reserve();
    }
    
    /**
     * Unreserves a cube reserved by the reserveCube api function.
     * @param reservation A reservation instance from reserveCube.
     *
     * @see #reserveCube(String)
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube#reserve()
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube#unreserve(ROLAPCubeReservation)
     */
    public void unreserveCube(ROLAPCubeReservation reservation)
    {
        reservation.getCube().unreserve(reservation);
    }

    /**
     * Get the state of all the cubes. 
     * @see com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManagerMBean#getCubeStates()
     * @return A collection of the cube state results.
     */
    @Override
    public ROLAPCubeStateResult getCubeStates() 
    {
        return getCubeState((List<String>)null);
    }    

    /**
     * The set of cubes currently known by this manager instance.
     * @return Collection<ROLAPCube> Return a new collection which contains by value the entries known by this map.
     */
    public Collection<ROLAPCube> getCubes()
    {
        return knownCubes.cubeInstances();
    }
    
    public DirectByteBufferPool getBufferPool() {
        return mBufferPool;
    }

    
    /**
     * Used by asynch tasks to initialize the total time to wait.
     * @return long the admin command timeout in milliseconds.
     */
    public static long setUpAdminWait() {
        // The admin command timeout is configured in seconds; for example, 30 becomes 30000 ms.
        return TimeUnit.SECONDS.toMillis(
                getInstance().getConfigActualAdminCommandTimeout());
    }
    
    
    /**
     * Used by asynch tasks to perform resettable blocks.
     * @param remaining The remaining wait period.
     * @param waitObj The object to wait on.
     * @return the remaining wait period after this wait.
     */
    public static long adminWait(long remaining, Object waitObj) {
        long waitTime = remaining;
        // Each wait is capped at WAIT_TIME (5000 ms), so callers can check their state again. For
        // example, with 12000 ms remaining the waits run 5000, 5000, then 2000.
        if (waitTime > ROLAPCubeManager.WAIT_TIME) {
            waitTime = ROLAPCubeManager.WAIT_TIME;
        }
        long start = System.nanoTime();
        synchronized (waitObj) {
            try {
                waitObj.wait(waitTime);
            }
            catch (InterruptedException ex) {
                // An interrupt during the wait becomes OperationCanceledException, so the admin
                // command is reported as canceled.
                throw new OperationCanceledException();
            }
        }
        // The result can go negative after an overrun or a late wake-up. Callers should stop when
        // it is 0 or less.
        return remaining - TimeUnit.NANOSECONDS.toMillis(
                (System.nanoTime() - start));
    }

    /**
     * Updates to remaining wait time based on the original startTime.
     * @param waitTime Calculation of remaining wait time.
     * @param startTime Initial start time to measure from.
     */
    public static void updateRemainingWaitTime(AtomicLong waitTime, long startTime) 
    {
        // The elapsed time is measured from the original start, not the last update. For example,
        // 10000 ms with 3000 ms gone leaves 7000, and anything past the limit is clamped to 0.
        long remainingTime = waitTime.get() - TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime));
        if (remainingTime < 0) {
            waitTime.set(0);
        }
        else {
            waitTime.set(remainingTime);
        }
    }

    /**
     * Used by asynch tasks to notify a task is completed.
     * @param waitObj The object to notify about completion.
     */
    public static void adminNotify(Object waitObj) {
        synchronized (waitObj) {
            waitObj.notifyAll();
        }
    }

    /**
     * Result returned from asynch task to indicate success, failure or cancel.
     */
    public enum AdminCommandResult {
        SUCCEEDED,
        CANCELED,
        FAILED
    }
 
    /**
     * Implements a task to run admin operations in a thread pool.
     */
    public final static class AdminCommandManagerTask implements Callable<Object>
    {
        private final List<ROLAPCube> cubes;
        private final IAdminAction action;
        private final Object[] params;
        /**
         * done is written by the pool thread and read by other threads without volatile or
         * locking; waiters rely on adminNotify's monitor to see the change.
         */
        private boolean done;
        private final ROLAPCubeCommandResult cubeResult = new ROLAPCubeCommandResult();
        
        /**
         * Create an asynch task without additional parameters.
         * @param cubeList
         * @param cubeAction
         */
        public AdminCommandManagerTask(List<ROLAPCube> cubeList, IAdminAction cubeAction)
        {
            this(cubeList, cubeAction, new Object[0]);
        }
        
        /**
         * Create an asynch task to perform administrative operation.
         * @param cubeList Cubes to apply operation to.
         * @param cubeAction The operation to run.
         */
        public AdminCommandManagerTask(List<ROLAPCube> cubeList, IAdminAction cubeAction, Object ... par)
        {
            cubes = cubeList;
            action = cubeAction;
            params = par;
        }

        /**
         * Has the asynch task been completed. Completed means all child tasks are done also.
         * @return boolean Is the task completed (True) or not (False).
         */
        public boolean isDone() {
            return done;
        }
        
        /**
         * Get the result of the asynch task.
         * @return ROLAPCubeCommandResult An ordered set of sub results indicating status of running a cube operation. 
         */
        public ROLAPCubeCommandResult getResult() {
            return cubeResult;
        }
        
        /**
         * Runs the action for each cube in its own thread, waits for all of them and records their results.
         * Waiters are notified when the task is done.
         */
        public Object call() throws Exception
        {
            INFO_LOGGER.log(String.format("Started %s manager task, cubes=%s", action.getDescription(), cubes.toString()));
            
            if( cubes.size() > 0 ) {
                ExecutorService executorService = 
                        Executors.newFixedThreadPool(cubes.size());                    
                try {
                    List<Future<Object>> cubeFutures = new LinkedList<Future<Object>>();
                    for( ROLAPCube cube : cubes ) {
                        CubeAdminTask cubeTask = 
                                new CubeAdminTask(cube, action, params);
                        Future<Object> cubeFuture = 
                                executorService.submit(cubeTask);
                        cubeFutures.add(cubeFuture);
                        INFO_LOGGER.log(String.format("Manager task submitted %s task for cube %s", action.getDescription(), cube.getName()));
                    }
                    int cubeCount = cubes.size();
                    // Results are gathered in list order; cubeFutures is filled in the same order
                    // as cubes, so matching by index holds.
                    for( int cubeIndex = 0; cubeIndex < cubeCount; cubeIndex++ ) {
                        ROLAPCube cube = cubes.get(cubeIndex);
                        Future<Object> cubeFuture = cubeFutures.get(cubeIndex);
                        String cubeName = cube.getName();
                        String statusMessage = String.format("Manager task retrieved the status of the %s task for cube %s.", action.getDescription(), cubeName);
                        try {
                            INFO_LOGGER.log(String.format("Manager task is retrieving the status of the %s task for cube %s", action.getDescription(), cubeName));
                            cubeFuture.get();
                            cubeResult.setCommandResult(cubeName, true, XQEMessages.getMessage(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, XQEMessages.getCurrProductLocale(), action.getDescription(), cubeName));
                            INFO_LOGGER.log(statusMessage + String.format("  The %s task was successful.", action.getDescription()));
                        } catch( InterruptedException ex ) {
                            // When the manager task is interrupted, every future not yet
                            // collected, from this index on, is canceled. The cancellation then
                            // rises as OperationCanceledException.
                            for( int cancelIndex = cubeIndex; 
                                 cancelIndex < cubeCount; cancelIndex++ ) {
                                Future<Object> futureToCancel = cubeFutures.get(cancelIndex);
                                if( !futureToCancel.isDone() ) {
                                    futureToCancel.cancel(true);
                                }
                            }
                            throw new OperationCanceledException();
                        } catch( CancellationException ex ) {
                            INFO_LOGGER.log(statusMessage + String.format("  The %s task was canceled.", action.getDescription()));
                            cubeResult.setCommandResult(cubeName, false, XQEMessages.getMessage(XQEMessageKeys.ROL_CubeAdminCommandWasCanceled, XQEMessages.getCurrProductLocale(), action.getDescription(), cubeName));
                        }  catch( ExecutionException ex ) {
                            Throwable cause = ex.getCause();
                            INFO_LOGGER.log(statusMessage + String.format("  The %s task failed with the exception: ", action.getDescription()), cause);
                            // A failing cube records its cause's message and the loop goes on, so
                            // one failure does not hide the results of the other cubes.
                            cubeResult.setCommandResult(cubeName, false, cause.getMessage());
                        }
                    }
                } finally {
                    executorService.shutdownNow();
                    // done is set and waiters are notified even after a failure or cancellation.
                    // This happens only when there was at least one cube.
                    done = true;
                    adminNotify(this);
                }
            }
            
            INFO_LOGGER.log(String.format("Finished %s manager task, cubes=%s", action.getDescription(), cubes.toString()));
            return null;
        }
    }
    
    /**
     * Implements a task to run an admin action on a cube.
     */
    private final static class CubeAdminTask implements Callable<Object>
    {
        private final ROLAPCube cube;
        private final IAdminAction action;
        private final Object[] params;

        CubeAdminTask(ROLAPCube c, IAdminAction a, Object ... par)
        {
            cube = c; 
            action = a;
            params = par;
        }
        
        public Object call() throws Exception
        {
            INFO_LOGGER.log(String.format("Started %s task, cube=%s", action.getDescription(), cube.getName()));
            action.process(cube, params);
            INFO_LOGGER.log(String.format("Finished %s task, cube=%s", action.getDescription(), cube.getName()));
            return null;
        }  
    }
    
    private final IAdminAction mCubeStartAction = new IAdminAction() {
        public String getDescription() { return "cube start"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.start();
        }                
    };
    
    private final IAdminAction mCubeForceStartAction = new IAdminAction() {
        public String getDescription() { return "cube start with source cubes"; }
        public void process(ROLAPCube cube, Object ... params) {
            // params[0] must be a Boolean; only forceStartCubes supplies it.
            cube.forceStart((Boolean) params[0]);
        }                
    };
            
            
    private final IAdminAction mCubeStopAction = new IAdminAction() {
        public String getDescription() { return "cube stop"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.stop();
        }                
    };
    
    private final IAdminAction mCubeForceStopAction = new IAdminAction() {
        public String getDescription() { return "immediate cube stop"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.forceStop();
        }                
    };
    
        
    
    private final IAdminAction mCubeRestartAction = new IAdminAction() {
        public String getDescription() { return "cube restart"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.restart();
        }                
    };
    
    private final IAdminAction mDataCacheClearAction = new IAdminAction() {
        public String getDescription() { return "data cache clear"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.clearDataCache();
        }                
    };
    
    private final IAdminAction mMemberCacheRefreshAction = new IAdminAction() {
        public String getDescription() { return "member cache refresh"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.refreshMemberCache();
        }                
    };

    private final IAdminAction mSecurityRefreshAction = new IAdminAction() {
        public String getDescription() { return "security refresh"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.refreshSecurity();
        }                    
    };

    private final IAdminAction mCubeClearWorkloadLogAction = new IAdminAction() {
        public String getDescription() { return "clear workload log"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.clearWorkloadLog();
        }                
    };

    private final IAdminAction mCubePauseAction = new IAdminAction() {
        public String getDescription() { return "cube pause"; }
        public void process(ROLAPCube cube, Object ... params) {
            cube.pause();
        }                
    };
    
    private final IAdminAction mCubeIncrementalLoadAction = new IAdminAction() {
        public String getDescription() { return "incremental cube load"; }
        public void process(ROLAPCube cube, Object ... params) {
            // Without a transaction id, an incremental load is requested with null.
            if( params.length > 0 ) {
                cube.incrementallyLoad((String) params[0]);
            }
            else {
                cube.incrementallyLoad(null);
            }
        }                
    };
    
    public SecurityManagerFactory getSecurityManagerFactory()
    {
        return securityManagerFactory;
    }

    public void setSecurityManagerFactory(SecurityManagerFactory newSecurityManagerFactory)
    {
        securityManagerFactory = newSecurityManagerFactory;
    }

    public String getInternalDispatcherURI() throws CCLConfigurationException
    {
        if (internalDispatcherURI == null)
        {
            ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
            internalDispatcherURI = cclConfig.getValue("internalDispatcher", false);
        }

        return internalDispatcherURI;
    }

    public String getInternalDispatcherGuid() throws Exception
    {
        if( this.internalDispatcherGuid == null)
        {
            // The guid lookup is lazy and cached only on success; a failure throws and is tried
            // again on the next call.
            this.internalDispatcherGuid = getInternalDispatcherGuidFromCM();
        }
        return this.internalDispatcherGuid;
    }

    private String getInternalDispatcherGuidFromCM() throws Exception
    {
        String dispatcherURI = getInternalDispatcherURI();
        ROLAPCubeManager.INFO_LOGGER.log(LogLevel.TRACE, "Getting guid of internal dispatcher \""+dispatcherURI+"\" from CM.");
        NodeID dispatcherNodeID = NodeID.getNodeID(dispatcherURI);
        InetAddress dispatcherInetAddress = null;
        String dispatcherHostFromNodeID = dispatcherNodeID.getHost();
        // A "localhost" dispatcher is resolved to the real local address, so its names can match
        // the host that CM stores.
        if( LOCALHOST.equalsIgnoreCase(dispatcherHostFromNodeID) )
        {
            dispatcherInetAddress = InetAddress.getLocalHost();
        }
        else
        {
            dispatcherInetAddress = dispatcherNodeID.getHostInetAddress();
        }
        String dispatcherHostName = dispatcherInetAddress.getHostName();
        String dispatcherCanonicalHostName = dispatcherInetAddress.getCanonicalHostName();
        String dispatcherHostAddress = dispatcherInetAddress.getHostAddress();
        int dispatcherPort = dispatcherNodeID.getPort();
        String dispatcherContext = dispatcherNodeID.getContext();
        // Host, canonical host and IP address forms are all tried, each written as host:port
        // followed by the context. For example, host "h", port 9300 and context "/p2pd" give
        // "h:9300/p2pd".
        String dispatcherHostNamePortContext = dispatcherHostName+COLON+dispatcherPort+dispatcherContext;
        String dispatcherCanonicalHostNamePortContext = dispatcherCanonicalHostName+COLON+dispatcherPort+dispatcherContext;
        String dispatcherHostAddressPortContext = dispatcherHostAddress+COLON+dispatcherPort+dispatcherContext;
        if( ROLAPCubeManager.INFO_LOGGER.isOn(LogLevel.TRACE) )
        {
            String orString = DOUBLE_QUOTE+" or "+ DOUBLE_QUOTE;
            ROLAPCubeManager.INFO_LOGGER.log(LogLevel.TRACE, "Searching for "+CM_PROPERTY_DISPATCHER_PATH+" containing "+DOUBLE_QUOTE+dispatcherHostNamePortContext+orString+dispatcherCanonicalHostNamePortContext+orString+dispatcherHostAddressPortContext+DOUBLE_QUOTE);
        }
        String dispatcherGuid = null;
        Exception innerException = null;
        try
        {
            List<CMClass> cmClassList = ContentManager.getProperties("/configuration/descendant::dispatcher", CM_PROPERTY_DISPATCHER_PATH, CM_PROPERTY_DISPATCHER_ID);
            for( CMClass cmClass : cmClassList )
            {
                if( cmClass.getCMClassName().equals("cm:dispatcher") )
                {
                    Element itemElement = cmClass.getItemElement();
                    Element currentDispatcherPathElement = itemElement.element(CM_PROPERTY_DISPATCHER_PATH);
                    Element currentDispatcherPathValueElement = currentDispatcherPathElement.element(ELEMENT_NAME_VALUE);
                    String currentDispatcherPath = currentDispatcherPathValueElement.getText();
                    ROLAPCubeManager.INFO_LOGGER.log(LogLevel.TRACE, "Processing dispatcher "+DOUBLE_QUOTE+currentDispatcherPath+DOUBLE_QUOTE);
                    // If "://" is missing, indexOf gives -1 and the index becomes 2, so the first
                    // two characters of the path are dropped.
                    int indexOfHostPortContext = currentDispatcherPath.indexOf(PROTOCOL_HOST_SEPARATOR)+PROTOCOL_HOST_SEPARATOR.length();
                    String currentDispatcherHostPortContext = currentDispatcherPath.substring(indexOfHostPortContext);
                    // The first dispatcher whose path after the protocol matches any form,
                    // ignoring case, supplies the guid.
                    if( currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherHostNamePortContext)||
                        currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherCanonicalHostNamePortContext)||
                        currentDispatcherHostPortContext.equalsIgnoreCase(dispatcherHostAddressPortContext)
                      )
                    {
                        Element currentDispatcherIDElement = itemElement.element(CM_PROPERTY_DISPATCHER_ID);
                        Element currentDispatcherIDValueElement = currentDispatcherIDElement.element(ELEMENT_NAME_VALUE);
                        dispatcherGuid = currentDispatcherIDValueElement.getText();
                        break;
                    }
                }
            }
        }
        catch( Exception e )
        {
            innerException = e;
            // Exceptions from the try block that occur before we print an error will be used as the inner exception
        }
        // No match and a CM error are reported the same way; any CM exception is attached as the
        // cause.
        if( dispatcherGuid == null ) 
        {
            /*
             * If the dispatcherGuid is still null then the try block had an exception or did not find a matching dispatcher.
             */
            String andString = DOUBLE_QUOTE+" and "+ DOUBLE_QUOTE;
            ROLAPCubeManager.INFO_LOGGER.log(
                    LogLevel.ERROR,
                    "Failed to retrieve guid of dispatcher with URI "+DOUBLE_QUOTE+dispatcherURI+DOUBLE_QUOTE+
                    " from CM using search string "+DOUBLE_QUOTE+dispatcherHostNamePortContext+andString+dispatcherCanonicalHostNamePortContext+andString+dispatcherHostAddressPortContext+
                    DOUBLE_QUOTE, 
                    innerException);
            throw new XQERuntimeException(XQEMessageKeys.ROL_DispatcherGuidCouldNotBeRetrieved, innerException, dispatcherURI);
        }
        return dispatcherGuid;
    }

    public LockManager getLockManager()
    {
        return lockManager;
    }

    public long getLockWaitTime() {
        return lockWaitTime;
    }

    public ExecutorService createHierarchyLoadExecutorService(int loadTaskCount, int maxLoadThreads) {
        return createExecutorService(loadTaskCount, maxLoadThreads);
    }

    public ExecutorService createAggregateLoadExecutorService(int loadTaskCount, int maxLoadThreads) {
        return createExecutorService(loadTaskCount, maxLoadThreads);
    }
    
    private ExecutorService createExecutorService(int loadTaskCount, int maxTasks)
    {
        // The thread count is the smaller of the task count and the cap, but never below 1. For
        // example, 3 tasks with a cap of 8 give 3, and 0 tasks give 1.
        int concurrencyLevel = Math.min(loadTaskCount, maxTasks);
        concurrencyLevel = Math.max(concurrencyLevel, 1);
        ExecutorService executorService = Executors.newFixedThreadPool(concurrencyLevel);
        return executorService;
    }

    /**
    * Performs maintenance on all loaded cubes, ensuring that resources are recoverable in a reasonable time.
    */
    public void maintain() {

        for (ROLAPCube cube: knownCubes.cubeInstances()){
	       	 cube.maintain();
        }
      
    }
    
    public void updateCubeInfo(String name, ROLAPCube cube, ROLAPCube.ROLAPCubeInfo cubeInfo)
    {
        knownCubes.put(name, cube, cubeInfo);
    }

    private static double getCubeletFreePercentage() 
    {
        double pctToFree = DEFAULT_PCT_TO_FREE; 
        try
        {
            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            Integer freePct = xqeConfig.getIntegerProperty("general.memoryMonitor.dcLowMemoryFreeDataCachePct", null);
            if (freePct != null)
            {
                // The percentage is turned into a fraction. For example, 50 becomes 0.5. Values
                // outside 0 to 100 keep the 0.8 default.
                double calcPctToFree = freePct / ONE_HUNDRED;
                if (calcPctToFree >= 0.0 && calcPctToFree <= 1.0)
                    pctToFree = calcPctToFree;
            }
        }
        catch(ConversionException e)
        {
            pctToFree = DEFAULT_PCT_TO_FREE; // Accept the default on a conversion exception
        }
        
        return pctToFree;
    }

    // Asks all running cubes to release a portion of their data cache cubelets after a critical low memory notification,
    // and logs the request together with the number of previous notifications.
    public void clearCaches()
    {
        double freeCubeletPct = getCubeletFreePercentage();
        int numCubesThatHadDataCacheFreed = 0;
        // A configured 0% skips freeing, but the notification is still logged and counted.
        if (freeCubeletPct > 0.)
        {
            for (ROLAPCube cube : getRunningCubes()) 
            {
                ROLAPDataCache dataCacheContainer = cube.getCurrentDataCache();
                if (dataCacheContainer != null) 
                {
                    IBlockTupleStorage dataCache = dataCacheContainer.getBlockTupleStorage();
                    if (dataCache != null)
                    {
                        // The cast assumes every running cube's block tuple storage is a
                        // CubeletStorage.
                        CubeletMaintenanceService.getInstance().maintain((CubeletStorage)dataCache, freeCubeletPct);
                        ++numCubesThatHadDataCacheFreed;
                    }
                }
            }
        }
        
        String logMsg = "Requested that " + (freeCubeletPct * ONE_HUNDRED) + "% of data cache cubelets in " + numCubesThatHadDataCacheFreed +
            " cubes be released due to a critical low memory situation.";
        // The counters are read and updated without synchronization. The message reports the
        // notifications before this one and the time of the previous one.
        if (numTotalCriticalNotifications > 0)
        {
            Date d = new Date(timeLastCriticalNotification);
            DateFormat df = DateFormat.getDateTimeInstance();
            logMsg = logMsg + "  There have been " + numTotalCriticalNotifications + " previous notifications, with the last one being at " + df.format(d);
        }
        
        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "ROLAPCubes.Info",LogLevel.WARN);
        logger.log(LogLevel.WARN, logMsg);
        
        ++numTotalCriticalNotifications;
        timeLastCriticalNotification = System.currentTimeMillis();
    }    
}
