/*
 * Serves package cache state by reading it from the packageMetrics MBean through a JMX MXBean
 * proxy, while clearing caches does nothing here.
 */
package com.norbevia.xqebifw.management.cogadmin;

import com.norbevia.xqebifw.management.beans.PackageCachesStateBean;

import javax.management.JMX;
import javax.management.MBeanServer;

public class AdminConsolePackageCacheMetrics extends AbstractAdminConsoleMBeanProxy implements AdminConsolePackageCacheMetricsMXBean {

    AdminConsolePackageCacheMetricsMXBean proxy;

    public AdminConsolePackageCacheMetrics(MBeanServer server, String proxyName) {
        super(server, proxyName);
    }

    private AdminConsolePackageCacheMetricsMXBean getProxy() {
        // A new proxy is built on every call and checks nothing, so a missing target fails only
        // when getPackageCacheState goes through the MBean server.
        return JMX.newMXBeanProxy(mbeanServer, this.proxyObjName, AdminConsolePackageCacheMetricsMXBean.class);
    }

    @Override
    public void clearCache(String[] packageCacheIds) {
        // not supported on the admin console.
    }

    @Override
    public PackageCachesStateBean getPackageCacheState() {
        return getProxy().getPackageCacheState();
    }
}
