/*
 * Keeps one metrics manager per process, which registers a metrics MBean on a given MBean server,
 * and separately registers a proxy-creator MBean on the Pogo server. start builds the manager: it
 * hands the server and a new XqeSystemMetricsMBean to MetricsManager, then registers that MBean
 * under a name built from the current RMI connection string. stop unregisters it under a freshly
 * computed name, clears the manager and stops MetricsManager. getManager is valid only between
 * start and stop.
 */
package com.norbevia.xqebifw.metrics;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeRMIConnector;
import com.norbevia.xqe.metrics.IMetricsMBean;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.management.XqeSystemMetricsMBean;
import com.norbevia.xqebifw.management.XqeSystemMetricsProxyCreator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public final class XqeSystemMetricsManager {

    public static final String XQE_METRICS_MBEAN_NAME = "com.norbevia.xqe:type=serviceMetrics,service=xqeService";

    /**
     * Set only by start and cleared only by stop; null means not started, which getManager reports
     * by throwing.
     */
    private static XqeSystemMetricsManager manager = null;

    /**
     * Kept so that stop unregisters from the same server the MBean was registered on.
     */
    private MBeanServer mbeanServer = null;

    private IMetricsMBean mbean = null;

    private ObjectName objName = null;

    private static final XqeSystemMetricsProxyCreator PROXY_CREATOR = new XqeSystemMetricsProxyCreator();

    /**
     * the logger
     */
    private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    /**
     * Getter method for objName
     * 
     * @return The objName.
     */
    public ObjectName getObjName() {
        return objName;
    }

    /**
     * Throws XQERuntimeException rather than returning null, both before start and after stop.
     */
    public static XqeSystemMetricsManager getManager() {
        if (manager == null) {
            throw new XQERuntimeException();
        } else {
            return manager;
        }
    }

    /**
     * The manager field is assigned only after this constructor returns, so if naming or
     * registration throws, manager stays null and a later start tries again.
     */
    private XqeSystemMetricsManager(MBeanServer server) {
        mbeanServer = server;
        mbean = new XqeSystemMetricsMBean();

        // configure the MetricsManager to use this server and mbean
        MetricsManager.start(server, mbean);

        // create the adminConsole object name;
        ObjectName adminConsoleName = null;
        try {
            adminConsoleName = new ObjectName(getMBeanName());
        } catch (MalformedObjectNameException e) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }

        // register the mbean with the server
        try {
            mbeanServer.registerMBean(mbean, adminConsoleName);
        } catch (InstanceAlreadyExistsException e) {
            throw new XQERuntimeException(e);
        } catch (MBeanRegistrationException e) {
            throw new XQERuntimeException(e);
        } catch (NotCompliantMBeanException e) {
            throw new XQERuntimeException(e);

        }
    }

    /**
     * While a manager exists, further calls do nothing, and the server passed to them is ignored.
     */
    public static void start(MBeanServer server) {

        if (manager == null) {
            manager = new XqeSystemMetricsManager(server);
        }
    }

    public static void stop() {

        if (manager != null) {
            // create the adminConsole object name;
            ObjectName adminConsoleName = null;
            try {
                // The name is derived again from the current connection string, so if that string
                // changed since start, unregistering targets another name and the resulting
                // InstanceNotFoundException is only logged.
                adminConsoleName = new ObjectName(getMBeanName());
                manager.mbeanServer.unregisterMBean(adminConsoleName);
            } catch (MalformedObjectNameException e) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            } catch (MBeanRegistrationException e) {
                mLogger.log(e);
            } catch (InstanceNotFoundException e) {
                mLogger.log(e);
            }

            // Reached even when unregistering failed with a logged exception; only a malformed
            // name skips clearing the manager and stopping MetricsManager.
            manager = null;

            MetricsManager.stop();
        }
    }

    /**
     * Returns the MBean name to register with the MBeanServer using the current connection string configured with the
     * XqeRMIConnector.
     *
     * @return the MBean name
     */
    public static String getMBeanName() {

        return MetricsManager.getMBeanName(XqeRMIConnector.getConnectionString());

    }

    /**
     * Always registers the same static PROXY_CREATOR instance, under the name that
     * XqeSystemMetricsProxyCreator supplies.
     */
    public static void createProxyMBean() {
        ObjectName obName = null;
        try {
            obName = new ObjectName(XqeSystemMetricsProxyCreator.getMBeanName());
            PogoMBeanServer.getInstance().getServer().registerMBean(PROXY_CREATOR, obName);
        } catch (MalformedObjectNameException e) {
            throw new XQERuntimeException(e);
        } catch (InstanceAlreadyExistsException e) {
            // On a name clash, the existing registration is removed and PROXY_CREATOR registered
            // again; any failure in that retry is logged, not thrown.
            mLogger.log(LogLevel.INFO, "Replacing existing XqeSystemMetricsProxyCreator MBean.");
            try {
                PogoMBeanServer.getInstance().getServer().unregisterMBean(obName);
                PogoMBeanServer.getInstance().getServer().registerMBean(PROXY_CREATOR, obName);
            } catch (Exception e1) {
                mLogger.log(e1);
            }
        } catch (MBeanRegistrationException e) {
            throw new XQERuntimeException(e);
        } catch (NotCompliantMBeanException e) {
            throw new XQERuntimeException(e);
        }
    }
}
