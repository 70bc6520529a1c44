package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * <p>
 * XqeMBeanServer is a singleton class that manages the SNMP MIB server and connection to the MIB.
 *
 */
public final class XqeMBeanServer {

    static final String JMX_DOMAIN_DEFAULT = "com.norbevia";
    private MBeanServer server;
    private XqeRmiRegistry xqeRmiRegistry;
    private static XqeMBeanServer mbeanServer = null;
    private XqeRMIConnector connection = null;

    /**
     * 1. instantiate RMIRegistry
     */
    private XqeMBeanServer() {
        xqeRmiRegistry = new XqeRmiRegistry();
    }

    /**
     * Get the singleton reference to the MBeanServer.
     * This is required in order to register the mbeans being created on the server.
     *
     * @return MBeanServer
     */
    public MBeanServer getServer()
    {
        // Reads the static field without the lock, but the synchronized getter still creates the
        // server only once.
        if (mbeanServer == null)
        {
            mbeanServer = getXQEMBeanServer();
        }
        return mbeanServer.server;
    }

    /**
     * Method to get the instance of XqeMBeanServer. This is the static access point.
     *
     * getXQEMBeanServer is qualified by synchronized since the XqeMBeanServer is static value instantiated by XqeMBeanServer constructor
     *
     * @return XqeMBeanServer
     */
    public static synchronized XqeMBeanServer getXQEMBeanServer() {
        // The server is created and its connector started while the lock is held, so a failure
        // leaves mbeanServer set but not started.
        if (mbeanServer == null)
        {
            mbeanServer = new XqeMBeanServer();
            mbeanServer.createMBeanServer();
        }
        return mbeanServer;
    }

    /**
     * Obtains the platform MBean server and starts the RMI connector
     */
     private void createMBeanServer() {
         try {
            // The platform MBean server is shared with the JVM, not created just for XQE.
            server = ManagementFactory.getPlatformMBeanServer();
            startRMIConnector();
         }
         catch (Exception e)
         {
             // Definitely want to know about these type of problems
             throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
         }
     }

    public void stopServer() {
        try
        {
            // Throws NullPointerException, wrapped as XQERuntimeException, if the connector was
            // never created; the registry is not stopped when this step fails.
            connection.stopConnector();
            xqeRmiRegistry.stopRMIRegistry();
        }
        catch (Exception e)
        {
            // Definitely want to know about these type of problems
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    private void startRMIConnector() {
        try
        {
            // Needs server and the registry already set, which the constructor and
            // createMBeanServer guarantee.
            connection = new XqeRMIConnector(server, xqeRmiRegistry);
            connection.startConnector();
        }
        catch (Exception e)
        {
            // Definitely want to know about these types of problems
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

}
