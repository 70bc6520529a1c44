/*
 * Exposes one JMX operation, createProxies, that takes a query service JMX URL, opens a connector
 * to it and caches that connector, and registers local proxy MBeans that forward to the remote
 * request-metrics and package-metrics beans. invoke checks the argument and hands it to connect,
 * which keys connectors by the URL string in a concurrent map and subscribes this object to each
 * connector's connection notifications. When a connector later reports CLOSED or FAILED,
 * handleNotification drops it from the map, unregisters the request-metrics proxy named from its
 * address, and closes it. The bean has no attributes, so every attribute read or write either
 * fails or returns an empty list.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

/**
 * Using a map of jmx connector objects, create connectors, get an mbeanserverconnection and create an mbean proxy
 * name is fully qualified url for query service.
 * 
 */
public class XqeSystemMetricsProxyCreator implements DynamicMBean, NotificationListener
{

    /**
     * The 'CREATE_PROXIES' operation
     */
    public static final String CREATE_PROXIES = "createProxies";
    /**
     * Logs connection teardown messages and any errors raised while unregistering proxies in
     * handleNotification.
     */
    private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    /**
     * Null until the first call to getMBeanInfo, which then builds it and reuses it.
     */
    private MBeanInfo mbeanInfo = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public MBeanInfo getMBeanInfo()
    {
        // The metadata never changes, so one built instance serves every later call.
        if (mbeanInfo == null)
        {
            mbeanInfo = buildMBeanInfo();
        }
        return mbeanInfo;
    }

    private MBeanInfo buildMBeanInfo()
    {
        MBeanInfo info = null;
        // Declares the single operation, which takes one String URL and returns void; its name
        // matches CREATE_PROXIES, which invoke compares against.
        MBeanOperationInfo[] operationInfo = { new MBeanOperationInfo(CREATE_PROXIES,
                                                                      "Creates metrics MBean proxies",
                                                                      new MBeanParameterInfo[] { new MBeanParameterInfo("qsJmxUrl",
                                                                                                                        String.class.getName(),
                                                                                                                        "Query Service JMX RMI URL") },
                                                                      Void.TYPE.getName(),
                                                                      MBeanOperationInfo.ACTION) };
        // No attributes, constructors or notifications are advertised, which matches getAttribute
        // and setAttribute rejecting every name.
        info = new MBeanInfo(getClass().getName(),
                             "Creates metrics proxy objects on query service startup.",
                             null,
                             null,
                             operationInfo,
                             null);
        return info;
    }

    /**
     * Logs any exception that escapes connect before it is rethrown as an MBeanException.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                                                             "XQE",
                                                             "Exception",
                                                             LogLevel.ERROR);
    /** map of connectors */
    private ConcurrentHashMap<String, JMXConnector> connectors = new ConcurrentHashMap<String, JMXConnector>();

    /**
     * Reuses the connector cached under this exact URL string or opens a new one, then registers
     * proxies on the local server. The order matters: the connector supplies the
     * MBeanServerConnection each proxy forwards to, and the request-metrics proxy is registered
     * before its name goes to registerProxy. Any exception from any step is logged and rethrown
     * wrapped in an MBeanException.
     */
    private void connect(String jmxUrl) throws MBeanException
    {

        try
        {
            JMXConnector cntor = connectors.get(jmxUrl);
            if (cntor == null)
            {
                // The shared secret is read from configuration each time a new connector is opened
                // and is passed as the connection credentials.
                ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
                cclConfig.init();
                String dispatcherPwd = cclConfig.getValue("disp_sharedsecret", false);
                JMXServiceURL url = new JMXServiceURL(jmxUrl);
                Map<String, Object> environment = new HashMap<String, Object>();
                environment.put(JMXConnector.CREDENTIALS, dispatcherPwd);
                // 5 * 60 * 1000 evaluates to 300000, which goes into the environment map as an
                // Integer.
                environment.put("request.waiting.timeout", 5 * 60 * 1000);
                cntor = JMXConnectorFactory.connect(url, environment);
                // The connector is cached before the listener is added, so a CLOSED or FAILED
                // notification can find it in the map.
                connectors.put(jmxUrl, cntor);
                cntor.addConnectionNotificationListener(this, null, null);
            }
            MBeanServerConnection mbeanServerConnection = cntor.getMBeanServerConnection();
            // register proxy
            String name = MetricsManager.getMBeanName(jmxUrl);
            ObjectName objName = new ObjectName(name);
            // The local proxy takes the same ObjectName as the remote bean it forwards to, so
            // local clients reach it by the remote name.
            RemoteMBeanProxy proxy = new RemoteMBeanProxy(objName, mbeanServerConnection);
            try
            {
                PogoMBeanServer.getInstance().getServer().registerMBean(proxy, objName);
            } catch (InstanceAlreadyExistsException e)
            {
                PogoMBeanServer.getInstance().getServer().unregisterMBean(objName);
                PogoMBeanServer.getInstance().getServer().registerMBean(proxy, objName);
            }
            // register proxy
            ObjectName adminMBean = new ObjectName(
                    "com.norbevia.xqe:type=requestMetrics,service=queryService");
            // Passes the new proxy's name to the local request-metrics MBean by invoking its
            // registerProxy operation with one String argument.
            PogoMBeanServer.getInstance()
                    .getServer()
                    .invoke(adminMBean,
                            "registerProxy",
                            new Object[] { name },
                            new String[] { String.class.getName() });
            // register package metrics
            ObjectName remotePackageMetricsName = new ObjectName(
                    "com.norbevia.xqe:type=packageMetrics,service=queryService");
            // The remote and local names hold the same string, so the local proxy mirrors the
            // remote package-metrics bean under the same name.
            ObjectName localPackageMetricsName = new ObjectName(
                    "com.norbevia.xqe:type=packageMetrics,service=queryService");
            proxy = new RemoteMBeanProxy(remotePackageMetricsName, mbeanServerConnection);
            try
            {
                // As with the request-metrics proxy, an existing registration under this name is
                // replaced instead of failing the call.
                PogoMBeanServer.getInstance().getServer().registerMBean(proxy, localPackageMetricsName);
            } catch (InstanceAlreadyExistsException e)
            {
                PogoMBeanServer.getInstance().getServer().unregisterMBean(localPackageMetricsName);
                PogoMBeanServer.getInstance().getServer().registerMBean(proxy, localPackageMetricsName);
            }
        } catch (Exception e)
        {
            mErrorLogger.log(e);
            throw new MBeanException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException,
            ReflectionException
    {
        // Any other operation name ends in a ReflectionException that wraps an OperationsException
        // carrying the name.
        if (CREATE_PROXIES.equals(actionName))
        {
            String jmxUrl = null;
            // params must have at least one element; a null or non-String first element is
            // rejected with an IllegalArgumentException wrapped in an MBeanException, before any
            // connection is tried.
            if (params[0] != null && params[0] instanceof String)
            {
                jmxUrl = (String) params[0];
            } else
            {
                throw new MBeanException(new IllegalArgumentException());
            }
            connect(jmxUrl);
            // createProxies has a void signature, so null is returned on success.
            return null;
        }
        throw new ReflectionException(new OperationsException(actionName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException,
            MBeanException,
            ReflectionException
    {
        // No attributes exist, so every name fails.
        throw new AttributeNotFoundException(attribute);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        // Returns an empty list whatever names are asked for, instead of throwing.
        return new AttributeList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException,
            InvalidAttributeValueException,
            MBeanException,
            ReflectionException
    {
        // Rejected for the same reason as in getAttribute.
        throw new AttributeNotFoundException(attribute.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        // Nothing is set, and the empty result reports that no attribute changed.
        return new AttributeList();
    }

    /**
     * Create a consistent Dynamic MBean name
     * 
     * @return The MBean name
     */
    public static String getMBeanName()
    {
        // A fixed name under which this bean is meant to be registered; unlike the proxy names, it
        // does not depend on any URL.
        return "com.norbevia.xqe:type=config,service=XqeSystemMetricsProxyCreator";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNotification(Notification notification, Object callback)
    {
        String notificationType = notification.getType();
        // Cleanup runs only on closure or failure; other connection notifications are ignored.
        boolean failure = JMXConnectionNotification.CLOSED.equals(notificationType)
                || JMXConnectionNotification.FAILED.equals(notificationType);
        if (failure)
        {
            // The source is cast to RMIConnector, and the map lookup below finds the connector
            // only if this address string equals the URL first passed to createProxies.
            String url = ((RMIConnector) notification.getSource()).getAddress().toString();
            mLogger.log("Unregistering proxy " + url);
            JMXConnector connector = connectors.remove(url);
            try
            {
                // Each cleanup step has its own try, so a failure in one still lets the later
                // steps run.
                connector.removeConnectionNotificationListener(this);
            } catch (ListenerNotFoundException e)
            {
                mLogger.log(e);
            }
            try
            {
                // Builds the proxy name from the URL in the same way connect did, then unregisters
                // the request-metrics proxy under that name.
                ObjectName objName = new ObjectName(MetricsManager.getMBeanName(url));
                PogoMBeanServer.getInstance().getServer().unregisterMBean(objName);
            } catch (Exception e)
            {
                mLogger.log(e);
            }
            try
            {
                // Closing comes after the listener is removed, so the close does not send another
                // notification back to this handler.
                connector.close();
            } catch (IOException e)
            {
                mLogger.log(e);
            }
            connector = null;
        }
    }
}
