/*
 * Management interface listing the read-only attributes that AdminConsoleMemoryMetrics exposes:
 * the current time, the proxy target's name and six heap-size values read as longs.
 */
package com.norbevia.xqebifw.management.cogadmin;

import java.util.Date;

public interface AdminConsoleMemoryMetricsMBean {

    public abstract Date getCurrentTime();

    public abstract long getCommittedHeapSize();

    public abstract long getCommittedHeapSizeHighWatermark();

    public abstract long getCurrentHeapSize();

    public abstract long getCurrentHeapSizeHighWatermark();

    public abstract long getRequestedInitialHeapSize();

    public abstract long getRequestedMaximumHeapSize();

    public abstract String getProxyMBeanName();
}
