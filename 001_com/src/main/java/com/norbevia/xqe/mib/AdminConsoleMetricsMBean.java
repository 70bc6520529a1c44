/*
 * Aggregates request and query metrics over a set of proxy metrics MBeans and publishes the
 * combined view as one read-only dynamic MBean. createMBean registers the aggregator under
 * METRICS_PROXY_MBEAN_NAME, then registers an AdminConsoleRequestMetrics under REQUEST_MBEAN_NAME
 * and passes it the aggregator's name through addProxy. Every attribute read or forwarded
 * operation looks up the proxies again by an object-name pattern, so proxies can come and go
 * between calls. A consecutive-failure counter, shared by all reads, decides when an unreachable
 * proxy is unregistered. Notifications from MBeans subscribed through registerProxy are
 * re-broadcast to this MBean's own listeners.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;

/*******************************************************************************
 * Placeholder MBean that (a) forwards calls through to the metrics MBeans and
 * (b) if initStandardMBeans() is called, will instantiate
 * AdminConsoleRequestMetrics (proxy) mbeans for XQE.
 * 
 ******************************************************************************/
public final class AdminConsoleMetricsMBean extends NotificationBroadcasterSupport implements DynamicMBean, NotificationListener
{
	/* The name under which this MBean is registered. */
	public static final String METRICS_PROXY_MBEAN_NAME = "com.norbevia.xqe:type=requestMetrics,service=queryService";
	public static final String REQUEST_MBEAN_NAME = "com.norbevia:type=request,service=queryService";
	/**
	 * Operation name that invoke handles itself instead of forwarding to the proxies.
	 */
	public static final String REGISTER_PROXY = "registerProxy";
	public static final String DEFAULT_DESCRIPTION = "Attribute exposed for management";
	private static final String LONG = "long";
	private static final String VOID = "void";
	private static final String RESET = "reset";

	/**
	 * Logger set to ERROR, so the INFO message in getAttribute is built only if the level is
	 * raised.
	 */
	private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
 

	private MBeanServer mbeanServer;

	/**
	 * Private, so instances come only from createMBean, which also registers them.
	 */
	private AdminConsoleMetricsMBean(MBeanServer server)
	{
		this.mbeanServer = server;
	}

	/* Request MBean proxy. */
	AdminConsoleRequestMetrics requestMBean = null;

	/**
	 * Instantiate the standard MBeans.
	 */
	private void initStandardMBeans()
	{
		try
		{
			// createMBean calls this only after registering the aggregator, so the name passed to
			// addProxy below already refers to a registered MBean.
			this.requestMBean = new AdminConsoleRequestMetrics(this.mbeanServer);

			ObjectName name = new ObjectName(AdminConsoleMetricsMBean.REQUEST_MBEAN_NAME);
			this.mbeanServer.registerMBean(requestMBean, name);
			
			requestMBean.addProxy(AdminConsoleMetricsMBean.METRICS_PROXY_MBEAN_NAME); 
	 		
		}
		catch (Exception e)
		{
			// Any failure here, such as the request name already being taken, is only logged, and
			// the aggregator stays registered without the request bean.
			mLogger.log(e);
		}
	}

	// @formatter:off
	public static final String[] ATTRIBUTE_NAMES =
    	{ 
    		"OperationalStatus",
			"OperationalStatusLastUpdateTime", 
			
			"CurrentTime",
		
			"NumberOfReceivedRequests",
			"NumberOfReceivedRequestsLastUpdateTime",
			"NumberOfReceivedRequestsLastResetTime",
	
			"NumberOfSuccessfulRequests",
			"NumberOfSuccessfulRequestsLastUpdateTime",
			"NumberOfSuccessfulRequestsLastResetTime",
			
			"NumberOfFailedRequests",
			"NumberOfFailedRequestsLastUpdateTime",
			"NumberOfFailedRequestsLastResetTime",
	
			"ServiceTimeAllRequests",
			"ServiceTimeAllRequestsLastUpdateTime",
			"ServiceTimeAllRequestsLastResetTime",
			
			"ServiceTimeSuccessfulRequests",
			"ServiceTimeSuccessfulRequestsLastUpdateTime",
			"ServiceTimeSuccessfulRequestsLastResetTime",
	
			"ServiceTimeFailedRequests",
			"ServiceTimeFailedRequestsLastUpdateTime",
			"ServiceTimeFailedRequestsLastResetTime",
	
			"ResponseTimeHighWaterMark",
			"ResponseTimeHighWaterMarkLastUpdateTime",
			
			"ResponseTimeLowWaterMark",
			"ResponseTimeLowWaterMarkLastUpdateTime",
			
			"MillisecondsPerSuccessfulRequest",
			"SuccessfulRequestsPerMinute",
			
			"FailedRequestPercent",
			"SuccessfulRequestPercent",

			"XqeQueriesPlanned",
			"XqeQueriesPlannedLastUpdateTime",
			"XqeQueriesPlannedLastResetTime",
			
			"XqeSuccessfulQueriesPlanned",
			"XqeSuccessfulQueriesPlannedLastUpdateTime",
			"XqeSuccessfulQueriesPlannedLastResetTime",
			
			"XqeFailedQueriesPlanned",
			"XqeFailedQueriesPlannedLastUpdateTime",
			"XqeFailedQueriesPlannedLastResetTime",
			
			"XqeQueriesExecuted",
			"XqeQueriesExecutedLastUpdateTime",
			"XqeQueriesExecutedLastResetTime",
	
			"XqeSuccessfulQueriesExecuted",
			"XqeSuccessfulQueriesExecutedLastUpdateTime",
			"XqeSuccessfulQueriesExecutedLastResetTime",
			
			"XqeFailedQueriesExecuted",
			"XqeFailedQueriesExecutedLastUpdateTime",
			"XqeFailedQueriesExecutedLastResetTime",

			"AllRequestsLastUpdateTime",
			"ConsolidatedLastResponseTime",
			"FailedRequestsLastUpdateTime",
			"LastRequestResetTime",
			"LastResponseTime",
			"LastResponseTimeLastUpdateTime",
			"OperationalStatusLastUpdateTime",
			"ReceivedRequestsLastUpdateTime",
			"SuccessfulRequestsLastUpdateTime"
    	}; 
	// @formatter:on

	/**
	 * @return the names of all registered proxy metrics MBeans
	 */
	private Set<ObjectName> getProxyMBeans()
	{
		try
		{
			// getMBeanName("*") is used as an ObjectName pattern; queryNames with a null query
			// returns every registered name it matches, possibly none.
			ObjectName wildcard = new ObjectName(XqeSystemMetricsManager.getMBeanName("*"));
			return this.mbeanServer.queryNames(wildcard, null);
		}
		catch (MalformedObjectNameException e)
		{
			// A malformed pattern becomes an unchecked exception that reaches callers of
			// getAttribute and invoke.
			throw new XQERuntimeException(e);
		}
	}

	/*
	 * Remote MBean connections raise an exception if the connection is lost.
	 * Allow a few lost connections and then remove the MBean.
	 */
	private AtomicInteger connectionFailures = new AtomicInteger(0);
	/**
	 * The count must exceed this, so the sixth consecutive failure is the first to unregister a
	 * proxy.
	 */
	private final static int MAX_CONNECTION_FAILURES = 5;

	/**
	 * Combine a given metric over all proxy MBeans: dates keep the most
	 * recent, numbers are summed, strings keep the last one seen.
	 */
	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		Date dateValue = null;
		Long longValue = null;
		String stringValue = null;
		// Iterate over the matching MBeans.
		for (ObjectName mbean : getProxyMBeans())
		{
			Object value = null;

			try
			{
				// Any successful read from any proxy clears the shared counter, so only an
				// unbroken run of failures, across proxies and attributes, leads to removal.
				value = this.mbeanServer.getAttribute(mbean, attribute);
				
				// Reset the failed connection counter; just looking for consecutive failures.
				connectionFailures.set(0);
			}
			catch (RuntimeMBeanException e)
			{
				// The counter is not reset after a removal, so while failures continue, each
				// further failing proxy is unregistered too.
				if (connectionFailures.incrementAndGet() > AdminConsoleMetricsMBean.MAX_CONNECTION_FAILURES)
				{
					if(mLogger.isOn(LogLevel.INFO))
					{
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Remote MBean connection failed ");
						errorMessage.append(connectionFailures.get());
						errorMessage.append(" times, removing MBean ");
						errorMessage.append(mbean.toString());  
						mLogger.log(LogLevel.INFO, errorMessage.toString(), e);
					}
					try
					{
						this.mbeanServer.unregisterMBean(mbean);
					}
					catch (InstanceNotFoundException e1)
					{
						mLogger.log(e1);
						// A proxy that vanished before removal ends the whole read with null,
						// discarding values gathered so far.
						return null;
					}
				}
			}
			catch (InstanceNotFoundException e)
			{
				// A proxy unregistered between the query and this read is logged and skipped;
				// value stays null and matches no type below.
				mLogger.log(e);
			}

			// Example: dates of 10:00 and 10:05 from two proxies yield 10:05.
			if (value instanceof Date)
			{
				// Keep the most recent.
				if (dateValue == null)
				{
					dateValue = (Date) value;
				}
				else if (dateValue.compareTo((Date) value) < 0)
				{
					dateValue = (Date) value;
				}
			}
			else if (value instanceof Long)
			{
				// Add up the values.
				if (longValue == null)
				{
					longValue = (Long) value;
				}
				else
				{
					// Example: counts 3 and 4 from two proxies give 7; long addition wraps past
					// Long.MAX_VALUE without error.
					longValue += (Long) value;
				}
			}
			else if (value instanceof String)
			{
				// Strings are not merged, so the result depends on the order in which queryNames
				// returned the proxies.
				stringValue = (String) value;
			}
		}
			
		// Precedence is Date, then Long, then String, so if proxies return mixed types, one Date
		// outweighs any numbers.
		if (dateValue != null)
		{
			return dateValue;
		}
		if (longValue != null)
		{
			return longValue;
		}
		if (stringValue != null)
		{
			return stringValue;
		}

		// Fallbacks apply when no proxy gave a usable value: any name ending in "Time",
		// CurrentTime included, reads as the current moment.
		if (attribute.endsWith("Time"))
		{
			return new Date();
		}
		if (attribute.equals("OperationalStatus"))
		{
			return "Unavailable";
		}

		// Every other name, including ones not in ATTRIBUTE_NAMES, reads as zero instead of
		// raising AttributeNotFoundException.
		return 0L;
	}

	/**
	 * Reads each name through getAttribute in request order; an empty array gives an empty list,
	 * and any checked failure is logged and ends the call unchecked, with no partial list.
	 */
	@Override
	public AttributeList getAttributes(String[] attributes)
	{
		AttributeList result = new AttributeList();
		for (String attrib : attributes)
		{
			try
			{
				result.add(new Attribute(attrib, getAttribute(attrib)));
			}
			catch (AttributeNotFoundException e)
			{
				mLogger.log(e);
				throw new RuntimeException(e);
			}
			catch (MBeanException e)
			{
				mLogger.log(e);
				throw new RuntimeException(e);
			}
			catch (ReflectionException e)
			{
				mLogger.log(e);
				throw new RuntimeException(e);
			}
		}

		return result;
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		MBeanInfo info = null;

		// Build up the attribute info from the list of attribute names.
		List<MBeanAttributeInfo> attributeInfoList = new ArrayList<MBeanAttributeInfo>();
		String typeString;

		for (String name : ATTRIBUTE_NAMES)
		{
			// The type comes from the name suffix alone: "NumberOfReceivedRequestsLastResetTime"
			// is declared as java.util.Date, "SuccessfulRequestsPerMinute" as long.
			typeString = AdminConsoleMetricsMBean.LONG;

			if (name.endsWith("LastResetTime") || name.endsWith("LastUpdateTime"))
			{
				typeString = Date.class.getName();
			}

			// Every attribute is readable, not writable and not an is-getter.
			attributeInfoList.add(new MBeanAttributeInfo(name, typeString, AdminConsoleMetricsMBean.DEFAULT_DESCRIPTION, true, false, false));
		}

		MBeanAttributeInfo[] attributeInfo = attributeInfoList.toArray(new MBeanAttributeInfo[] {});

		// Support a "Reset" Operation, takes no parameters, no return value
		MBeanOperationInfo[] operationInfo = new MBeanOperationInfo[3];
		// Both reset entries share one name and differ only in signature: no parameters, or one
		// String.
		operationInfo[0] = new MBeanOperationInfo(AdminConsoleMetricsMBean.RESET, "Reset metrics", null, AdminConsoleMetricsMBean.VOID, MBeanOperationInfo.ACTION);

		// Support a "Reset by type" operation, takes a string parameter,
		// no return value
		MBeanParameterInfo[] resetParams = new MBeanParameterInfo[] { new MBeanParameterInfo("type", String.class.getName(), "Counter type") };
		operationInfo[1] = new MBeanOperationInfo(AdminConsoleMetricsMBean.RESET, "Reset metrics a counter type.", resetParams, AdminConsoleMetricsMBean.VOID,
				MBeanOperationInfo.ACTION);

		// Support a "Register Proxy" operation, takes a string parameter,
		// no return value
		MBeanParameterInfo[] registerParams = new MBeanParameterInfo[] { new MBeanParameterInfo("name", String.class.getName(), "Proxy MBean name") };
		operationInfo[2] = new MBeanOperationInfo(AdminConsoleMetricsMBean.REGISTER_PROXY, "Register a proxy mbean for notifications.", registerParams,
				AdminConsoleMetricsMBean.VOID, MBeanOperationInfo.ACTION);

		// Support an attribute change notification.
		MBeanNotificationInfo[] notifInfo = new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { "jmx.attribute.change" }, AttributeChangeNotification.class.getName(),
				"A metric in this MBean has changed.") };

		// No constructors are advertised, matching the private constructor.
		info = new MBeanInfo(getClass().getName(), "Creates metrics proxy objects on query service startup.", attributeInfo, null, operationInfo, notifInfo);

		return info;
	}

	/**
	 * registerProxy subscribes this bean to the named MBean's notifications; every other action
	 * name, advertised or not, goes to all current proxies.
	 */
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
	{
		try
		{
			if (actionName.equals(REGISTER_PROXY))
			{
				// params[0] must be a String holding a valid object name; a malformed one is
				// wrapped in MBeanException below.
				ObjectName objName = new ObjectName((String) params[0]);

				// With this bean as listener, that MBean's notifications arrive in
				// handleNotification.
				this.mbeanServer.addNotificationListener(objName, this, null, null);

				return null;
			}

			Object result = null;

			// Pass through to each proxy, returning the last result.
			for (ObjectName mbean : getProxyMBeans())
			{
					// An exception from one proxy ends the loop, so later proxies are not called.
					result = this.mbeanServer.invoke(mbean, actionName, params, signature);
			}

			// With no proxies the result is null; otherwise only the last proxy's return value is
			// kept.
			return result;
		}
		catch (InstanceNotFoundException e)
		{
			throw new MBeanException(e);
		}
		catch (MalformedObjectNameException e)
		{
			throw new MBeanException(e);
		}
	}

	/**
	 * Writes are ignored without error, as every attribute is declared read-only.
	 */
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes)
	{
		return null;
	}

	/**
	 * Register this MBean with the given server and create the standard MBeans.
	 */
	public static void createMBean(MBeanServer server)
	{
		AdminConsoleMetricsMBean metricsMBean = new AdminConsoleMetricsMBean(server);
		try
		{
			// A failure here is unchecked and leaves the request bean uncreated, since
			// initStandardMBeans is never reached.
			ObjectName requestName = new ObjectName(AdminConsoleMetricsMBean.METRICS_PROXY_MBEAN_NAME);
			server.registerMBean(metricsMBean, requestName);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
		metricsMBean.initStandardMBeans();
	}

	// Forward notifications from the registered proxies to this MBean's listeners.
	public void handleNotification(Notification notification, Object handback)
	{
		// Relays the notification object as received to this bean's listeners; the handback is not
		// used.
		sendNotification(notification);
	}
}
