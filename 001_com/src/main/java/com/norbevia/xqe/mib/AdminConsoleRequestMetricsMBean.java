/*
 * Declares the JMX management interface for AdminConsoleRequestMetrics, extending
 * RequestMetricsMBean: getters for request counts, service and response times, watermarks, their
 * last-update times, operational status and current time, plus the reset operation.
 */
package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.jmx.RequestMetricsMBean;

import javax.management.openmbean.CompositeData;

public interface AdminConsoleRequestMetricsMBean extends RequestMetricsMBean {

	java.util.Date getAllRequestsLastUpdateTime();

	/**
	 * Returned as open-type CompositeData that pairs the last response time with its update time,
	 * so generic JMX clients can read both values together.
	 */
	public CompositeData getConsolidatedLastResponseTime();

	java.util.Date getCurrentTime();

	java.util.Date getFailedRequestsLastUpdateTime();

	java.util.Date getLastRequestResetTime();

	long getLastResponseTime();

	java.util.Date getLastResponseTimeLastUpdateTime();

	long getNumberOfFailedRequests();

	long getNumberOfReceivedRequests();

	long getNumberOfSuccessfulRequests();

	String getOperationalStatus();

	java.util.Date getOperationalStatusLastUpdateTime();

	java.util.Date getReceivedRequestsLastUpdateTime();

	long getResponseTimeHighWaterMark();

	java.util.Date getResponseTimeHighWaterMarkLastUpdateTime();

	long getResponseTimeLowWaterMark();

	java.util.Date getResponseTimeLowWaterMarkLastUpdateTime();

	long getServiceTimeAllRequests();

	long getServiceTimeFailedRequests();

	long getServiceTimeSuccessfulRequests();

	java.util.Date getSuccessfulRequestsLastUpdateTime();

	public void reset();
}
