/*
 * Starts the query service once for the class on a temporary configuration folder, then checks
 * over a remote JMX connection that its cache and logging beans are registered and readable. The
 * order matters: the key file property is set only when absent, and the XQE configuration is
 * registered before initialize. The startup configuration holding the shared secret is passed to
 * XqeAgent before any JMX client connects.
 */
package com.norbevia.xqe.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;
import com.norbevia.xqebifw.management.XqeAgent;

/**
 * The management beans the query service registers when it starts (standalone), read through the
 * JMX connector it starts on its own RMI registry. A client is let in with the dispatcher's shared
 * secret, which the service takes as its JMX credentials when it first tries to reach its
 * dispatcher (here none is running).
 */
class XqeMBeanServerTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // An existing key file setting is kept, so a run that supplies its own keys is not
        // overridden.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Files.writeString(config.resolve("xqe.providers.xml"), "<providers/>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The XQE configuration has to be registered before XQEService.initialize, and stopService
        // removes it again after terminate.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    @AfterAll
    static void stopService()
    {
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /**
     * Connects to the URL the connector publishes, sending the given string as the credentials.
     */
    private static JMXConnector connect(String secret) throws Exception
    {
        return JMXConnectorFactory.connect(new JMXServiceURL(XqeRMIConnector.getConnectionString()),
            Map.of(JMXConnector.CREDENTIALS, secret));
    }

    @Test
    void readsTheServiceBeansThroughJmx() throws Exception
    {
        // Binding port 0 asks the system for a free loopback port. Closing the socket leaves that
        // port with no listener, so the dispatcher URL below points at nothing.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        Element startup = DocumentHelper.createElement("configuration");
        startup.addElement("internalDispatcher").addElement("value")
            .setText("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/p2pd/servlet/dispatch");
        startup.addElement("disp_sharedsecret").addElement("value").setText("s3cret");
        ICCLConfiguration ccl = CCLConfigurationFactory.createConfiguration();
        ccl.init(startup);
        // the dispatcher registration's first step: no dispatcher answers
        assertNull(XqeAgent.getDispatcherJMXConnection(ccl));

        // A wrong secret is refused with SecurityException while connecting, so close is never
        // reached.
        assertThrows(SecurityException.class, () -> connect("wrong").close());
        try (JMXConnector c = connect("s3cret")) {
            MBeanServerConnection mbs = c.getMBeanServerConnection();
            ObjectName cache = new ObjectName("com.norbevia.xqe:type=CacheManager");
            assertTrue(mbs.isRegistered(cache));
            assertTrue(mbs.isRegistered(new ObjectName("com.norbevia.xqe:type=Logging,name=XQE")));
            // No plans have run in this service, so the plan tree count read through JMX is zero;
            // the invoke then shows the operation can be called remotely with no arguments.
            assertEquals(0, ((Number) mbs.getAttribute(cache, "NumPlanTrees")).intValue());
            mbs.invoke(cache, "clearPlanTrees", null, null);
        }
    }
}
