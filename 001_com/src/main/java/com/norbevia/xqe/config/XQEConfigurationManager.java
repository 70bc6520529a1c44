package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.util.ExceptionUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Configuration management strategy for XQE.
 * 
 * This class is a singleton, that is, only one instance of this class exist in the JVM.
 * 
 */
public final class XQEConfigurationManager
{

    /** The configuration manager instance for this jvm */
    private static XQEConfigurationManager instance;
    /** A map between the "service enumeration" used as a key and the configuration settings */
    private Map<ServiceEnumeration, XQEConfiguration> configs;
    /** A timer to schedule config timer tasks for all services */
    private Timer timer;
    /** A lock to protect the configs */
    private ReadWriteLock configLock = new ReentrantReadWriteLock();


    /**
     * Private constructor. No need for users of this class to instantiate it, they just use the
     * getInstance methods to get the instance of this object.
     */
    private XQEConfigurationManager()
    {
        // A TreeMap keyed by the enum iterates services in declaration order.
        this.configs = new TreeMap<ServiceEnumeration, XQEConfiguration>();
        this.timer = null;
    }

    /**
     * Monitor entry to guarantee thread-safe singleton management
     * @return the configuration manager instance for the jvm.
     */
    public static synchronized XQEConfigurationManager getInstance()
    {
        // Lazy creation inside the synchronized method, so concurrent first calls get a single
        // manager.
        if (instance == null)
        {
            instance = new XQEConfigurationManager();
        }

        return instance;
    }

    /**
     * Return the XQE configuration for the current JVM
     * 
     * @return XQE configuration for the current JVM
     */
    public XQEConfiguration getOrCreateXQEConfiguration()
    {
        return getOrCreateXQEConfiguration(null);
    }

    /**
     * Return the XQE configuration for the current JVM
     * @param props (optional) properties used for configuration 
     * @return XQE configuration for the current JVM
     */
    public XQEConfiguration getOrCreateXQEConfiguration(Properties props)
    {
        XQEConfiguration config = null;
        try
        {
            // Check then create is not atomic; two threads can both see null and build a
            // configuration, and the last add wins.
            config = getInstance().getConfiguration(ServiceEnumeration.XQE);
            if (config == null)
            {
                ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
                try
                {
                    // CCL must be initialized before properties are read from it.
                    cclConfig.init();
                }
                catch (CCLConfigurationException e)
                {
                    throw new XQERuntimeException(e);
                }
                // Caller properties are used only when non-empty; otherwise they are derived from
                // CCL.
                if (props == null || props.isEmpty())
                {
                    props = CommonClassesFactory.createPropertiesFromCCLConfiguration(cclConfig, false);
                }
                config = CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props);
                // Registered before the steps below, so a failure in them still leaves the
                // configuration in place.
                getInstance().add(ServiceEnumeration.XQE, config);
                config.loadParameterAccessCoordinator();
                ROLAPConfiguration.logAdvancedSettings(props);
            }
        }
        catch (Throwable ex)
        {
            // Written to stderr as well because logging may not be set up this early.
            System.err.println("Error initializing XQE Configuration: "
                    + ExceptionUtil.getStackTrace(ex));

            throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex,
                "XQEConfigurationManager");
        }
        return config;        
    }

    /**
     * Get the current configuration for the given service enumeration
     * @param serviceType
     * @return Current Configuration for the given service type (can be null if there is none). 
     */
    public XQEConfiguration getConfiguration(ServiceEnumeration serviceType)
    {
        configLock.readLock().lock();
        try
        {
            return configs.get(serviceType);
        }
        finally
        {
            configLock.readLock().unlock();
        }
    }
    
    /**
     * Add configuration settings for the given service type. If the service type is already 
     * configured then the old configuration settings are replaced with the new ones. If the new 
     * config object is null then an instance of base XQE configuration is created and added instead.
     * @param serviceType
     * @param newConfig
     */
    public void add(ServiceEnumeration serviceType, XQEConfiguration newConfig)
    {
        configLock.writeLock().lock();
        try
        {
            // A null configuration is replaced by a base one built from empty properties, so the
            // map never holds null from this path.
            if (newConfig == null)
            {
                newConfig = CommonClassesFactory.createXQEConfiguration(serviceType, new Properties());
            }
            
            // New tasks are registered before the old configuration is unregistered, so timed work
            // is not interrupted during the swap.
            if (null != this.timer)
            {
                newConfig.registerTimerTasks(this.timer);
            }

            XQEConfiguration oldConfig = this.configs.put(serviceType, newConfig);
            if (null != oldConfig)
            {
                oldConfig.unregisterTimerTasks();
            }

        }
        finally
        {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Remove configuration settings for the given service type.
     * @param serviceType
     */
    public void remove(ServiceEnumeration serviceType)
    {
        configLock.writeLock().lock();
        try
        {
            XQEConfiguration config = this.configs.remove(serviceType);
            if (null != config)
            {
                config.unregisterTimerTasks();
            }
        }
        finally
        {
            configLock.writeLock().unlock();
        }
    }

    /**
     * Associate a new timer with the configurations and register their timer tasks with it
     * @param newTimer timer to associate with the configuration service
     * @return true if the timer was set, otherwise false if a timer is already set or the new timer is null
     */
    public boolean setTimer(Timer newTimer)
    {
        boolean result = false;
        configLock.writeLock().lock();
        try
        {
            // Only the first non-null timer is accepted; a second one is refused until resetTimer
            // clears the first.
            if ((null == this.timer) && (null != newTimer))
            {
                result = true;
                this.timer = newTimer;
                for (XQEConfiguration config : this.configs.values())
                {
                    if (null != config)
                    {
                        config.registerTimerTasks(newTimer);
                    }
                }
            }
        }
        finally
        {
            configLock.writeLock().unlock();
        }
        return result;
    }

    /**
     * unload the current timer instance.
     * @return true if a timer was unloaded
     */
    public boolean resetTimer()
    {
        // Reads the field without the lock; the locked comparison in the overload still guards
        // against a concurrent change.
        return resetTimer(this.timer);
    }

    /**
     * unload the given old timer instance if it was the current one.
     * @param oldTimer
     * @return true if the timer was unloaded
     */
    public boolean resetTimer(Timer oldTimer)
    {
        boolean result = false;
        configLock.writeLock().lock();
        try
        {
            // Compares by identity, so only the exact timer that was set can clear it.
            if ((null != this.timer) && (this.timer == oldTimer))
            {
                result = true;
                this.timer = null;
                for (XQEConfiguration config : this.configs.values())
                {
                    if (null != config)
                    {
                        config.unregisterTimerTasks();
                    }
                }
            }
        }
        finally
        {
            configLock.writeLock().unlock();
        }
        return result;
    }

}
