/*
 * Management interface of AdminConsoleRequestMetrics. Under the JMX standard MBean convention, its
 * name is the class name plus MBean. Each getter is published as a read-only attribute named after
 * the getter without "get", and reset is published as an operation.
 */
package com.norbevia.xqebifw.management.cogadmin;

import java.util.Date;

import javax.management.openmbean.CompositeData;

public interface AdminConsoleRequestMetricsMBean
{
    public Date getAllRequestsLastUpdateTime();

    /**
     * Published as open-type CompositeData, so JMX clients can read both items without this
     * project's classes on their classpath.
     */
    public CompositeData getConsolidatedLastResponseTime();

    public Date getCurrentTime();

    public Date getFailedRequestsLastUpdateTime();

    public Date getLastRequestResetTime();

    public long getLastResponseTime();
    
    public Date getLastResponseTimeLastUpdateTime();

    public long getNumberOfFailedRequests();

    public long getNumberOfReceivedRequests();

    public long getNumberOfSuccessfulRequests();

    public String getOperationalStatus();

    public Date getOperationalStatusLastUpdateTime();

    public Date getReceivedRequestsLastUpdateTime();

    public long getResponseTimeHighWaterMark();

    public Date getResponseTimeHighWaterMarkLastUpdateTime();

    public long getResponseTimeLowWaterMark();

    public Date getResponseTimeLowWaterMarkLastUpdateTime();

    public long getServiceTimeAllRequests();

    public long getServiceTimeFailedRequests();

    public long getServiceTimeSuccessfulRequests();

    public Date getSuccessfulRequestsLastUpdateTime();

    public void reset();

    public String getProxyMBeanName();
    
}
