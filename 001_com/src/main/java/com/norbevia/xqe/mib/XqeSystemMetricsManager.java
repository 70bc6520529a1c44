/*
 * Keeps one process-wide metrics MBean, registers it under three JMX object names, and offers
 * static helpers that pass counter creation, increments, decrements, resets and reads on to it.
 * Call start before any of the other helpers. Most helpers return null, -1 or nothing when no
 * manager exists, but getManager throws and createIntervalCounter assumes a manager exists. When
 * the SNMP agent supplies MIB metadata, each new counter also becomes a row of name, value and
 * last-update entries in the agent's table. A timer starts with the manager and is cancelled in
 * stop; on each tick it rolls the MBean's interval counters, by default once a minute.
 */
package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibObject;

import java.util.Timer;
import java.util.TimerTask;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * System wide statistics
 *
 *
 */
public final class XqeSystemMetricsManager
{
    /**
     * Next SNMP table row number. It advances only when a counter is added to the agent table, so
     * rows are numbered 0, 1, 2 in the order counters are created.
     */
    private int index = 0;
    /**
     * Main object name of the metrics MBean, and also the object the agent reads counter values
     * and last-update times from.
     */
    private ObjectName objName = null;
    private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
    private ObjectName proxyObjName = null;
    private ObjectName adminConsoleObjName = null;

    public ObjectName getObjName()
    {
        return this.objName;
    }
    /**
     * Kept so that stop unregisters the three names from the same server they were registered on.
     */
    private MBeanServer mbeanServer = null;
    /**
     * MIB column descriptors taken from the agent metadata. They stay null when there is no agent
     * or no metadata, and then createXqeCounter adds no table rows.
     */
    private MibObject xqeMetricsNameMeta  = null;
    private MibObject xqeMetricsValueMeta = null;
    private MibObject xqeMetricsLastUpdateMeta = null;
    /**
     * The one MBean instance registered under all three names, so every name shows the same
     * counters.
     */
    private XqeSystemMetricsMBean mbean = null;
    /**
     * Singleton set by start and cleared by stop. The timer task reads it directly.
     */
    static XqeSystemMetricsManager manager = null;


    /**
     * The Objectname of this MBean is com.norbevia.xqe:type=Metrics,service=queryService
     */
    public final static String XQE_METRICS_MBEAN = "com.norbevia.xqe:type=Metrics,service=queryService";

    /**
     * Unlike the other static helpers, this throws instead of returning a default when start has
     * not run.
     */
    public static XqeSystemMetricsManager getManager()
    {
        if ( manager == null )
        {
            throw new XQERuntimeException();
        }
        return manager;
    }

    /**
     * Only the first call creates the manager and starts its timer. Later calls keep the existing
     * manager and ignore the server they are given.
     */
    public static void start(MBeanServer server)
    {
        if ( manager == null )
        {
            manager = new XqeSystemMetricsManager( server );
            manager.startIntervalRoller();
        }
    }

    /**
     * Unregisters the names in the order they were registered. If one call fails, the names after
     * it are skipped and the failure is only logged, yet the timer is still cancelled and the
     * singleton cleared, so a later start builds a new manager.
     */
    public static void stop()
    {
        if ( manager != null )
        {
            try
            {
                manager.mbeanServer.unregisterMBean(manager.objName);
                manager.mbeanServer.unregisterMBean(manager.proxyObjName);
                manager.mbeanServer.unregisterMBean(manager.adminConsoleObjName);
            }
            catch( MBeanRegistrationException e )
            {
                mLogger.log(e);
            }
            catch ( InstanceNotFoundException e )
            {
                mLogger.log(e);
            }
            manager.threadTimer.cancel();
            manager = null;
        }
    }

    public static String getMBeanName()
    {
        return getMBeanName(XqeRMIConnector.getConnectionString());
    }

    /**
     * For example, "*" gives the pattern "com.norbevia.xqe:type=Metrics,service=queryService,*",
     * which matches any server, while a URL u gives the same base name plus server="u". The url
     * must not be null, since equals is called on it.
     */
    public static String getMBeanName(String url)
    {
        if ( url.equals("*") )
        {
            return XQE_METRICS_MBEAN + ",*";
        }
        return XQE_METRICS_MBEAN + ",server=\"" + url + "\"";
    }

    private XqeSystemMetricsManager(MBeanServer server)
    {
        mbeanServer = server;
        mbean = new XqeSystemMetricsMBean();
        ObjectName adminConsoleName = null;
        // All three names are built before anything is registered, so a malformed name fails while
        // the server is still untouched.
        try
        {
            objName = new ObjectName("com.norbevia.xqe:type=serviceMetrics,service=xqeService");
            proxyObjName = new ObjectName("com.norbevia:type=serviceMetrics,service=xqeMetricsService");
            adminConsoleName = new ObjectName(getMBeanName());
            adminConsoleObjName = adminConsoleName;
        }
        catch (MalformedObjectNameException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        // Registration stops at the first failure and rethrows it; names registered before that
        // failure stay on the server.
        try
        {
            mbeanServer.registerMBean(mbean, objName);
            mbeanServer.registerMBean(mbean, proxyObjName);
            mbeanServer.registerMBean(mbean, adminConsoleName);
        }
        catch (InstanceAlreadyExistsException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (MBeanRegistrationException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (NotCompliantMBeanException e)
        {
            throw new XQERuntimeException(e);
        }

        // Metadata is optional. Without an agent or metadata, the constructor returns early and
        // the three descriptors stay null.
        com.norbevia.xqe.mib.agent.XqeAgent agent = com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent();
        MibMetadata meta = null;
        if (agent != null && agent.getAgent() != null)
        {
            meta = agent.getAgent().getMetaData();
        }
        if ( meta == null )
        {
            return;
        }
        xqeMetricsNameMeta = meta.getObject("xqeMetricsName");
        xqeMetricsValueMeta = meta.getObject("xqeMetricsValue");
        xqeMetricsLastUpdateMeta = meta.getObject("xqeMetricsLastUpdate");
    }

    /**
     * @param name The metric to create
     * @throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterAlreadyExists if the metric
     * already exists
     */
    public static XqeSystemMetric createCounter(String name)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterAlreadyExists
    {
        // Returns null instead of throwing when the manager has not been started.
        if ( manager == null || manager.mbean == null )
        {
            return null;
        }
        return manager.createXqeCounter(name);
    }

    /**
     * Each manager creates its own Timer; stop cancels it, which ends its thread.
     */
    private Timer threadTimer = new Timer();
    private TimerTask task = null;
    private static final int ONE_MINUTE = (60000); // 60000 is in milliseconds
    /**
     * Milliseconds between interval rolls. It is also the delay before the first roll.
     */
    private int interval = ONE_MINUTE;

    /**
     * Cancels only the current task; the Timer stays, and a new task is scheduled at the new
     * interval. For example, setIntervalTime(30000) gives a first roll 30000 ms later. Values
     * below 1 make scheduleAtFixedRate throw IllegalArgumentException.
     */
    public void setIntervalTime(int newInterval)
    {
        task.cancel();
        this.interval = newInterval;
        startIntervalRoller();
    }

    public int getIntervalTime()
    {
        return interval;
    }

    public void startIntervalRoller()
    {
        // The task goes through the static singleton rather than this instance, so it always rolls
        // the counters of the currently registered MBean.
        task = new TimerTask()
            {
                public void run()
                {
                    XqeSystemMetricsManager.manager.mbean.rollIntervalCounters();
                }
            };
        threadTimer.scheduleAtFixedRate( task, interval, interval );
    }

    /**
     * Precondition: start must have run; manager is used here without a null check.
     */
    public static XqeSystemMetric createIntervalCounter (String name, int intervals)
    {
        return manager.mbean.createIntervalCounter(name,intervals);
    }

    /**
     * For example, creating "queries" while index is 2 adds row 2 with the static name "queries",
     * a value read from attribute "queries" and a last-update read from "queriesLastUpdateTime" on
     * objName; index then becomes 3. Only the name descriptor is checked, because all three are
     * set together from metadata that came from the agent.
     */
    private XqeSystemMetric createXqeCounter(String name)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterAlreadyExists
    {
        if ( mLogger.isOn(LogLevel.INFO) )
        {
            StringBuilder message = new StringBuilder();
            message.append("Creating metrics counter ");
            message.append(name);
            mLogger.log( LogLevel.INFO, message.toString() );

        }
        XqeSystemMetric metric = manager.mbean.createCounter(name);

        com.norbevia.xqe.mib.agent.XqeAgent agent = com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent();

        if( xqeMetricsNameMeta != null)
        {
            agent.addStaticValue(xqeMetricsNameMeta, index, name);
            agent.addMBean(xqeMetricsValueMeta, index, objName, name);
            agent.addMBean(xqeMetricsLastUpdateMeta, index, objName, name + "LastUpdateTime");
            index++;
        }

        return metric;
    }

    public static long incrementCounter(String name, long num)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterDoesNotExist
    {
        // A zero increment returns 0 before the manager is checked, so it never reaches the MBean.
        // -1 means the manager has not been started. decrementCounter has no such zero shortcut.
        if ( num == 0 )
        {
            return 0;
        }
        if ( manager == null || manager.mbean == null )
        {
            return -1;
        }
        return manager.mbean.incrementCounter(name,num);
    }

    public static long incrementCounter(String name)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterDoesNotExist
    {
        return incrementCounter(name, 1);
    }

    public static long decrementCounter(String name, long num)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterDoesNotExist
    {
        if ( manager == null || manager.mbean == null )
        {
            return -1;
        }
        return manager.mbean.decrementCounter(name,num);
    }

    public static long decrementCounter(String name)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterDoesNotExist
    {
        return decrementCounter(name, 1);
    }

    protected static void reset()
    {
        if ( manager == null || manager.mbean == null )
        {
            return;
        }
        manager.mbean.reset();
    }

    /**
     * A single creator instance, shared by every registration under the proxy creator's name.
     */
    private static final XqeSystemMetricsProxyCreator PROXY_CREATOR =
            new XqeSystemMetricsProxyCreator();

    /**
     * Registers on the Pogo MBean server, not the server given to start, so it does not depend on
     * start. If the name is already taken, the old MBean is replaced; a failure during that
     * replacement is only logged.
     */
    public static void createProxyMBean()
    {
        ObjectName obName = null;
        try
        {
            obName = new ObjectName( XqeSystemMetricsProxyCreator.getMBeanName() );
            PogoMBeanServer.getInstance().getServer().registerMBean( PROXY_CREATOR, obName );                        
        }
        catch (MalformedObjectNameException e)
        {
            throw new XQERuntimeException(e);                        
        }
        catch (InstanceAlreadyExistsException e)
        {
            mLogger.log( LogLevel.INFO, "Replacing existing XqeSystemMetricsProxyCreator MBean." );
            try
            {
                PogoMBeanServer.getInstance().getServer().unregisterMBean( obName );
                PogoMBeanServer.getInstance().getServer().registerMBean( PROXY_CREATOR, obName );                
            }
            catch( Exception e1 )
            {
                mLogger.log( e1 );
            }
        }
        catch (MBeanRegistrationException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (NotCompliantMBeanException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    protected static void resetCounter(String counter)
    {
        if ( manager == null || manager.mbean == null )
        {
            return;
        }
        manager.mbean.resetCounter(counter);
    }

    /**
     * Returns -1 when the manager has not been started.
     */
    public static long getCounterLongValue(String name)
            throws com.norbevia.xqe.mib.XqeSystemMetricsMBean.XQESystemMetricsCounterDoesNotExist
    {
        if ( manager == null || manager.mbean == null )
        {
            return -1;
        }
        return manager.mbean.getCounterLongValue(name);
    }

    /**
     * Marks the operational status as partially available.
     */
    public static void downOperationalStatus()
    {
        if ( manager == null || manager.mbean == null )
        {
            return;
        }
        manager.mbean.setOperationalStatus("PartiallyAvailable");
    }
}
