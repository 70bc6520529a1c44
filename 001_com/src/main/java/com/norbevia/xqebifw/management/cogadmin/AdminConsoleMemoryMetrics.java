/*
 * Exposes heap-size figures of the proxied target as a standard MBean. Each getter reads the
 * attribute of the same name through getLongAttribute, so a failed or zero read yields the last
 * non-zero value, or 0 if there is none. The current time comes from the local clock, not from the
 * target.
 */
package com.norbevia.xqebifw.management.cogadmin;

import java.util.Date;

import javax.management.MBeanServer;

public class AdminConsoleMemoryMetrics extends AbstractAdminConsoleMBeanProxy implements AdminConsoleMemoryMetricsMBean {

    public AdminConsoleMemoryMetrics(MBeanServer server, String proxy) {
        super(server, proxy);
    }

    @Override
    public Date getCurrentTime() {
        Date currTime = null;
        try {
            currTime = new Date(System.currentTimeMillis());
        } catch (Exception e) {
            currTime = null;
        }
        return currTime;
    }

    @Override
    public String getProxyMBeanName() {
        return this.proxyObjName.toString();
    }

    @Override
    public long getCommittedHeapSize() {
        // All heap getters share this path, so a cached value is only replaced by a newer non-zero
        // one.
        return getLongAttribute("CommittedHeapSize");
    }

    @Override
    public long getCommittedHeapSizeHighWatermark() {
        return getLongAttribute("CommittedHeapSizeHighWatermark");
    }

    @Override
    public long getCurrentHeapSize() {
        return getLongAttribute("CurrentHeapSize");
    }

    @Override
    public long getCurrentHeapSizeHighWatermark() {
        return getLongAttribute("CurrentHeapSizeHighWatermark");
    }

    @Override
    public long getRequestedInitialHeapSize() {
        return getLongAttribute("RequestedInitialHeapSize");
    }

    @Override
    public long getRequestedMaximumHeapSize() {
        return getLongAttribute("RequestedMaximumHeapSize");
    }
}
