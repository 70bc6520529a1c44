/*
 * Registers one dynamic MBean that fans out to every query-service metrics MBean matching the
 * MetricsManager name pattern and merges what they report. createMBean registers it under
 * METRICS_PROXY_MBEAN_NAME and only then builds the four standard proxy MBeans, three of which
 * read from it. Reads go through getAttribute, which queries each matching MBean and folds dates,
 * longs, strings and composite data into one value. Operations other than registerProxy are
 * invoked on every match. Notifications from MBeans attached with registerProxy are rebroadcast,
 * so they flow on to the standard proxies listening here.
 */
package com.norbevia.xqebifw.management.cogadmin;

import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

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
import javax.management.openmbean.CompositeData;

public final class AdminConsoleMetricsMBean extends NotificationBroadcasterSupport implements DynamicMBean,
        NotificationListener {

    /**
     * Special attribute name that is answered with the names of the matching MBeans instead of an
     * aggregate.
     */
    private static final String PROXY_OBJECT_NAMES = "ProxyObjectNames";
    /**
     * Name under which createMBean registers this aggregator; the request, ROLAP cache and memory
     * proxies read from this name.
     */
    public static final String METRICS_PROXY_MBEAN_NAME = "com.norbevia.xqe:type=requestMetrics,service=queryService";
    public static final String REQUEST_MBEAN_NAME = "com.norbevia:type=request,service=queryService";
    public static final String ROLAP_CACHE_MBEAN_NAME = "com.norbevia:type=rolapCache,service=queryService";
    public static final String PACKAGE_CACHE_MBEAN_NAME = "com.norbevia:type=packageCache,service=queryService";
    public static final String MEMORY_METRICS_MBEAN_NAME = "com.norbevia:type=MemoryMetrics,service=queryService";
    public static final String REGISTER_PROXY = "registerProxy";
    public static final String DEFAULT_DESCRIPTION = "Attribute exposed for management";
    private static final String LONG = "long";
    private static final String VOID = "void";
    private static final String RESET = "reset";
    /**
     * Set once in the static initializer when the class loads.
     */
    private static XQELogger mLogger;
    private MBeanServer mbeanServer;
    /**
     * These four proxies are package-private and stay null if their construction throws.
     */
    AdminConsoleRequestMetrics requestMBean;
    AdminConsoleRolapCacheMetrics cacheMBean;
    AdminConsolePackageCacheMetrics packageCacheMBean;
    AdminConsoleMemoryMetrics memoryMetricsMBean;

    /**
     * Private, so instances come only from createMBean, which also registers them.
     */
    private AdminConsoleMetricsMBean(MBeanServer server) {
        super();
        mbeanServer = server;
    }

    /**
     * @precondition none
     * @postcondition creates mbeans for the metrics of running query services.
     */
    private void initStandardMBeans() {
        // Each proxy is built and registered in its own try block, so a failure is logged and the
        // remaining ones are still attempted; a proxy whose registration failed is still held in
        // its field.
        try {
            requestMBean = new AdminConsoleRequestMetrics(mbeanServer, METRICS_PROXY_MBEAN_NAME);
            ObjectName name = new ObjectName(REQUEST_MBEAN_NAME);
            mbeanServer.registerMBean(requestMBean, name);
        } catch (Exception e) {
            mLogger.log(e);
        }
        try {
            cacheMBean = new AdminConsoleRolapCacheMetrics(mbeanServer, METRICS_PROXY_MBEAN_NAME);
            ObjectName name = new ObjectName(ROLAP_CACHE_MBEAN_NAME);
            mbeanServer.registerMBean(cacheMBean, name);
        } catch (Exception e) {
            mLogger.log(e);
        }

        try {
            // Unlike the other three, this proxy reads from the package metrics MBean rather than
            // from this aggregator.
            packageCacheMBean = new AdminConsolePackageCacheMetrics(mbeanServer,
                    "com.norbevia.xqe:type=packageMetrics,service=queryService");
            ObjectName name = new ObjectName(PACKAGE_CACHE_MBEAN_NAME);
            mbeanServer.registerMBean(packageCacheMBean, name);
        } catch (Exception e) {
            mLogger.log(e);
        }
        try {
            memoryMetricsMBean = new AdminConsoleMemoryMetrics(mbeanServer, METRICS_PROXY_MBEAN_NAME);
            ObjectName name = new ObjectName(MEMORY_METRICS_MBEAN_NAME);
            mbeanServer.registerMBean(memoryMetricsMBean, name);
        } catch (Exception e) {
            mLogger.log(e);
        }
    }

    static {
        mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
    }

    /**
     * Names declared in getMBeanInfo. buildMBeanInfo types a name as java.util.Date when it ends
     * in LastResetTime or LastUpdateTime and as long otherwise, so
     * NumberOfReceivedRequestsLastUpdateTime is a Date and NumberOfReceivedRequests is a long.
     * getAttribute does not consult this list.
     */
    public static final String[] ATTRIBUTE_NAMES = new String[] { "OperationalStatus", "OperationalStatusLastUpdateTime",
            "CurrentTime", "NumberOfReceivedRequests", "NumberOfReceivedRequestsLastUpdateTime",
            "NumberOfReceivedRequestsLastResetTime", "NumberOfSuccessfulRequests",
            "NumberOfSuccessfulRequestsLastUpdateTime", "NumberOfSuccessfulRequestsLastResetTime", "NumberOfFailedRequests",
            "NumberOfFailedRequestsLastUpdateTime", "NumberOfFailedRequestsLastResetTime", "ServiceTimeAllRequests",
            "ServiceTimeAllRequestsLastUpdateTime", "ServiceTimeAllRequestsLastResetTime", "ServiceTimeSuccessfulRequests",
            "ServiceTimeSuccessfulRequestsLastUpdateTime", "ServiceTimeSuccessfulRequestsLastResetTime",
            "ServiceTimeFailedRequests", "ServiceTimeFailedRequestsLastUpdateTime", "ServiceTimeFailedRequestsLastResetTime",
            "ResponseTimeHighWaterMark", "ResponseTimeHighWaterMarkLastUpdateTime", "ResponseTimeLowWaterMark",
            "ResponseTimeLowWaterMarkLastUpdateTime", "MillisecondsPerSuccessfulRequest", "SuccessfulRequestsPerMinute",
            "FailedRequestPercent", "SuccessfulRequestPercent", "XqeQueriesPlanned", "XqeQueriesPlannedLastUpdateTime",
            "XqeQueriesPlannedLastResetTime", "XqeSuccessfulQueriesPlanned", "XqeSuccessfulQueriesPlannedLastUpdateTime",
            "XqeSuccessfulQueriesPlannedLastResetTime", "XqeFailedQueriesPlanned", "XqeFailedQueriesPlannedLastUpdateTime",
            "XqeFailedQueriesPlannedLastResetTime", "XqeQueriesExecuted", "XqeQueriesExecutedLastUpdateTime",
            "XqeQueriesExecutedLastResetTime", "XqeSuccessfulQueriesExecuted", "XqeSuccessfulQueriesExecutedLastUpdateTime",
            "XqeSuccessfulQueriesExecutedLastResetTime", "XqeFailedQueriesExecuted",
            "XqeFailedQueriesExecutedLastUpdateTime", "XqeFailedQueriesExecutedLastResetTime",
            "AllRequestsLastUpdateTime", "ConsolidatedLastResponseTime", "FailedRequestsLastUpdateTime",
            "LastRequestResetTime", "LastResponseTime", "LastResponseTimeLastUpdateTime", "OperationalStatusLastUpdateTime",
            "ReceivedRequestsLastUpdateTime", "SuccessfulRequestsLastUpdateTime" };

    /**
     * Return a set of all registered proxy mbeans.
     *
     * @postcondition Returns a set of mBeans for the metrics of the running query services.
     * @return mBeans for the metrics of running query services.
     * @throws MBeanException if there are errors accessing the MBean.
     */
    private Set<ObjectName> getProxyMBeans() throws MBeanException {
        // The result is whatever the server matches at call time, so MBeans registered or removed
        // later are seen on the next call; a malformed pattern or a NullPointerException is
        // rethrown as MBeanException.
        try {
            // query all registered metrics mbeans.
            ObjectName wildcard = new ObjectName(MetricsManager.getMBeanName("*"));
            return mbeanServer.queryNames(wildcard, null);
        } catch (MalformedObjectNameException e) {
            throw new MBeanException(e);
        } catch (NullPointerException e) {
            throw new MBeanException(e);
        }
    }

    /**
     * @precondition attribute is the name of an attribute.
     * @postcondition returns value of requested attribute in some format.
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {

        // Reads the attribute from every matching MBean and merges the values by runtime type. For
        // example, NumberOfFailedRequests of 3 and 4 on two services gives 7, and two update-time
        // dates give the later one.
        if (attribute == null) {
            throw new AttributeNotFoundException("null");
        }
        Date dateValue = null;
        Long longValue = null;
        String stringValue = null;
        CompositeData compositeValue = null;

        // return list of proxy mbean names.
        if (PROXY_OBJECT_NAMES.equals(attribute)) {
            // The set is queried fresh, so the array reflects the MBeans registered now and is
            // empty when none match.
            Set<ObjectName> nameSet = getProxyMBeans();
            List<String> names = new ArrayList<String>();
            for (ObjectName objName : nameSet) {
                names.add(objName.toString());
            }
            return names.toArray(new String[0]);
        }

        // aggregate the attributes from all servers.
        for (ObjectName mbean : getProxyMBeans()) {
            Object value = null;
            // Only the two caught failures are skipped; any other exception from the read, such as
            // AttributeNotFoundException, propagates to the caller and ends the aggregation.
            try {
                // A failed read skips this mbean and moves on to the next one.
                value = mbeanServer.getAttribute(mbean, attribute);
            } catch (RuntimeMBeanException e) {
                // Connection failures are logged only when INFO is on, whereas a vanished MBean is
                // passed to mLogger.log with no level check.
                if (mLogger.isOn(LogLevel.INFO)) {
                    mLogger.log(LogLevel.INFO, "Remote connection failed for mBean: " + mbean.toString(), e);
                }
                continue;
            } catch (InstanceNotFoundException e) {
                mLogger.log(e);
                continue;
            }
            // A null value matches none of these tests and reaches the final else, so it is
            // returned at once and ends the loop.
            if (value instanceof Date) {
                // latest date is desired.
                if (dateValue == null) {
                    dateValue = (Date) value;
                } else {
                    // A later date replaces the held one; an equal date keeps the first.
                    if (dateValue.compareTo((Date) value) < 0) {
                        dateValue = (Date) value;
                    }
                }
            } else if (value instanceof Long) {
                // long values are summed.
                if (longValue == null) {
                    longValue = (Long) value;
                } else {
                    // Summation is plain long addition, so a total beyond Long.MAX_VALUE wraps
                    // around.
                    longValue = Long.valueOf(longValue.longValue() + ((Long) value).longValue());
                }
            } else if (value instanceof String) {
                // last string is preferred.
                stringValue = (String) value;
            } else if (value instanceof CompositeData) {
                // composite data is only returned when no other value was found.
                compositeValue = (CompositeData) value;
            } else {
                // value is not of a recognized type.
                // return the first such value, and don't bother looking for more.
                return value;
            }
        }
        // return accumulated value.
        if (dateValue != null) {
            // When several kinds were seen, a date wins over a long, a long over a string, and a
            // string over composite data.
            return dateValue;
        } else if (longValue != null) {
            return longValue;
        } else if (stringValue != null) {
            return stringValue;
        } else if (compositeValue != null) {
            return compositeValue;
        }

        // no value was found; create a default value to maintain the API.
        if (attribute.endsWith("Time")) {
            // Reached only when no MBean yielded a value, including when none match; any name
            // ending in Time, such as CurrentTime, gets the present moment.
            return new Date();
        }
        if ("OperationalStatus".equals(attribute)) {
            // When no service answered, OperationalStatus reports ServiceStatus.UNAVAILABLE.
            return ServiceStatus.UNAVAILABLE;
        }
        // assume that the attribute is a long value.
        if (mLogger.isOn(LogLevel.INFO)) {
            mLogger.log(LogLevel.INFO, "attribute " + attribute + " value is null. Returning Long.valueOf(0)");
        }
        // Every other name gets 0, including names not listed in ATTRIBUTE_NAMES.
        return Long.valueOf(0);
    }

    /**
     * @precondition attributes is an array of attribute names.
     * @postcondition returns attributes names with their values.
     */
    public AttributeList getAttributes(String[] attributes) {
        // A failing name is logged and left out, so the list can be shorter than the request and
        // keeps the input order; a null array gives an empty list.
        AttributeList result = new AttributeList();
        if (attributes == null) {
            return result;
        }
        for (String attrib : attributes) {
            try {
                result.add(new Attribute(attrib, getAttribute(attrib)));
            } catch (Exception e) {
                mLogger.log(e); // don't add the failed attribute.
            }
        }
        return result;
    }

    /*
     * Metrics operation descriptions
     */
    private static final String RESET_DESC = "Reset metrics";
    /**
     * The two reset operations share one name and differ only in the single String parameter of
     * the second.
     */
    private static final String RESET_COUNTER_DESC = "Reset metrics a counter type.";
    private static final String REGISTER_PROXY_DESC = "Register a proxy mbean for notifications.";

    private MBeanInfo mbeanInfo = null;

    /**
     * Declares every ATTRIBUTE_NAMES entry plus ProxyObjectNames, CubeState and PackageCacheState
     * as read-only, declares the reset, reset(type) and registerProxy operations and
     * attribute-change notifications, and lists no constructors.
     */
    private MBeanInfo buildMBeanInfo() {
        MBeanInfo info = null;
        List<MBeanAttributeInfo> attributeInfoList = new ArrayList<MBeanAttributeInfo>();
        String typeString;
        for (String name : ATTRIBUTE_NAMES) {
            typeString = LONG;
            if (name.endsWith("LastResetTime") || name.endsWith("LastUpdateTime")) {
                typeString = Date.class.getName();
            }
            attributeInfoList.add(new MBeanAttributeInfo(name, typeString, DEFAULT_DESCRIPTION, true, false, false));
        }
        attributeInfoList.add(new MBeanAttributeInfo(PROXY_OBJECT_NAMES, "String[]", "", true, false, false));
        attributeInfoList.add(new MBeanAttributeInfo("CubeState", CompositeData.class.getCanonicalName(), "Cube states",
                true, false, false));
        attributeInfoList.add(new MBeanAttributeInfo("PackageCacheState", CompositeData.class.getCanonicalName(),
                "Package cache state", true, false, false));
        MBeanAttributeInfo[] attributeInfo = attributeInfoList.toArray(new MBeanAttributeInfo[0]);
        MBeanOperationInfo[] operationInfo = new MBeanOperationInfo[] {
          new MBeanOperationInfo(RESET, RESET_DESC, null, VOID, MBeanOperationInfo.ACTION),
          new MBeanOperationInfo(RESET, RESET_COUNTER_DESC, new MBeanParameterInfo[] { new MBeanParameterInfo("type",
                  String.class.getName(), "Counter type") }, VOID, MBeanOperationInfo.ACTION),
          new MBeanOperationInfo(REGISTER_PROXY, REGISTER_PROXY_DESC, new MBeanParameterInfo[] { new MBeanParameterInfo(
                  "name", String.class.getName(), "Proxy MBean name") }, VOID, MBeanOperationInfo.ACTION) };
        MBeanNotificationInfo[] notifInfo = {
            new MBeanNotificationInfo(new String[] { AttributeChangeNotification.ATTRIBUTE_CHANGE },
                    AttributeChangeNotification.class.getName(), "A metric in this MBean has changed.") };
        info = new MBeanInfo(this.getClass().getName(), "Creates metrics proxy objects on query service startup.",
                attributeInfo, null, operationInfo, notifInfo);
        return info;
    }

    /**
     * @precondition none
     * @postcondition returns static information about this MBean.
     */
    public MBeanInfo getMBeanInfo() {
        // The description is built on the first call and the same object is returned afterwards.
        if (mbeanInfo == null) {
            mbeanInfo = buildMBeanInfo();
        }
        return mbeanInfo;
    }

    /**
     * @precondition actionName is the name of the method to invoke. params are the method parameters. signature is an array
     * of the parameter types.
     * @postcondition dispatches the method to the correct proxy.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // registerProxy takes the MBean name as params[0], subscribes this object to its
        // notifications and returns null. Any other action goes to every matching MBean in turn
        // and returns the last result, or null when none match.
        try {
            if (REGISTER_PROXY.equals(actionName)) {
                ObjectName objName = new ObjectName((String) params[0]);
                mbeanServer.addNotificationListener(objName, this, null, null);
                return null;
            }
            Object result = null;
            for (ObjectName mbean : getProxyMBeans()) {
                // A failure on one MBean stops the loop, and the MBeans before it have already
                // been invoked. InstanceNotFoundException and malformed names become
                // MBeanException, while an MBeanException or ReflectionException from the target
                // passes through.
                result = mbeanServer.invoke(mbean, actionName, params, signature);
            }
            return result;
        } catch (InstanceNotFoundException e) {
            throw new MBeanException(e);
        } catch (MalformedObjectNameException e) {
            throw new MBeanException(e);
        }
    }

    /**
     * @precondition attribute is the name of the attribute.
     * @postcondition no attributes can be set on this MBean. Throws AttributeNotFoundException if attribute is set.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        // Every attribute is read-only here, so any write is rejected with the attribute's name.
        throw new AttributeNotFoundException(attribute.getName());
    }

    /**
     * Not implemented
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // The input is ignored, and the empty result reports that nothing was set.
        return new AttributeList();
    }

    /**
     * Register the proxy mbean in the JMX mbean server.
     *
     * @postcondition the proxy mbean and the standard mbeans are registered.
     */
    public static void createMBean(MBeanServer server) {
        // A registration failure is rethrown through XQERuntimeException.wrap, and then no
        // standard MBeans are created.
        AdminConsoleMetricsMBean metricsMBean = new AdminConsoleMetricsMBean(server);
        try {
            ObjectName requestName = new ObjectName(METRICS_PROXY_MBEAN_NAME);
            // This must come before initStandardMBeans, because each proxy's constructor
            // subscribes to this name and gets no notifications if it is not yet registered.
            server.registerMBean(metricsMBean, requestName);
        } catch (Exception e) {
            throw XQERuntimeException.wrap(e);
        }
        // The MBeans below use the proxy registered above.
        metricsMBean.initStandardMBeans();
    }

    /**
     * Rebroadcasts notifications from MBeans attached through registerProxy to this MBean's
     * listeners, which include the standard proxies subscribed to it.
     */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        sendNotification(notification);
    }
}
