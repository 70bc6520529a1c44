/*
 * A dynamic MBean with one operation, createProxies. Given a query service's JMX URL, it connects
 * to that remote server, using the dispatcher shared secret from configuration as credentials, and
 * registers on the local Pogo server a proxy for the remote metrics MBean. The proxy is registered
 * under the name XqeSystemMetricsManager.getMBeanName builds for that URL. It then calls
 * registerProxy on a local request-metrics MBean with that name. The MBean exposes no attributes:
 * getters return null and setAttribute does nothing.
 */
package com.norbevia.xqe.mib;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

public class XqeSystemMetricsProxyCreator implements DynamicMBean
{
    /**
     * Name of the single operation; getMBeanInfo declares it and invoke compares against it.
     */
    public static final String CREATE_PROXIES = "createProxies";

    /**
     * Built anew on each call. It declares only createProxies, with one String parameter, and null
     * attributes, constructors and notifications.
     */
    public MBeanInfo getMBeanInfo()
    {
        MBeanInfo info = null;

        MBeanOperationInfo[] operationInfo =
        { new MBeanOperationInfo( CREATE_PROXIES, "Creates metrics MBean proxies",
                                    new MBeanParameterInfo[] {
                                            new MBeanParameterInfo("qsJmxUrl",
                                                                    "java.lang.String",
                                                                    "Query Service JMX RMI URL") },
                                  "void",
                                  MBeanOperationInfo.ACTION ) };

        info =
                new MBeanInfo(getClass().getName(),
                              "Creates metrics proxy objects on query service startup.",
                              null, null, operationInfo, null);

        return info;
    }
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                                                             "Exception", LogLevel.ERROR);

    /**
     * Any other action name raises an MBeanException wrapping an OperationsException that carries
     * the name. A null or non-String first parameter raises an MBeanException wrapping an
     * IllegalArgumentException.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException
    {
        if ( actionName.equals(CREATE_PROXIES) )
        {
            String jmxUrl = null;
            if ( params[0] != null &&
                 params[0] instanceof String )
            {
                jmxUrl = (String) params[0];

                ICCLConfiguration cclConfig = null;
                                
                cclConfig = CCLConfigurationFactory.getInstance();
                
                JMXConnector cntor = null;
                try
                {
                    // The configuration is initialised before the shared secret is read from it.
                    cclConfig.init();
                    String dispatcherPwd = cclConfig.getValue("disp_sharedsecret", false);
                    JMXServiceURL url = new JMXServiceURL( jmxUrl );
                    Map<String, Object> environment = new HashMap<String, Object>();
                    environment.put("jmx.remote.credentials", dispatcherPwd);
                    // 5*60*1000 puts the Integer 300000 into the connection environment.
                    environment.put("request.waiting.timeout", 5*60*1000);
                    cntor = JMXConnectorFactory.connect(url, environment);
                    MBeanServerConnection mbeanServerConnection = cntor.getMBeanServerConnection();
                    // Uses the same rule as the manager's admin-console name, so for the URL the
                    // remote manager used, the proxy's local name matches the remote MBean's name.
                    String name = XqeSystemMetricsManager.getMBeanName( jmxUrl );
                    ObjectName objName =
                            new ObjectName( name );
                    RemoteMBeanProxy proxy =
                            new RemoteMBeanProxy( objName, mbeanServerConnection );
                    // Calling again with the same URL replaces the earlier proxy under that name.
                    try
                    {
                        PogoMBeanServer.getInstance().getServer().registerMBean( proxy, objName );
                    }
                    catch( javax.management.InstanceAlreadyExistsException e )
                    {
                        PogoMBeanServer.getInstance().getServer().unregisterMBean( objName );
                        PogoMBeanServer.getInstance().getServer().registerMBean( proxy, objName );
                    }
                    // registerProxy gets the proxy name as its single String argument.
                    ObjectName adminMBean = new ObjectName("com.norbevia.xqe:type=requestMetrics,service=queryService");
                    PogoMBeanServer.getInstance().getServer()
                            .invoke( adminMBean,
                                     "registerProxy",
                                     new Object[] { name },
                                     new String[] { String.class.getName() } );
                    // the registered proxy keeps using this connection
                    cntor = null;
                }
                catch (Exception e)
                {
                    // Any failure, including one from registerProxy, is logged and rethrown
                    // wrapped. Because cntor is still set at that point, the finally block closes
                    // the connection.
                    mErrorLogger.log( e );
                    throw new MBeanException( e );
                }
                finally
                {
                    // The connection is closed only on failure, since success clears cntor. An
                    // IOException from close replaces any exception already being thrown.
                    if ( cntor != null)
                    {
                        try
                        {
                            cntor.close();
                        }
                        catch (IOException e)
                        {
                            mErrorLogger.log( e );
                            throw new MBeanException( e );
                        }
                    }
                }
                return null;
            }
            else
            {
                throw new MBeanException( new IllegalArgumentException() );
            }
        }

        OperationsException ex = new OperationsException( actionName );
        throw new MBeanException( ex );
    }

    /**
     * No attributes are declared, so every attribute method returns null or does nothing.
     */
    public Object getAttribute( String attribute )
            throws AttributeNotFoundException, MBeanException,
                   ReflectionException
    {
        return null;
    }

    public AttributeList getAttributes( String[] attributes )
    {
        return null;
    }

    public void setAttribute( Attribute attribute )
            throws AttributeNotFoundException, InvalidAttributeValueException,
                   MBeanException, ReflectionException
    {
    }

    public AttributeList setAttributes( AttributeList attributes )
    {
        return null;
    }

    /**
     * Name under which XqeSystemMetricsManager.createProxyMBean registers this creator.
     */
    public static String getMBeanName()
    {
        return "com.norbevia.xqe:type=config,service=XqeSystemMetricsProxyCreator";
    }
}
