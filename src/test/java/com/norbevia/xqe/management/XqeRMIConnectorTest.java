/*
 * Starts, stops and restarts a JMX connector on the platform MBean server, then checks that the
 * restarted one is bound as server in its RMI registry.
 */
package com.norbevia.xqe.management;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The JMX connector on its own RMI registry, stopped and started again.
 */
class XqeRMIConnectorTest
{
    @Test
    void startsAgainAfterItWasStopped() throws Exception
    {
        XqeRMIConnector connector = new XqeRMIConnector(ManagementFactory.getPlatformMBeanServer());
        connector.startConnector();
        connector.stopConnector();
        connector.startConnector();
        try {
            String[] names = LocateRegistry.getRegistry(XqeRMIConnector.getRmiPort()).list();
            assertTrue(Arrays.asList(names).contains("server"), Arrays.toString(names));
        } finally {
            // Stopping in finally frees the registry port even when the assertion fails, so later
            // tests can start their own.
            connector.stopConnector();
        }
    }
}
