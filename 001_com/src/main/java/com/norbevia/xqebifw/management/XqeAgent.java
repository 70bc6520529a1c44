package com.norbevia.xqebifw.management;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.management.XqeRMIAuthenticator;
import com.norbevia.xqe.management.XqeRMIConnector;
import com.norbevia.xqe.metrics.MemoryMetricsUpdater;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.mib.XqeOperations;
import com.norbevia.xqe.mib.XqeOperationsMBean;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqebifw.metrics.XqeSystemMetricsManager;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Agent responsible for XQE metrics. It creates, initializes,
 * sets up and starts all the metered data and system metric objects
 */
public final class XqeAgent {

    /**
     * 100 attempts with a 5 second sleep before each give roughly 500 seconds of retrying.
     */
    private static final int C_100 = 100;

    /**
     * This is the configuration key under which the dispatcher password is read, not the password
     * itself.
     */
    public static final String DISPATCHER_PASSWORD = "disp_sharedsecret";

    private static XQELogger mLogger =
        XQELog
                    .getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    public static final String LOCALHOST = "localhost";

    private static final String STR_SLASH = "/";
    // this flag is set to true when this JVM is successfully registered on
    // dispatcher.
    private static boolean isXqeJmxUrlRegistered = false;

    // 100 times * 5 sec = 500 sec
    private static final int DISP_HESSIAN_CONNECTOR_MAX_RETRIES = C_100;

    public static final String INTERNAL_DISP = "internalDispatcher";

    private static final String JAVA_LANG_STRING = "java.lang.String";

    private static final String COLON = ":";

    private static final String XQE_OPERATIONS_MBEAN_NAME = "com.norbevia:type=XQEOperations,service=xqeService";

    private static final String XQE_CONFIG_MBEAN_NAME = "com.norbevia:type=XQEConfig,service=xqeService";

    private boolean htmlEnabled = false;
    /**
     * htmlEnabled and htmlPort are not read or written anywhere in this class.
     */
    private int htmlPort = 0;
    // Holds memory data and monitors system memory metrics
    private MemoryMetricsUpdater memoryMetricsUpdater;

    // Static singleton helper
    private static SingletonHelper<XqeAgent> singletonHelper =
        new SingletonHelper<XqeAgent>() {

            @Override
            protected XqeAgent newInstance() {
                return new XqeAgent();
            }

            @Override
            protected void initializeImpl(XqeAgent anInstance) {
                anInstance.initialize();
            }

            @Override
            protected void releaseImpl(XqeAgent anInstance) {
                anInstance.terminate();
            }
        };

    /**
     * Returns the singleton instance, creating it
     * if necessary.
     * @return the singleton instance.
     */
    public static XqeAgent getInstance() {
        // The helper's initializeImpl calls initialize on the new instance, which registers the
        // MBeans.
        return singletonHelper.getInstance();
    }
    
    /**
     *  Release the instance.
     */
    public static void releaseInstance() {
        // Releasing calls terminate, which unregisters the MBeans and contacts the dispatcher to
        // remove the JMX url.
        singletonHelper.releaseInstance();
    }

    /**
     * @return true if the XQE JMX url is registered on the dispatcher
     */
    public static boolean isXqeJmxUrlRegistered() {
        return isXqeJmxUrlRegistered;
    }

    private MBeanServer mbeanServer = null;

    /**
     * Provides access to the mbean server.
     * 
     * @return the mbeanServer
     */
    public MBeanServer getMbeanServer() {
        return mbeanServer;
    }

    /**
     * Initialize the agent.
     * This creates the objects and registers/starts the metrics
     * MBeans of the system
     */
    private void initialize() {

        // Create the memory metrics updater
        memoryMetricsUpdater = new MemoryMetricsUpdater();

        // Get the MBean server
        mbeanServer = XqeMBeanServer.getInstance();

        // MX
        System.setProperty("mx4j.remote.resolver.pkgs",
            "com.norbevia.pogo.monitoring.jmx.remote.resolver");

        // System metrics
        XqeSALMetrics.start(mbeanServer);
        // The system metrics are started before the MBeans are registered and before
        // MetricsManager.createAllMetrics runs; terminate stops and unregisters them in the same
        // order.
        XqeSystemMetricsManager.start(mbeanServer);

        // Both register methods log their failures and never throw, so the remaining
        // initialization always runs.
        WaitDataCollector.registerMBean();
        // registering new package cache metrics mbean.
        PackageCacheMetrics.registerMBean();
        // The configuration and its save operations, read and set by the admin tools
        // (XqeConfigurationBean through JmxUtils), as the xqe/mib agent's XqeMibImpl registers them.
        try {
            mbeanServer.registerMBean(new StandardMBean(new XqeOperations(mbeanServer), XqeOperationsMBean.class), new ObjectName(XQE_OPERATIONS_MBEAN_NAME));
            mbeanServer.registerMBean(XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).createMBean(), new ObjectName(XQE_CONFIG_MBEAN_NAME));
        } catch (Exception e) {
            mLogger.log(LogLevel.WARN, e);
        }

        // Create the XQE Metrics
        MetricsManager.createAllMetrics();

        // start memory metric update task
        memoryMetricsUpdater.startMemoryMetricsUpdateTask();

        // The SNMP agent (when the configuration's management snmpEnabled is set), serving the
        // MIB objects of the beans registered above.
        com.norbevia.xqe.mib.agent.XqeAgent.start(mbeanServer);
    }

    /**
     * Terminate the agent.
     * 
     */
    private void terminate() {
        // The memory update task is stopped last, after the dispatcher deregistration, which can
        // block on its 300 second request timeout.
        XqeSALMetrics.stop();
        XqeSystemMetricsManager.stop();
        WaitDataCollector.unregisterMBean();
        PackageCacheMetrics.unregisterMBean();
        for (String name : new String[] {XQE_OPERATIONS_MBEAN_NAME, XQE_CONFIG_MBEAN_NAME}) {
            try {
                mbeanServer.unregisterMBean(new ObjectName(name));
            } catch (Exception e) {
                mLogger.log(LogLevel.WARN, e);
            }
        }

        // de-register this JVM from Dispatcher
        deregisterXqeJmxUrl();

        // stop memory metric update task
        memoryMetricsUpdater.stopMemoryMetricsUpdateTask();

        com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent().stop();
    }

    /**
     * Register xqe jmx url on Dispatcher's mbean.<br>
     * Spawn a separate thread to try registering, because we have retry logic
     * so that if Dispatcher is not up during startup of this JVM, we should not
     * block the XQE start.
     */
    public static synchronized void updateDispatcherMBeans(final ICCLConfiguration cclConfig) {
        // The registration runs on a separate thread so that XQE startup is not blocked while the
        // dispatcher may not be up yet.
        new Thread() {
            @Override
            public void run() {

                String errorMessage =
                    "ERROR: Failed connecting to Dispatcher's Hessian Connection Server. "
                        + "Could not register XQE's JMX URL in Dispatchers MBeanServer.";
                int retryCount = 0;
                int sleepTime = 5000; // 5sec

                try {
                    // if not able to register XQE JMX Url on dispatcher
                    // keep trying up to the maximum number of retries
                    JMXConnector cntor = null;
                    // Each attempt sleeps first, so even the first connection try waits 5 seconds.
                    // The unused sleepTime variable does not affect this.
                    for (retryCount = 0; retryCount < DISP_HESSIAN_CONNECTOR_MAX_RETRIES; retryCount++) {
                        try {
                            // wait before each attempt
                            Thread.sleep(5000);

                            // The connector is closed in the finally block on every pass,
                            // including the successful one before break.
                            cntor = getDispatcherJMXConnection(cclConfig);
                            MBeanServerConnection mbeanServerConnection = null;
                            if (cntor != null) {
                                mbeanServerConnection =
                                    cntor.getMBeanServerConnection();

                                // set Url and Credentials on the
                                // ServiceMBean that registers the xqe jmx
                                // url on dispatcher
                                ObjectName obName =
                                    new ObjectName(
                                        "com.norbevia:type=config,"
                                            + "service=XqeJMXConfigMBean");
                                mbeanServerConnection.setAttribute(obName,
                                    new Attribute("Url",
                                        XqeRMIConnector.getConnectionString()));
                                mbeanServerConnection.setAttribute(obName,
                                    new Attribute("Credentials",
                                        XqeRMIAuthenticator
                                                .getLocalCredentials()));
                                // A null result here would throw on unboxing; that exception falls
                                // outside the per-attempt catches and ends all retries.
                                Boolean returnState =
                                    (Boolean) mbeanServerConnection.invoke(
                                        obName,
                                        "checkUrlAndPassword",
                                        new Object[]{
                                            XqeRMIConnector
                                                        .getConnectionString(),
                                            XqeRMIAuthenticator
                                                        .getLocalCredentials()},
                                        new String[]{
                                            JAVA_LANG_STRING,
                                            JAVA_LANG_STRING});
                                // createProxies is invoked on every connected attempt, before
                                // returnState is checked, so it can run several times.
                                ObjectName metricsName =
                                    new ObjectName(XqeSystemMetricsProxyCreator.getMBeanName());

                                // Call createProxies with the connection string
                                // as the argument.
                                mbeanServerConnection.invoke(metricsName,
                                    "createProxies",
                                    new Object[]{
                                        XqeRMIConnector.getConnectionString()},
                                    new String[]{JAVA_LANG_STRING});

                                // keep trying until checkUrlAndPassword
                                // returns true
                                if (!returnState) {
                                    continue;
                                }
                                isXqeJmxUrlRegistered = true;
                            } else {
                                // keep trying since the cntor is null
                                continue;
                            }
                            // The loop only exits early when checkUrlAndPassword returned true,
                            // which leaves retryCount below the maximum.
                            break;

                        } catch (SecurityException x) {
                            mLogger.log(x);

                            // Only SecurityException and IOException lead to a retry. Any other
                            // exception escapes the loop and ends registration, logged by the
                            // outer catch.
                            continue;

                        } catch (IOException e) {
                            mLogger.log(LogLevel.INFO, e);

                            continue;
                        } finally {
                            closeConnector(cntor);
                        }
                    }

                    // If it was still false even after multiple retries log the
                    // failure.
                    if (retryCount >= DISP_HESSIAN_CONNECTOR_MAX_RETRIES) {
                        // If every attempt failed to connect or was rejected, the loop ran to the
                        // limit, so this condition means registration never succeeded.
                        mLogger.log(errorMessage);
                    }

                } catch (Exception e) {
                    mLogger.log(e);
                }
            }

            /**
             * @param cntor JMX Connector
             */
            private void closeConnector(JMXConnector cntor) {
                if (cntor != null) {
                    try {
                        cntor.close();
                    } catch (IOException e1) {
                        mLogger.log(e1);

                    }
                }
            }
        }.start();
    }

    /**
     * @param cclConfig ICCLConfiguration
     * @return JMXConnector
     */
    public static JMXConnector getDispatcherJMXConnection(
        final ICCLConfiguration cclConfig) {
        try {
            String errorStr =
                "Unable to determine dispatcher JMX URL from dispatcher URL ";
            String dispAddr =
                cclConfig.getValue(
                    XqeAgent.INTERNAL_DISP, false);
            String password =
                cclConfig.getValue(
                    XqeAgent.DISPATCHER_PASSWORD, false);
            // The password is read with getValue and has getBytes called on it without a null
            // check; a null password throws, and the outer catch returns null.
            byte [] token =
                CryptoProvider.getToken(password
                            .getBytes());
            URL url = new URL(dispAddr);
            String dispJxmUrl = makeDispatcherJmxUrl(url, false);
            if (dispJxmUrl == null) {
                throw new IllegalStateException(errorStr + dispAddr);
            }

            JMXConnector cntor =
                getDispatcherJMXConnection(dispJxmUrl, token);

            // if the dispAddr is host name "localhost", test by resolving as IP
            if ((cntor == null)
                && url.getHost().equalsIgnoreCase(LOCALHOST)) {
                dispJxmUrl = makeDispatcherJmxUrl(url, true);
                // sanity check
                if (dispJxmUrl == null) {
                    throw new IllegalStateException(errorStr + dispAddr);
                }
                cntor =
                    getDispatcherJMXConnection(dispJxmUrl, token);
            }

            // The credentials and the url from the last attempt are stored even if cntor is null;
            // deregisterXqeJmxUrl later uses them to reconnect.
            XqeRMIAuthenticator.setLocalCredentials(password);
            XqeRMIAuthenticator.setDispatcherJmxUrl(dispJxmUrl);

            return cntor;
        } catch (Exception ex) {
            mLogger.log(ex);
        }
        return null;
    }

    /**
     * @return JMXConnector
     */
    public static JMXConnector getDispatcherJMXConnection() {
        return getDispatcherJMXConnection(XQECCLConfigurationFactory.getInstance());
    }

    /**
     * Constructor.
     */
    private XqeAgent() {
    }

    /**
     * Normalizes a host name, converting it to either the local host name or
     * local host ip (xxx.xxx.xxx.xxx) format
     * 
     * @param host the host name to normalize
     * @param useIP boolean flag indicating whether to use ip or host name
     * @return the normalized host name.
     * @throws UnknownHostException thrown by method getHostName in
     *             java.net.InetAddress.
     */
    public static String normalizeLocalhost(final String host,
                                            final boolean useIP)
        throws UnknownHostException {
        if (host.equalsIgnoreCase(LOCALHOST)) {
            if (useIP) {
                return InetAddress.getLocalHost().getHostAddress();
            } else {
                return InetAddress.getLocalHost().getHostName().toLowerCase();
            }
        } else {
            return host.toLowerCase();
        }
    }

    /**
     * De-register this JVM's JMX url from the dispatcher's XqeJMXConfigMBean.
     */
    public static void deregisterXqeJmxUrl() {
        JMXConnector cntor = null;
        try {
            String credentials = XqeRMIAuthenticator.getLocalCredentials();
            // Credentials are only set after a connection attempt, so null means no dispatcher
            // contact was ever tried and there is nothing to remove.
            if (credentials != null) {
                String jmxUrl =
                    XqeRMIAuthenticator.getDispatcherJmxUrl();

                // trying to connect to dispatcher's JMX server
                JMXServiceURL url = new JMXServiceURL(jmxUrl);

                Map<String,Object> env = new HashMap<String, Object>();
                // set the principal and credentials
                byte [] token =
                    CryptoProvider
                                .getToken(credentials.getBytes());
                env.put(
                    "jmx.remote.credentials", token);
                // request timeout in milliseconds
                env.put("request.waiting.timeout", 300000);
                cntor = JMXConnectorFactory.connect(url, env);

                MBeanServerConnection mbeanServerConnection =
                    cntor.getMBeanServerConnection();

                // call removeXqeJMXURL on the ServiceMBean that registers
                // the xqe
                // jmx url on dispatcher
                ObjectName obName =
                    new ObjectName(
                        "com.norbevia:type=config,"
                            + "service=XqeJMXConfigMBean");
                mbeanServerConnection.invoke(obName,
                    "removeXqeJMXURL",
                    new Object[]{
                        XqeRMIConnector.getConnectionString()},
                    new String[]{
                        JAVA_LANG_STRING});
            }
        } catch (ConnectException e) {
            // the dispatcher connection can't be made; ignored
        } catch (SocketException e) {
            // same as above
        } catch (Exception e) {
            // ignored
        } finally {
            closeConnector(cntor);
        }
    }

    private static void closeConnector(JMXConnector cntor) {
        if (cntor != null) {
            try {
                cntor.close();
            } catch (IOException e1) {
                mLogger.log(e1);
            }
        }
    }

    /**
     * @param dispURL the dispatcher URL
     * @param useIP whether to resolve localhost to its ip address
     * @return the dispatcher JMX url, or null if the host can't be resolved
     */
    public static String makeDispatcherJmxUrl(URL dispURL, boolean useIP) {
        String ctx =
            "/p2pd";
        String path = dispURL.getPath();
        // Only the first path segment is kept as the context. For example "/ibmcognos/bi/v1/disp"
        // gives "/ibmcognos". A single segment with no second slash, or an empty path, keeps
        // "/p2pd".
        if ((path != null) && (path.length() > 1)) {
            int endIndex =
                path.indexOf(STR_SLASH, 1);
            if (endIndex != -1) {
                ctx = path.substring(0, endIndex);
            }
        }

        String hessian = "hessian";
        if (dispURL.getProtocol().equalsIgnoreCase("https")) {
            hessian = hessian + "+ssl";
        }

        String host = null;
        try {
            host =
                normalizeLocalhost(dispURL.getHost(), useIP);
        } catch (UnknownHostException e) {
            return null;
        }

        StringBuilder builder = new StringBuilder("service:jmx:");

        builder.append(hessian).append("://").append(host).append(COLON).append(
            dispURL.getPort()).append(ctx).append(STR_SLASH).append("hessian");
        return builder.toString();
    }

    /**
     * @param dispJxmUrl the dispatcher JMX url
     * @param token the credentials token
     * @return the connector, or null if the connection failed
     */
    public static synchronized JMXConnector getDispatcherJMXConnection(
        final String dispJxmUrl, final byte [] token) {
        JMXConnector cntor = null;
        try {
            // trying to connect to dispatcher's JMX server
            JMXServiceURL url = new JMXServiceURL(dispJxmUrl);

            Map<String,Object> env = new HashMap<String, Object>();
            // set the passwordCredential and credentials
            env.put("jmx.remote.credentials", token);
            // request timeout in milliseconds
            env.put("request.waiting.timeout", 300000);
            // Only IOException is caught, so other failures such as a malformed url's runtime
            // errors propagate to the caller.
            cntor = JMXConnectorFactory.connect(url, env);

        } catch (IOException e) {
            // only in this case set to null
            XQEDebugLog.err.printStackTrace(e);
            cntor = null;
        }

        return cntor;
    }
}
