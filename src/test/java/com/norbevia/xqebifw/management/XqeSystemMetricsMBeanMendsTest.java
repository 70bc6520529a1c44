/*
 * Starts the query service once against a temporary directory with an empty providers file, then
 * reads one attribute of the system metrics MBean through the service's MBean server. The test
 * then checks only the attribute's type. Teardown terminates the service and removes its
 * configuration.
 */
package com.norbevia.xqebifw.management;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqebifw.metrics.XqeSystemMetricsManager;

/** The system metrics MBean the query service registers when it starts. */
class XqeSystemMetricsMBeanMendsTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // The key file property is set only when it is unset, so any value supplied for the run
        // wins.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // An empty providers element is written so the service starts with no data providers
        // configured.
        Files.writeString(config.resolve("xqe.providers.xml"), "<providers/>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The configuration must be added before XQEService.initialize runs.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    @AfterAll
    static void stopService()
    {
        // Terminates the service before its configuration is removed, the reverse of setup.
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** The advertised package cache state attribute reads as the composite data it is declared as. */
    @Test
    void readsThePackageCacheState() throws Exception
    {
        // The object name comes from XqeSystemMetricsManager. getAttribute returns a plain Object,
        // which the assertion narrows without inspecting its fields.
        Object state = XqeMBeanServer.getInstance().getAttribute(new ObjectName(XqeSystemMetricsManager.getMBeanName()),
            "PackageCacheState");
        assertInstanceOf(CompositeData.class, state);
    }
}
