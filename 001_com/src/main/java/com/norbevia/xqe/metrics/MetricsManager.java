/*
 * Keeps one process-wide manager that holds an MBean server and, when started with a bean, an
 * IMetricsMBean registered under a fixed ObjectName. The static counter, metric, reset, status and
 * snapshot methods forward to that bean. They return null or -1, or do nothing, when no manager or
 * bean exists. getManager instead throws until start has run. stop unregisters the bean, cancels
 * the timer and clears the instance, so start can run again.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Timer;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * This class provides a way to start, stop and maintain the MBeans. As well as
 * a means to set the Metrics
 */
public final class MetricsManager {

	/**
	 * The name the two-argument constructor registers the bean under, and the one stop
	 * unregisters.
	 */
	public static final String XQE_METRICS_MBEAN_NAME = "com.norbevia.xqe:type=serviceMetrics,service=xqeService";
	/**
	 * Base for the names getMBeanName builds; it differs from the registration name above.
	 */
	public static final String XQE_METRICS_MBEAN = "com.norbevia.xqe:type=Metrics,service=queryService";
	private MBeanServer mBeanServer = null;
	private IMetricsMBean mBean = null;
	/**
	 * Set only by start while it is null and cleared by stop, so only one manager exists between
	 * those calls.
	 */
	private static MetricsManager manager = null;
	/**
	 * Stays null when the manager is built from a server alone, which makes stop skip
	 * unregistering.
	 */
	private ObjectName objName = null;
	/**
	 * A daemon timer, so its thread does not keep the JVM alive; stop cancels it.
	 */
	private Timer threadTimer = new Timer("MetricsManager-Timer", true);
	
	/**
	 * The INFO message in createXqeMetrics is built only when the logger reports INFO as on.
	 */
	private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
	
	
	/**
	 * createAllMetrics creates each of these names with a starting value of 0.
	 */
	private final static String[] METRICS = { "NumberOfReceivedRequests",
												"NumberOfSuccessfulRequests",
												"NumberOfFailedRequests",
												"NumberOfCriticalFailures",
												"ServiceTimeAllRequests",
												"ServiceTimeSuccessfulRequests",
												"ServiceTimeFailedRequests",
												"ResponseTimeHighWaterMark",
												"ResponseTimeLowWaterMark",
												"MillisecondsPerSuccessfulRequest",
												"SuccessfulRequestsPerMinute",
												"XqeQueriesPlanned",
												"XqeSuccessfulQueriesPlanned",
												"XqeFailedQueriesPlanned",
												"XqeQueriesExecuted",
												"XqeSuccessfulQueriesExecuted",
												"XqeFailedQueriesExecuted",
												"XqeQueriesPlannedTime",
												"XqeSuccessfulQueriesPlannedTime",
												"XqeFailedQueriesPlannedTime",
												"XqeQueriesExecutedTime",
												"XqeSuccessfulQueriesExecutedTime",
												"XqeFailedQueriesExecutedTime",
												"FailedRequestPercent",
												"SuccessfulRequestPercent" };

	public ObjectName getObjName() {
		return objName;
	}

	/**
	 * Throws rather than returning null when start was never called or stop has cleared the
	 * instance.
	 */
	public static MetricsManager getManager() {

		if (manager == null) {
			throw new XQERuntimeException();
		}

		return manager;
	}

	/**
	 * Ignored while a manager exists, so a bean cannot be added by a later start without calling
	 * stop first.
	 */
	public static void start(MBeanServer server) {

		if (manager == null) {
			manager = new MetricsManager(server);
		}
	}

	public static void start(MBeanServer server, IMetricsMBean bean) {

		if (manager == null) {
			manager = new MetricsManager(server, bean);
		}
	}

	/**
	 * The timer is cancelled and the instance cleared even if unregistering fails, so a later
	 * start() builds a fresh manager. Unregistering is skipped when the manager registered no
	 * MBean.
	 */
	public static void stop() {
		
		if (manager != null) {
			if (manager.objName != null) {
				try {
					manager.mBeanServer.unregisterMBean(manager.objName);
				} catch (MBeanRegistrationException e) {	
					mLogger.log(e);
				} catch (InstanceNotFoundException e) {
					mLogger.log(e);
				}
			}

			manager.threadTimer.cancel();
			manager = null;
		}
	}

	/**
	 * "*" yields the pattern com.norbevia.xqe:type=Metrics,service=queryService,* that matches any
	 * further keys; url "a" yields com.norbevia.xqe:type=Metrics,service=queryService,server="a",
	 * with the url quoted as given; a null url throws at equals.
	 */
	public static String getMBeanName(String url) {
		if(url.equals("*")){
			return XQE_METRICS_MBEAN + ",*";
		}
		else{
			return XQE_METRICS_MBEAN + ",server=\"" + url + "\"";
		}
	}

	/**
	 * Keeps the MBean server without registering an IMetricsMBean.
	 */
	private MetricsManager(MBeanServer server) {
		this.mBeanServer = server;
	}

	/**
	 * Registers the IMetricsMBean
	 */
	private MetricsManager(MBeanServer server, IMetricsMBean bean) {
		this.mBeanServer = server;
		this.mBean = bean;

		try {
			// The name is a constant, so a parse failure is reported as an unexpected exception.
			objName = new ObjectName(XQE_METRICS_MBEAN_NAME);
		} catch (MalformedObjectNameException e1) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e1);
		}

		try {
			// If registration fails, for example because the name is already taken, the exception
			// escapes start before manager is assigned, so manager stays null.
			mBeanServer.registerMBean(mBean, objName);
		} catch (InstanceAlreadyExistsException e) {
			throw new XQERuntimeException(e);
		} catch (MBeanRegistrationException e) {
			throw new XQERuntimeException(e);
		} catch (NotCompliantMBeanException e) {
			throw new XQERuntimeException(e);
		}
	}

	public static void createAllMetrics() {		
		for (String metric : METRICS) {
			createMetric(metric);
		}
	}

	/**
	 * Same as createMetric(name, 0).
	 */
	public static Metric createMetric(String name) {		
		return createMetric(name, 0);
	}
	
	/**
	 * Returns null when there is no manager or no bean, so callers must accept a null Metric.
	 */
	public static Metric createMetric(String name, long value) {
		
		if(manager == null || manager.mBean == null){
			return null;
		}
		
		return manager.createXqeMetrics(name, value);
	}

	private Metric createXqeMetrics(String name, long value) {
		if (mLogger.isOn(LogLevel.INFO)) {
			StringBuilder message = new StringBuilder();
			message.append("Creating metrics ");
			message.append(name);

			mLogger.log(LogLevel.INFO, message.toString());
		}

		Metric metric = manager.mBean.createMetric(name, value);
		
		return metric;
	}

	/**
	 * A num of 0 returns 0 before the manager is checked, so that 0 is not the counter's value; -1
	 * means there is no manager or bean.
	 */
	public static long incrementCounter(String name, long num) throws MetricsCounterDoesNotExist {
		if (num == 0){
			return 0;
		}

		if(manager == null || manager.mBean == null){
			return -1;
		}
		
		return manager.mBean.incrementCounter(name, num);
	}

	public static long incrementCounter(String name) throws MetricsCounterDoesNotExist {
		return incrementCounter(name, 1);
	}

	/**
	 * Unlike incrementCounter, there is no zero shortcut, so a num of 0 still reaches the bean.
	 */
	public static long decrementCounter(String name, long num) throws MetricsCounterDoesNotExist{
		
		if(manager == null || manager.mBean == null){
			return -1;
		}
		
		return manager.mBean.decrementCounter(name, num);
	}

	public static long decrementCounter(String name) throws MetricsCounterDoesNotExist {
		return decrementCounter(name, 1);
	}
	
	protected static void reset(){
		if(manager == null || manager.mBean == null){
			return;
		}
		manager.mBean.reset();
	}

	protected static void resetCounter(String counter){
		if(manager == null || manager.mBean == null){
			return;
		}
		manager.mBean.resetCounter(counter);
	}

	public static long getCounterLongValue(String name) throws MetricsCounterDoesNotExist{
		
		if(manager == null || manager.mBean == null){
			return -1;
		}
		
		return manager.mBean.getCounterLongValue(name);
	}
		
	/**
	 * Sets PARTIALLYAVAILABLE on the bean, and does nothing when there is no manager or bean.
	 */
	public static void downOperationalStatus() {		
		if(manager != null && manager.mBean != null){
			manager.mBean.setOperationalStatus(ServiceStatus.PARTIALLYAVAILABLE);
		}
	}
	
	/**
	 * Returns null when there is no manager or bean.
	 */
	public static Object[] getSnapshot(String[] counterNames) {
		if(manager == null || manager.mBean == null){
			return null;
		}
		
		return manager.mBean.getSnapshot(counterNames);	
	}

	public IMetricsMBean getMBean() {
		return this.mBean;
	}

	/**
	 * A value of 0 returns 0 before the bean is reached, so 0 is not written through this method;
	 * -1 means there is no manager or bean.
	 */
	public static long setMetricValue(String name, long value) throws MetricsCounterDoesNotExist {
		if (value == 0){
			return 0;
		}
		
		if(manager == null || manager.mBean == null){
			return -1;
		}
		
		return manager.mBean.setMetricValue(name, value);
	}
}
