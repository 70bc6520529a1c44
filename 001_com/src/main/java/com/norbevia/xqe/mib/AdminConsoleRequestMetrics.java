/*
 * Exposes admin-console request metrics as a JMX MBean by reading each attribute through the
 * MBeanServer from a proxy MBean named in addProxy, and by re-sending that proxy's notifications
 * to this MBean's own listeners. When a read fails or gives nothing usable, most getters return
 * the last good value from a static cache that every instance shares. Operational status and its
 * update time come from CubingServicesConnectionFactory, not from the proxy. addProxy must run
 * before the getters and reset can reach the proxy; a successful reset empties the shared cache.
 */
package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;
import com.norbevia.xqebifw.cubingservices.CubingServicesConnectionFactory;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Serves as the MBean through its interface and as the NotificationListener that addProxy
 * registers on the proxy.
 */
public class AdminConsoleRequestMetrics extends MetricNotificationSupport
		implements AdminConsoleRequestMetricsMBean, NotificationListener {

	// last known values, returned when the proxy MBean is unavailable or reports zero
	static private Map<String, Object> metricsMap = new ConcurrentHashMap<String, Object>();

	// attributes
	static final private String ATTR_ALL_REQ_LAST_UPDATE_TIME = "AllRequestsLastUpdateTime";
	/**
	 * Each name is passed unchanged to getAttribute on the proxy, so it must match the proxy's
	 * attribute name exactly; a mismatch only shows up as a cached or default value, because
	 * lookup errors are swallowed.
	 */
	static final private String ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME = "SuccessfulRequestsLastUpdateTime";
	static final private String ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS = "ServiceTimeSuccessfulRequests";
	static final private String ATTR_SERVICE_TIME_FAILED_REQUESTS = "ServiceTimeFailedRequests";
	static final private String ATTR_SERVICE_TIME_ALL_REQUESTS = "ServiceTimeAllRequests";
	static final private String ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME = "ResponseTimeLowWaterMarkLastUpdateTime";
	static final private String ATTR_RESPONSE_TIME_LOW_WATERMARK = "ResponseTimeLowWaterMark";
	static final private String ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME = "ResponseTimeHighWaterMarkLastUpdateTime";
	static final private String ATTR_RESPONSE_TIME_HIGH_WATERMARK = "ResponseTimeHighWaterMark";
	static final private String ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME = "ReceivedRequestsLastUpdateTime";
	/**
	 * This key and ATTR_OPERATIONAL_STATUS are used only as cache keys; their values come from
	 * CubingServicesConnectionFactory.
	 */
	static final private String ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME = "OperationalStatusLastUpdateTime";
	static final private String ATTR_OPERATIONAL_STATUS = "OperationalStatus";
	static final private String ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS = "NumberOfSuccessfulRequests";
	static final private String ATTR_NUMBER_OF_RECEIVED_REQUESTS = "NumberOfReceivedRequests";
	static final private String ATTR_NUMBER_OF_FAILED_REQUESTS = "NumberOfFailedRequests";
	static final private String ATTR_LAST_REQUEST_RESET_TIME = "LastRequestResetTime";
	static final private String ATTR_FAILED_REQUESTS_LASTUPDATE_TIME = "FailedRequestsLastUpdateTime";
	static final private String ATTR_CURRENT_TIME = "CurrentTime";

	// operations
	static final private String RESET = "reset";

	/**
	 * Every proxy read, the reset invocation and the listener registration go through this server.
	 */
	private MBeanServer mbeanServer;

	/**
	 * Static and rebuilt by each constructor; getConsolidatedLastResponseTime builds every
	 * composite value against it.
	 */
	private static CompositeType compositeType;

	public AdminConsoleRequestMetrics(MBeanServer server) {
		super();
		this.mbeanServer = server;

		// Order must match COMPOSITE_NAMES: LONG for LastResponseTime, DATE for its update time.
		// Reordering one array without the other makes CompositeDataSupport reject the values.
		final OpenType[] itemTypes = new OpenType[] { SimpleType.LONG, SimpleType.DATE };

		try {
			// COMPOSITE_NAMES serves as both the item names and the item descriptions; an
			// OpenDataException is rethrown unchecked, so construction fails.
			compositeType = new CompositeType(ATTR_CONSOLIDATED_LAST_RESPONSE_TIME, "ConsolidatedLastResponseTime",
					COMPOSITE_NAMES, COMPOSITE_NAMES, itemTypes);
		} catch (OpenDataException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Date getters share one pattern: a non-null proxy value is cached and returned; otherwise the
	 * cached value is returned, which stays null until a read has ever succeeded. Any exception
	 * from the read, for example when no proxy is registered under proxyObjName, counts as null.
	 */
	public java.util.Date getAllRequestsLastUpdateTime() {
		java.util.Date allReqLastUpdateTime = null;
		try {
			allReqLastUpdateTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_ALL_REQ_LAST_UPDATE_TIME));
		} catch (Exception e) {
			allReqLastUpdateTime = null;
		}
		if (allReqLastUpdateTime == null) {
			allReqLastUpdateTime = (java.util.Date) metricsMap.get(ATTR_ALL_REQ_LAST_UPDATE_TIME);
		} else {
			metricsMap.put(ATTR_ALL_REQ_LAST_UPDATE_TIME, allReqLastUpdateTime);
		}
		return allReqLastUpdateTime;
	}

	static final private String ATTR_LAST_REPSONSE_TIME = "LastResponseTime";
	static final private String ATTR_LAST_RESPONSE_TIME_UPDATE_TIME = "LastResponseTimeLastUpdateTime";
	static final private String ATTR_CONSOLIDATED_LAST_RESPONSE_TIME = "ConsolidatedLastResponseTime";

	/**
	 * This order fixes the item order both in compositeType and in every CompositeDataSupport
	 * built from it.
	 */
	private static final String[] COMPOSITE_NAMES = { ATTR_LAST_REPSONSE_TIME, ATTR_LAST_RESPONSE_TIME_UPDATE_TIME };

	public CompositeData getConsolidatedLastResponseTime() {
		try {
			// Values follow COMPOSITE_NAMES order, and each getter applies its own fallback. The
			// two reads are separate, so the time and its update time can come from different
			// proxy states, and the date item can be null.
			final Object[] values = new Object[] { getLastResponseTime(), getLastResponseTimeLastUpdateTime() };
			return new CompositeDataSupport(compositeType, COMPOSITE_NAMES, values);
		} catch (Exception e) {
			// Any failure, including a value that does not fit compositeType, is rethrown
			// unchecked.
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Built from the local clock on each call; it does not involve the proxy or the cache.
	 */
	public Date getCurrentTime() {
		Date currTime = null;

		try {
			currTime = new Date(System.currentTimeMillis());
		} catch (Exception e) {
			currTime = null;
		}

		return currTime;
	}

	public Date getFailedRequestsLastUpdateTime() {
		java.util.Date failedReqLastUpdTime = null;

		try {
			failedReqLastUpdTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_FAILED_REQUESTS_LASTUPDATE_TIME));
		} catch (Exception e) {
			failedReqLastUpdTime = null;
		}
		if (failedReqLastUpdTime == null) {
			failedReqLastUpdTime = (java.util.Date) metricsMap.get(ATTR_FAILED_REQUESTS_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_FAILED_REQUESTS_LASTUPDATE_TIME, failedReqLastUpdTime);
		}
		return failedReqLastUpdTime;
	}

	public java.util.Date getLastRequestResetTime() {
		java.util.Date lastReqResetTime = null;

		try {
			lastReqResetTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName, ATTR_LAST_REQUEST_RESET_TIME));
		} catch (Exception e) {
			lastReqResetTime = null;
		}
		if (lastReqResetTime == null) {
			lastReqResetTime = (java.util.Date) metricsMap.get(ATTR_LAST_REQUEST_RESET_TIME);
		} else {
			metricsMap.put(ATTR_LAST_REQUEST_RESET_TIME, lastReqResetTime);
		}
		return lastReqResetTime;
	}

	/**
	 * Long getters also treat a reported 0 as missing. Example: the proxy reports 7 and 7 is
	 * cached; the proxy then reports 0, and this still returns 7. Only reset() here clears the
	 * cache, and with an empty cache the result is 0.
	 */
	public long getLastResponseTime() {
		Long lastResponseTime = null;

		try {
			lastResponseTime = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName, ATTR_LAST_REPSONSE_TIME));
		} catch (Exception e) {
			lastResponseTime = null;
		}

		// A null, a failed read and a 0 all take the cache path; only a non-zero value refreshes
		// the cache.
		if ((lastResponseTime == null) || (lastResponseTime.longValue() == 0)) {
			lastResponseTime = (java.lang.Long) metricsMap.get(ATTR_LAST_REPSONSE_TIME);
			if (lastResponseTime == null) {
				lastResponseTime = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_LAST_REPSONSE_TIME, lastResponseTime);
		}

		return lastResponseTime.longValue();
	}

	public java.util.Date getLastResponseTimeLastUpdateTime() {
		java.util.Date lastRespTimelastUpdTime = null;

		try {
			lastRespTimelastUpdTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_LAST_RESPONSE_TIME_UPDATE_TIME));
		} catch (Exception e) {
			lastRespTimelastUpdTime = null;
		}
		if (lastRespTimelastUpdTime == null) {
			lastRespTimelastUpdTime = (java.util.Date) metricsMap.get(ATTR_LAST_RESPONSE_TIME_UPDATE_TIME);
		} else {
			metricsMap.put(ATTR_LAST_RESPONSE_TIME_UPDATE_TIME, lastRespTimelastUpdTime);
		}
		return lastRespTimelastUpdTime;
	}

	public long getNumberOfFailedRequests() {
		Long numOfFailedReqs = null;

		try {
			numOfFailedReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName, ATTR_NUMBER_OF_FAILED_REQUESTS));
		} catch (Exception e) {
			numOfFailedReqs = null;
		}

		if ((numOfFailedReqs == null) || (numOfFailedReqs.longValue() == 0)) {
			numOfFailedReqs = (java.lang.Long) metricsMap.get(ATTR_NUMBER_OF_FAILED_REQUESTS);
			if (numOfFailedReqs == null) {
				numOfFailedReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_NUMBER_OF_FAILED_REQUESTS, numOfFailedReqs);
		}

		return numOfFailedReqs.longValue();
	}

	/**
	 * Each counter is read and cached separately, so the received, successful and failed counts
	 * may come from different moments or different fallbacks and need not add up.
	 */
	public long getNumberOfReceivedRequests() {
		Long numReceivedReqs = null;

		try {
			numReceivedReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName,
					ATTR_NUMBER_OF_RECEIVED_REQUESTS));
		} catch (Exception e) {
			numReceivedReqs = null;
		}

		if ((numReceivedReqs == null) || (numReceivedReqs.longValue() == 0)) {
			numReceivedReqs = (java.lang.Long) metricsMap.get(ATTR_NUMBER_OF_RECEIVED_REQUESTS);
			if (numReceivedReqs == null) {
				numReceivedReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_NUMBER_OF_RECEIVED_REQUESTS, numReceivedReqs);
		}

		return numReceivedReqs.longValue();
	}

	public long getNumberOfSuccessfulRequests() {
		Long numSuccessReqs = null;

		try {
			numSuccessReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName,
					ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS));
		} catch (Exception e) {
			numSuccessReqs = null;
		}

		if ((numSuccessReqs == null) || (numSuccessReqs.longValue() == 0)) {
			numSuccessReqs = (java.lang.Long) metricsMap.get(ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS);
			if (numSuccessReqs == null) {
				numSuccessReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS, numSuccessReqs);
		}

		return numSuccessReqs.longValue();
	}

	/**
	 * The initial empty string is always overwritten. Unlike the other getters, a failure returns
	 * null instead of the stored status; the cache is only written here.
	 */
	public String getOperationalStatus() {
		String operationalStatus = "";

		try {
			operationalStatus = CubingServicesConnectionFactory.getOperationalStatus();
		} catch (Exception e) {
			operationalStatus = null;
		}

		// the concurrent map does not accept null values
		if (operationalStatus != null) {
			metricsMap.put(ATTR_OPERATIONAL_STATUS, operationalStatus);
		}

		return operationalStatus;
	}

	/**
	 * Falls back to the cached time when the factory throws or returns null, like the proxy-backed
	 * date getters.
	 */
	public Date getOperationalStatusLastUpdateTime() {
		java.util.Date opStatusLastUpdTime = null;
		try {
			opStatusLastUpdTime = CubingServicesConnectionFactory.getOperationalStatusLastUpdateTime();
		} catch (Exception e) {
			opStatusLastUpdTime = null;
		}
		if (opStatusLastUpdTime == null) {
			opStatusLastUpdTime = (java.util.Date) metricsMap.get(ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME, opStatusLastUpdTime);
		}
		return opStatusLastUpdTime;
	}

	public Date getReceivedRequestsLastUpdateTime() {

		java.util.Date receivedReqLastUpdTime = null;

		try {
			receivedReqLastUpdTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME));
		} catch (Exception e) {
			receivedReqLastUpdTime = null;
		}
		if (receivedReqLastUpdTime == null) {
			receivedReqLastUpdTime = (java.util.Date) metricsMap.get(ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME, receivedReqLastUpdTime);
		}
		return receivedReqLastUpdTime;
	}

	public long getResponseTimeHighWaterMark() {
		Long respTimeHiWM = null;

		try {
			respTimeHiWM = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName, ATTR_RESPONSE_TIME_HIGH_WATERMARK));
		} catch (Exception e) {
			respTimeHiWM = null;
		}

		// Same zero-as-missing rule: a high watermark of 0 returns the last cached non-zero
		// watermark.
		if ((respTimeHiWM == null) || (respTimeHiWM.longValue() == 0)) {
			respTimeHiWM = (java.lang.Long) metricsMap.get(ATTR_RESPONSE_TIME_HIGH_WATERMARK);
			if (respTimeHiWM == null) {
				respTimeHiWM = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_RESPONSE_TIME_HIGH_WATERMARK, respTimeHiWM);
		}
		return respTimeHiWM.longValue();
	}

	public java.util.Date getResponseTimeHighWaterMarkLastUpdateTime() {
		java.util.Date respTimeHiWMUpdTime = null;

		try {
			respTimeHiWMUpdTime = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME));

		} catch (Exception e) {
			respTimeHiWMUpdTime = null;
		}

		if (respTimeHiWMUpdTime == null) {
			respTimeHiWMUpdTime = (java.util.Date) metricsMap.get(ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME, respTimeHiWMUpdTime);
		}
		return respTimeHiWMUpdTime;
	}

	public long getResponseTimeLowWaterMark() {
		Long respTimeLWM = null;

		try {
			respTimeLWM = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName, ATTR_RESPONSE_TIME_LOW_WATERMARK));
		} catch (Exception e) {
			respTimeLWM = null;
		}

		// A genuine low watermark of 0 is hidden here. Example: cached 12, proxy reports 0, and
		// the result is 12.
		if ((respTimeLWM == null) || (respTimeLWM.longValue() == 0)) {
			respTimeLWM = (java.lang.Long) metricsMap.get(ATTR_RESPONSE_TIME_LOW_WATERMARK);
			if (respTimeLWM == null) {
				respTimeLWM = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_RESPONSE_TIME_LOW_WATERMARK, respTimeLWM);
		}
		return respTimeLWM.longValue();
	}

	public java.util.Date getResponseTimeLowWaterMarkLastUpdateTime() {
		java.util.Date respTimeLowWMLUT = null;

		try {
			respTimeLowWMLUT = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME));

		} catch (Exception e) {
			respTimeLowWMLUT = null;
		}
		if (respTimeLowWMLUT == null) {
			respTimeLowWMLUT = (java.util.Date) metricsMap.get(ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME, respTimeLowWMLUT);
		}
		return respTimeLowWMLUT;
	}

	public long getServiceTimeAllRequests() {
		Long serviceTimeAllReqs = null;

		try {
			serviceTimeAllReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName, ATTR_SERVICE_TIME_ALL_REQUESTS));
		} catch (Exception e) {
			serviceTimeAllReqs = null;
		}

		// A service-time total of 0 returns the last non-zero total, or 0 when nothing is cached.
		if ((serviceTimeAllReqs == null) || (serviceTimeAllReqs.longValue() == 0)) {
			serviceTimeAllReqs = (java.lang.Long) metricsMap.get(ATTR_SERVICE_TIME_ALL_REQUESTS);
			if (serviceTimeAllReqs == null) {
				serviceTimeAllReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_SERVICE_TIME_ALL_REQUESTS, serviceTimeAllReqs);
		}
		return serviceTimeAllReqs.longValue();
	}

	public long getServiceTimeFailedRequests() {
		Long serviceTimeFailedReqs = null;

		try {
			serviceTimeFailedReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName,
					ATTR_SERVICE_TIME_FAILED_REQUESTS));

		} catch (Exception e) {
			serviceTimeFailedReqs = null;
		}

		if ((serviceTimeFailedReqs == null) || (serviceTimeFailedReqs.longValue() == 0)) {
			serviceTimeFailedReqs = (java.lang.Long) metricsMap.get(ATTR_SERVICE_TIME_FAILED_REQUESTS);
			if (serviceTimeFailedReqs == null) {
				serviceTimeFailedReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_SERVICE_TIME_FAILED_REQUESTS, serviceTimeFailedReqs);
		}
		return serviceTimeFailedReqs.longValue();
	}

	public long getServiceTimeSuccessfulRequests() {
		Long serviceTimeSuccReqs = null;

		try {
			serviceTimeSuccReqs = (java.lang.Long) (mbeanServer.getAttribute(proxyObjName,
					ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS));

		} catch (Exception e) {
			serviceTimeSuccReqs = null;
		}
		if ((serviceTimeSuccReqs == null) || (serviceTimeSuccReqs.longValue() == 0)) {
			serviceTimeSuccReqs = (java.lang.Long) metricsMap.get(ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS);
			if (serviceTimeSuccReqs == null) {
				serviceTimeSuccReqs = new Long(0);
			}
		} else {
			metricsMap.put(ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS, serviceTimeSuccReqs);
		}
		return serviceTimeSuccReqs.longValue();
	}

	public java.util.Date getSuccessfulRequestsLastUpdateTime() {
		java.util.Date succReqLastUT = null;
		try {
			succReqLastUT = (java.util.Date) (mbeanServer.getAttribute(proxyObjName,
					ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME));
		} catch (Exception e) {
			succReqLastUT = null;
		}

		if (succReqLastUT == null) {
			succReqLastUT = (java.util.Date) metricsMap.get(ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME);
		} else {
			metricsMap.put(ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME, succReqLastUT);
		}

		return succReqLastUT;
	}

	/**
	 * Invokes the proxy's parameterless reset operation, so both the params and signature arrays
	 * are null.
	 */
	public void reset() {
		try {
			mbeanServer.invoke(proxyObjName, RESET, null, null);
			// Cleared only after invoke returns normally, so a failed reset keeps the cached
			// values; after a success, getters return fresh proxy values, or 0 or null.
			metricsMap.clear();

		} catch (InstanceNotFoundException e) {
			throw new XQERuntimeException(e);
		} catch (MBeanException e) {
			throw new XQERuntimeException(e);
		} catch (ReflectionException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Re-sends every notification from the proxy through the inherited sendNotification, with the
	 * same object, and ignores the handback.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback) {
		sendNotification(notification);
	}

	/**
	 * Null until addProxy runs; until then every getter that reads from the proxy goes to the
	 * cache path.
	 */
	private ObjectName proxyObjName = null;

	protected void addProxy(String proxyName) {
		try {
			// Assigned before registering the listener: a malformed name leaves the old value,
			// while InstanceNotFoundException leaves the new name set even though no listener was
			// added.
			proxyObjName = new ObjectName(proxyName);
			mbeanServer.addNotificationListener(proxyObjName, this, null, null);
		} catch (MalformedObjectNameException e) {
			throw new XQERuntimeException(e);
		} catch (InstanceNotFoundException e) {
			throw new XQERuntimeException(e);
		}
	}

}
