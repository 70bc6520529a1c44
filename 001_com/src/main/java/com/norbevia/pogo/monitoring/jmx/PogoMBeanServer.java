package com.norbevia.pogo.monitoring.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * The MBean servers of the process: the platform MBean server, where the service's MBeans are
 * registered, and the server that a monitoring proxy reads, which here is the same one.
 */
public final class PogoMBeanServer {

    private static final PogoMBeanServer INSTANCE = new PogoMBeanServer();

    private PogoMBeanServer() {
    }

    public static PogoMBeanServer getInstance() {
        return INSTANCE;
    }

    public MBeanServer getServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * This is the same server as getServer, so MBeans registered through one are visible through
     * the other.
     */
    public MBeanServer getProxyMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
