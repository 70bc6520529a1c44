/*
 * Publishes XQE service metrics through JMX as a dynamic MBean. A concurrent map from attribute
 * name to Metric backs most attributes, while the cube state table and the package cache state are
 * computed again on each read. The constructor seeds fixed metrics and builds the open types for
 * one row per ROLAP cube, and getCubeState later fills each row in exactly that field order.
 * Service code adds counters with createMetric and changes them through the increment, decrement
 * and set methods, which send attribute change notifications. JMX clients read attributes,
 * discover them through an MBeanInfo that is cached until createMetric clears it, and call invoke
 * to reset metrics or to pass cube name lists to ROLAPCubeManager.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.management.XqeMetricNotificationSupport;
import com.norbevia.xqe.metrics.IMetricsMBean;
import com.norbevia.xqe.metrics.Metric;
import com.norbevia.xqe.metrics.MetricTimestamp;
import com.norbevia.xqe.metrics.MetricsCompositeMetric;
import com.norbevia.xqe.metrics.MetricsCounter;
import com.norbevia.xqe.metrics.MetricsCounterDoesNotExist;
import com.norbevia.xqe.metrics.MetricsCurrentTime;
import com.norbevia.xqe.metrics.MetricsStatus;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMessages;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetrics;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Dynamic MBean that exposes XQE system metrics held in metricsMap, plus a "CubeState" attribute
 * built on demand from ROLAPCubeManager, a "PackageCacheState" attribute read from the package
 * cache metrics MBean, and operations that pass cube names on to ROLAPCubeManager.
 */
public class XqeSystemMetricsMBean extends XqeMetricNotificationSupport
        implements IMetricsMBean {

    /**
     * Suffix that buildMBeanInfo checks to choose between Date and Long as an attribute's
     * advertised type.
     */
    private static final String TIME = "Time";
    /**
     * One operation name used for two operations: reset everything (no parameter) or reset one
     * counter (a String name); invoke tells them apart by the first parameter.
     */
    private static final String XQE_METRICS_RESET = "reset";

    /**
     * Parameter name and description shared by every cube operation that takes a String[] of cube
     * names.
     */
    private static final String XQE_ROLAP_PARAM_NAME = "cubeNames";
    private static final String XQE_ROLAP_PARAM_DESC = "Cubes to process";

    /**
     * The fixed leading fields of a cube row, in row order. The constructor appends the
     * ROLAPCubeMetrics names after these, and getCubeState must add values in the same order.
     */
    private static final String[] XQE_ROLAP_TYPE_NAMES = { "cubeName", "state",
            "messages", "dependents", "sources", "stoppedSources",
            "runningDependents" };

    /**
     * Descriptions for the fixed fields, aligned by index with XQE_ROLAP_TYPE_NAMES; CompositeType
     * needs all three arrays to have the same length.
     */
    private static final String[] XQE_ROLAP_TYPE_DESCRIPTIONS = { "Cube name",
            "Current cube state", "Admin operation messages",
            "Dependent cubes", "Source cubes", "Stopped source cubes",
            "Running dependent cubes" };

    /**
     * Only the types of "cubeName" and "state" are listed here. The constructor adds the five
     * other fixed types (one messages type and four cube list types), so the fixed part of the row
     * has 7 names, 7 descriptions and 7 types.
     */
    private static final OpenType<?>[] XQE_ROLAP_FIELD_TYPES = {
            SimpleType.STRING, SimpleType.STRING };

    /**
     * Key of the timestamp metric seeded in the constructor; public so other code can refer to the
     * same key.
     */
    public static final String XQE_METRICS_LAST_RESET = "LastXqeQueriesResetTime";

    /**
     * Maps each attribute name to its metric. It is concurrent because JMX reads and service
     * updates can run on different threads. Entries can be replaced (setOperationalStatus,
     * createMetric) as well as added.
     */
    private ConcurrentHashMap<String, Metric> metricsMap = new ConcurrentHashMap<String, Metric>();

    // convert old bifw metric names to xqe metric names
    private static Map<String, String> attributeNameMap = new HashMap<String, String>() {
        {
            // Keys are legacy attribute names and values are current metricsMap keys. getAttribute
            // only consults this map after a direct lookup fails, so an entry that maps a name to
            // itself has no effect.
            put("AllRequestsLastUpdateTime", "NumberOfReceivedRequestsLastUpdateTime");
            put("FailedRequestsLastUpdateTime", "NumberOfFailedRequestsLastUpdateTime");
            put("LastRequestResetTime", "NumberOfReceivedRequestsLastResetTime");
            put("OperationalStatusLastUpdateTime", "OperationalStatusLastUpdateTime");
            put("ReceivedRequestsLastUpdateTime", "NumberOfReceivedRequestsLastUpdateTime");
            put("SuccessfulRequestsLastUpdateTime", "NumberOfSuccessfulRequestsLastUpdateTime");
        }
    };

    /**
     * Shared error logger at ERROR level; every failure this class swallows or wraps is logged
     * here.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    /**
     * Row type for one cube; its item names come from rolapFieldNames.
     */
    private CompositeType cubeStateCompositeType;
    /**
     * Table of cube rows indexed by "cubeName", so two cubes with the same name cannot share one
     * table.
     */
    private TabularType cubeStateTabularType;
    /**
     * Outer composite with a single item "cubeStates" that holds the table; this is the value
     * returned for the "CubeState" attribute.
     */
    private CompositeType cubeStateContainerType;
    /**
     * Starts as the 7 fixed field names and gets the ROLAPCubeMetrics names appended in the
     * constructor. It is reused as the item-name array for every row.
     */
    private ArrayList<String> rolapFieldNames = new ArrayList<String>(
            Arrays.asList(XQE_ROLAP_TYPE_NAMES));

    public XqeSystemMetricsMBean() {
        super();

        // Seeds the metrics that exist before any createMetric call, so they are readable and
        // listed in MBeanInfo from the start.
        metricsMap.put(XQE_METRICS_LAST_RESET, new MetricTimestamp(
                XQE_METRICS_LAST_RESET));
        metricsMap.put("CurrentTime", new MetricsCurrentTime(
                "CurrentTime"));
        metricsMap.put("OperationalStatus", new MetricsStatus(
                "OperationalStatus"));
        metricsMap.put("OperationalStatusLastUpdateTime",
                new MetricsCurrentTime(
                        "OperationalStatusLastUpdateTime"));

        // Add composite response time monitor
        MetricsCounter lastResponseTime = new MetricsCounter(
                "LastResponseTime");
        MetricTimestamp lastResponseTimeUpdate = new MetricTimestamp(
                "LastResponseTimeLastUpdateTime");
        // The composite is built from the same counter and timestamp instances that are also
        // stored under their own keys below, so the three attributes share those objects.
        MetricsCompositeMetric composite = new MetricsCompositeMetric(
                "ConsolidatedLastResponseTime", new Metric[] {
                        lastResponseTime, lastResponseTimeUpdate });

        metricsMap.put("LastResponseTime", lastResponseTime);
        metricsMap.put("LastResponseTimeLastUpdateTime",
                lastResponseTimeUpdate);
        metricsMap.put("ConsolidatedLastResponseTime", composite);

        try {
            // Metric names, descriptions and types from ROLAPCubeMetrics are appended to each list
            // in the same relative position, which keeps index i aligned across all three arrays.
            this.rolapFieldNames.addAll(ROLAPCubeMetrics.getNames());

            ArrayList<String> descriptions = new ArrayList<String>(
                    Arrays.asList(XQE_ROLAP_TYPE_DESCRIPTIONS));
            descriptions.addAll(ROLAPCubeMetrics.getDescriptions());

            ArrayList<OpenType<?>> types = new ArrayList<OpenType<?>>(
                    Arrays.asList(XQE_ROLAP_FIELD_TYPES));
            // These five adds match "messages", "dependents", "sources", "stoppedSources" and
            // "runningDependents" in that order; moving one would pair a field name with the wrong
            // type.
            types.add(ROLAPCubeMessages.getDefinition());
            types.add(ROLAPCube.getCubeListType());
            types.add(ROLAPCube.getCubeListType());
            types.add(ROLAPCube.getCubeListType());
            types.add(ROLAPCube.getCubeListType());
            types.addAll(ROLAPCubeMetrics.getTypes());

            // CompositeType checks that the name, description and type arrays have equal lengths
            // and throws OpenDataException otherwise.
            this.cubeStateCompositeType = new CompositeType("cubeStates",
                    "Cube states", this.rolapFieldNames.toArray(new String[0]),
                    descriptions.toArray(new String[0]), types
                            .toArray(new OpenType[0]));

            // The index column "cubeName" must be one of the row's item names.
            this.cubeStateTabularType = new TabularType("cubeStates",
                    "Cube states", this.cubeStateCompositeType, new String[] {
                            "cubeName" });

            this.cubeStateContainerType = new CompositeType("cubeStates",
                    "Cube states", new String[] { "cubeStates" }, new String[] {
                            "Cube states" },
                    new OpenType[] { this.cubeStateTabularType });
        } catch (OpenDataException e) {
            // Open type errors are wrapped as an unchecked XQERuntimeException, so the MBean
            // cannot be built without a valid cube row type.
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Lookup order is: the special "CubeState" and "PackageCacheState" attributes, then a direct
     * metricsMap key, then a legacy name from attributeNameMap. A null name is reported as "null"
     * rather than causing a NullPointerException.
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException,
            MBeanException, ReflectionException {
        if (attribute == null) {
            throw new AttributeNotFoundException("null");
        }

        if ("CubeState".equals(attribute)) {
            return this.getCubeState();
        }

        if ("PackageCacheState".equals(attribute)) {
            return this.getPackageCacheState();
        }

        Metric metric = null;
        // Exact key match comes first; a legacy alias is only tried when no metric is stored under
        // the name as given.
        metric = metricsMap.get(attribute);
        if (metric == null) {
            // match old attribute name to new ones
            String name = attributeNameMap.get(attribute);
            if (name != null) {
                metric = metricsMap.get(name);
            }
        }

        // Returns the metric's current value object, whose type depends on the Metric subclass.
        if (metric != null) {
            return metric.getValue();
        }

        throw new AttributeNotFoundException(attribute);
    }

    /**
     * Builds a new snapshot of every cube known to ROLAPCubeManager on each call; nothing is
     * cached between reads. With no cubes, the result holds an empty table.
     */
    private CompositeData getCubeState() throws MBeanException {
        Collection<ROLAPCube> cubes = ROLAPCubeManager.getInstance().getCubes();
        try {
            // The table is filled against the row type built in the constructor, so every row must
            // match it field for field.
            TabularData tds = new TabularDataSupport(this.cubeStateTabularType);

            for (ROLAPCube cube : cubes) {
                ArrayList<Object> values = new ArrayList<Object>();

                // Adds values in the same order as rolapFieldNames: the 7 fixed fields first, then
                // the cube's metric values. The count and order of getMetrics().getValues() must
                // match ROLAPCubeMetrics.getNames().
                values.add(cube.getName());
                values.add(cube.getState().toString());
                values.add(cube.getMessages().getValues());
                values.add(cube.getDependentCubesMetricValues());
                values.add(cube.getSourceCubesMetricValues());
                values.add(cube.getStoppedSourceCubesMetricValues());
                values.add(cube.getRunningDependentCubesMetricValues());
                values.addAll(cube.getMetrics().getValues());

                // CompositeDataSupport checks each value against its declared open type, so a
                // value of the wrong type or a count mismatch fails here.
                CompositeDataSupport cds = new CompositeDataSupport(
                        this.cubeStateCompositeType, this.rolapFieldNames
                                .toArray(new String[0]), values
                                .toArray(new Object[0]));

                // TabularDataSupport.put rejects a row whose "cubeName" is already in the table,
                // so a duplicate cube name fails the whole read.
                tds.put(cds);
            }

            return new CompositeDataSupport(
                    this.cubeStateContainerType,
                    new String[] { "cubeStates" },
                    new Object[] { tds });
        } catch (Throwable e) {
            // Any failure while building rows, including a runtime exception, is logged and
            // reported to the JMX caller as an MBeanException wrapping an XQERuntimeException.
            mErrorLogger.log("Error building cube state metric value", e);
            throw new MBeanException(new XQERuntimeException(e));
        }
    }

    /**
     * Reads the state from the package cache metrics MBean that XqeAgent registers with
     * XqeMBeanServer, in the open data form of its MXBean interface. Without that MBean, the
     * failure is rethrown as an MBeanException.
     */
    private Object getPackageCacheState() throws MBeanException, ReflectionException {
        try {
            // The ObjectName constructor throws MalformedObjectNameException, which is an
            // OperationsException, so the catch below also covers a bad name.
            return XqeMBeanServer.getInstance().getAttribute(
                    new ObjectName(PackageCacheMetrics.NAME), "PackageCacheState");
        } catch (OperationsException e) {
            throw new MBeanException(e);
        }
    }

    /**
     * Builds the result one attribute at a time, so one bad name does not fail the whole request.
     * A null array gives an empty list.
     */
    public AttributeList getAttributes(String[] attribs) {

        AttributeList attribs_ = new AttributeList();

        if (attribs == null) {
            return attribs_;
        }

        for (String attrib : attribs) {
            // A failed attribute, for example an unknown name, is logged and left out, so the
            // returned list can be shorter than the request.
            try {
                attribs_.add(new Attribute(attrib, this.getAttribute(attrib)));
            } catch (Exception e) {
                // if we failed here, then don't include this attribute
                mErrorLogger.log(e);
            }
        }

        return attribs_;
    }

    /**
     * Built by getMBeanInfo on first use and cleared by createMetric so that new metric keys
     * appear.
     */
    private MBeanInfo cachedInfo = null;
    private static final String VOID = "void";

    /**
     * Assembles attribute, operation and notification metadata from the current metricsMap keys.
     * Keys added later are only listed after the cache is cleared.
     */
    public MBeanInfo buildMBeanInfo() {

        String className = this.getClass().getName();
        String description = "This MBean provides system metrics for the XQE service.";
        ArrayList<MBeanAttributeInfo> attribs = new ArrayList<MBeanAttributeInfo>();

        MBeanAttributeInfo attrib = null;

        attrib = new MBeanAttributeInfo("CubeState",
                CompositeData.class.getCanonicalName(),
                "Cube states",
                true, false, false);
        attribs.add(attrib);

        attrib = new MBeanAttributeInfo("PackageCacheState",
                CompositeData.class.getCanonicalName(),
                "Package cache state",
                true, false, false);
        attribs.add(attrib);

        for (String key : metricsMap.keySet()) {
            String attribClass;

            // The type is chosen from the name alone. For example, "CurrentTime" is listed as
            // java.util.Date, while "OperationalStatus" does not end with "Time" and is listed as
            // java.lang.Long.
            if (key.endsWith(TIME)) {
                attribClass = Date.class.getName();
            } else {
                attribClass = Long.class.getName();
            }

            // If any attribute info cannot be built, the error is logged and the method returns
            // null instead of partial metadata; getMBeanInfo then keeps a null cache and tries
            // again on the next call.
            try {
                attrib = new MBeanAttributeInfo(key, attribClass,
                        "Access metric " + key, true, false, false);
            } catch (Exception ex) {
                mErrorLogger.log(ex);
                return null;
            }

            attribs.add(attrib);
        }

        MBeanAttributeInfo[] mbeanAttribs = new MBeanAttributeInfo[attribs
                .size()];
        attribs.toArray(mbeanAttribs);

        // Two "reset" entries differ only by signature (none, or one String). All cube operations
        // take a String[] parameter named "cubeNames", and incrementallyLoadCubes also takes a
        // String transaction ID.
        MBeanOperationInfo[] operationInfo = new MBeanOperationInfo[] {
                new MBeanOperationInfo(XQE_METRICS_RESET,
                        "Resets MBean counters", null, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        XQE_METRICS_RESET,
                        "Resets a particular MBean counter",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "counterName", String.class.getCanonicalName(),
                                "Counter Name") }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "startCubes",
                        "Start specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "forceStartCubes",
                        "Start specified ROLAP cubes and their source cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "stopCubes",
                        "Stop specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "forceStopCubes",
                        "Force-stop specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "restartCubes",
                        "Restart specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "refreshCubeMemberCache",
                        "Refresh member caches for specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "refreshCubeDataCache",
                        "Refresh data caches for specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "refreshCubeSecurity",
                        "Refresh security for specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "clearCubeWorkloadLog",
                        "Clear workload log for specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "pauseCubes",
                        "Pause specified ROLAP cubes",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                XQE_ROLAP_PARAM_NAME,
                                String[].class.getName(),
                                XQE_ROLAP_PARAM_DESC) }, VOID,
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(
                        "incrementallyLoadCubes",
                        "Incrementally load specified ROLAP cubes",
                        new MBeanParameterInfo[] {
                                new MBeanParameterInfo(XQE_ROLAP_PARAM_NAME,
                                        String[].class.getName(),
                                        XQE_ROLAP_PARAM_DESC),
                                new MBeanParameterInfo(
                                        "transactionID",
                                        String.class.getCanonicalName(),
                                        "Transaction ID to load") }, VOID,
                        MBeanOperationInfo.ACTION) };

        // Declares the one notification type that sendAttributeChangedNotification emits for
        // metric changes.
        MBeanNotificationInfo[] notifInfo = new MBeanNotificationInfo[] { new MBeanNotificationInfo(
                new String[] { AttributeChangeNotification.ATTRIBUTE_CHANGE },
                AttributeChangeNotification.class.getName(),
                "A metric in this MBean has changed.") };

        // Null constructor info: the MBean advertises no constructors to JMX clients.
        MBeanInfo info = new MBeanInfo(className, description, mbeanAttribs,
                null, operationInfo, notifInfo);
        return info;
    }

    /**
     * Builds the metadata once and reuses it until createMetric sets cachedInfo back to null. If
     * buildMBeanInfo returned null, it is called again next time.
     */
    public MBeanInfo getMBeanInfo() {
        if (this.cachedInfo == null) {
            this.cachedInfo = buildMBeanInfo();
        }
        return this.cachedInfo;
    }

    /**
     * Dispatches on the action name in a fixed order; the first match runs and returns null. Cube
     * operations expect params[0] to be a String[] of cube names and turn it into a list for
     * ROLAPCubeManager.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        if (XQE_METRICS_RESET.equals(actionName)) {

            String counterType = null;
            // Only a non-null String first parameter selects a single counter reset. Null params,
            // an empty array or a non-String argument all lead to a full reset.
            if (params != null && params.length > 0 && params[0] != null
                    && params[0] instanceof String) {
                counterType = (String) params[0];
            }

            if (counterType == null) {
                reset();
            } else {
                // An unknown counter name makes resetCounter throw MetricsCounterDoesNotExist out
                // of invoke.
                resetCounter(counterType);
            }

            return null;
        }

        if ("startCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().startCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("forceStartCubes".equals(actionName)) {
            // The extra false flag is passed to ROLAPCubeManager along with the names.
            ROLAPCubeManager.getInstance().forceStartCubes(
                    Arrays.asList((String[]) params[0]), false);
            return null;
        }

        if ("stopCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().stopCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("forceStopCubes".equals(actionName)) {
            ROLAPCubeManager
                    .getInstance()
                    .forceStopCubes(Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("restartCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().restartCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("refreshCubeMemberCache".equals(actionName)) {
            ROLAPCubeManager.getInstance().refreshCubeMemberCache(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("refreshCubeDataCache".equals(actionName)) {
            ROLAPCubeManager.getInstance().refreshCubeDataCache(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        // Enable and disable both go through disableResultSetCache; the boolean says whether to
        // disable, so false here means enable.
        if ("enableResultSetCache".equals(actionName)) {
            ROLAPCubeManager.getInstance().disableResultSetCache(
                    Arrays.asList((String[]) params[0]), false);
            return null;
        }

        if ("disableResultSetCache".equals(actionName)) {
            ROLAPCubeManager.getInstance().disableResultSetCache(
                    Arrays.asList((String[]) params[0]), true);
            return null;
        }

        if ("refreshCubeSecurity".equals(actionName)) {
            ROLAPCubeManager.getInstance().refreshCubeSecurity(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("clearCubeWorkloadLog".equals(actionName)) {
            ROLAPCubeManager.getInstance().clearCubeWorkloadLog(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("pauseCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().pauseCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("incrementallyLoadCubes".equals(actionName)) {
            // incrementallyLoadCubes takes a second parameter, params[1], as the transaction ID
            // string.
            ROLAPCubeManager.getInstance().incrementallyLoadCubes(
                    Arrays.asList((String[]) params[0]), (String) params[1]);
            return null;
        }

        // These operation names work through invoke even though buildMBeanInfo does not list them,
        // so JMX clients only reach them by calling the name directly.
        if ("addCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().addCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("deleteCubes".equals(actionName)) {
            ROLAPCubeManager.getInstance().deleteCubes(
                    Arrays.asList((String[]) params[0]));
            return null;
        }

        if ("setCubeProperty".equals(actionName)) {
            try {
                // setCubeProperty takes two Strings and then a String[] at params[2]; the argument
                // order must match this cast order.
                ROLAPCubeManager.getInstance().setCubeProperty(
                        (String) params[0],
                        (String) params[1],
                        Arrays.asList((String[]) params[2]));
            } catch (XQERuntimeException e) {
                // A cube property error is returned with the action name as a prefix, for example
                // "setCubeProperty: <message>", wrapped in an OperationsException inside an
                // MBeanException.
                OperationsException ex = new OperationsException(String.format(
                        "%s: %s", actionName, e.getMessage()));
                throw new MBeanException(ex);
            }

            return null;
        }

        // Any action name not matched above is reported by wrapping an OperationsException that
        // carries that name.
        throw new MBeanException(new OperationsException(actionName));
    }

    /**
     * Every attribute is read-only through JMX: each set request is rejected, whatever its name or
     * value.
     */
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {

        throw new InvalidAttributeValueException();
    }

    /**
     * Returns an empty list, which tells the JMX caller that no attribute was set.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    /**
     * Resets all MBB PMIs to their default values (typically 0).
     *
     */
    public void reset() {
        // Visits every stored metric, including timestamps and the status metric, not just
        // counters.
        Object oldValue = null;
        for (Metric metric : this.metricsMap.values()) {
            try {
                // The old value is read before reset so a change notification can report it.
                oldValue = metric.getValue();
                metric.reset();

                // Only Long values notify, and only when they were not already 0. For example, a
                // counter at 7 sends 7 → 0, a counter at 0 sends nothing, and a Date or status
                // value sends nothing.
                if (oldValue instanceof Long) {
                    if (0L != ((Long) oldValue).longValue()) {
                        sendAttributeChangedNotification(metric
                                .getMetricName(), (Long) oldValue, new Long(0L));
                    }
                }
            } catch (Exception e) {
                // A failing metric is logged and skipped, so the remaining metrics are still
                // reset.
                mErrorLogger.log(e.getMessage());
            }
        }
    }

    /**
     * Resets a specific PMI to it default value.
     *
     */
    public void resetCounter(String counterType)
            throws MetricsCounterDoesNotExist {
        Metric metric = null;

        // Looks up the exact key only; legacy names from attributeNameMap are not accepted here.
        metric = metricsMap.get(counterType);
        if (metric == null) {
            // Unknown metric name
            throw new MetricsCounterDoesNotExist(counterType);
        }

        Object oldValue = metric.getValue();
        metric.reset();

        // Same notification rule as reset(): only a non-zero Long old value sends an old → 0
        // change.
        if (oldValue instanceof Long) {
            if (0L != (Long) oldValue) {
                sendAttributeChangedNotification(metric.getMetricName(),
                        (Long) oldValue, 0L);
            }
        }

    }

    /**
     * Creates a new PMI.
     *
     */
    public Metric createMetric(String counterName) {
        // Delegates with an initial value of 0.
        return createMetric(counterName, 0L);
    }

    /**
     * Creates a new PMI with an initial value.
     *
     */
    public Metric createMetric(String counterName, long value) {
        // Clears the cached metadata so the next getMBeanInfo lists the new counter and its two
        // timestamp attributes.
        cachedInfo = null;
        MetricsCounter counter = new MetricsCounter(counterName, value);
        MetricTimestamp updateTimestamp = counter.getUpdateTimeStamp();
        MetricTimestamp resetTimestamp = counter.getResetTimeStamp();
        // Stores the counter and its own update and reset timestamps under their metric names.
        // Creating an existing name replaces the stored objects.
        metricsMap.put(counterName, counter);
        metricsMap.put(updateTimestamp.getMetricName(), updateTimestamp);
        metricsMap.put(resetTimestamp.getMetricName(), resetTimestamp);

        // The notification always reports 0 → value, even when value is 0 or the name already
        // existed with another value.
        sendAttributeChangedNotification(counterName, 0L, value);
        return counter;
    }

    /**
     * Increments the PMI with counterName by the value num and returns the
     * previous value as a long.
     *
     */
    public long incrementCounter(String name, long num)
            throws MetricsCounterDoesNotExist {
        Metric metric = null;
        // Exact-key lookup; an unknown name throws instead of creating a counter.
        metric = metricsMap.get(name);

        if (metric == null) {
            throw new MetricsCounterDoesNotExist(name);
        }

        // The value returned by increment is used as the old value and the value read afterwards
        // as the new one. For a counter the javadoc describes at 5, num 3 gives a return of 5 and
        // a 5 → 8 notification. A notification is sent even when num is 0.
        long oldValue = metric.increment(num);
        long newValue = metric.getLongValue();
        sendAttributeChangedNotification(name, oldValue, newValue);
        return oldValue;
    }

    /**
     * Decrements the PMI with counterName by the value num and returns the
     * previous value as a long.
     *
     */
    public long decrementCounter(String name, long num)
            throws MetricsCounterDoesNotExist {
        Metric metric = null;
        metric = metricsMap.get(name);

        if (metric == null) {
            throw new MetricsCounterDoesNotExist(name);
        }

        // Same pattern as incrementCounter: the value from decrement is both the notified old
        // value and the return value, and every call notifies.
        long oldValue = metric.decrement(num);
        long newValue = metric.getLongValue();
        sendAttributeChangedNotification(name, oldValue, newValue);
        return oldValue;

    }

    /**
     * Returns the long value of a particular PMI.
     *
     */
    public long getCounterLongValue(String counterName)
            throws MetricsCounterDoesNotExist {
        // Lookup goes straight to metricsMap; CubeState, PackageCacheState and legacy names are
        // not resolved here.
        Metric metric = null;
        metric = metricsMap.get(counterName);

        if (metric == null) {
            throw new MetricsCounterDoesNotExist(counterName);
        }

        long counterValue = metric.getLongValue();

        return counterValue;
    }

    /**
     * Returns values of PMI listed in counterNames in an Object[] in the same
     * order they were specified.
     *
     */
    public Object[] getSnapshot(String[] counterNames) {
        // Result slots line up with counterNames by index; each slot holds the metric's long value
        // boxed as a Long.
        Object[] metrics = new Object[counterNames.length];

        for (int i = 0; i < counterNames.length; ++i) {

            Metric metric = metricsMap.get(counterNames[i]);
            metrics[i] = metric.getLongValue();
        }

        return metrics;
    }

    /**
     * Replaces both status metrics with new objects instead of changing the stored ones. The
     * notification describes the timestamp change and not the status text.
     */
    public void setOperationalStatus(String status) {

        // Get old value
        Metric oldTimeStamp = metricsMap
                .get("OperationalStatusLastUpdateTime");
        // Set new value
        MetricsCurrentTime newTimestamp = new MetricsCurrentTime(
                "OperationalStatusLastUpdateTime");
        // The old timestamp is fetched before this put, so the notification below can report its
        // value.
        metricsMap.put("OperationalStatusLastUpdateTime", newTimestamp);

        // The new status metric is stored only after its value is set, so a concurrent reader sees
        // either the old or the fully set new status.
        MetricsStatus stat = new MetricsStatus("OperationalStatus");
        stat.setValue(status);
        metricsMap.put("OperationalStatus", stat);

        // Send notifications
        sendAttributeChangedNotification(
                "OperationalStatusLastUpdateTime", oldTimeStamp
                        .getLongValue(), newTimestamp
                        .getLongValue());
    }

    /**
     * Sets the PM value of a particular PMI to the supplied value.
     */
    public long setMetricValue(String counterName, long value)
            throws MetricsCounterDoesNotExist {
        // Exact-key lookup; an unknown name throws MetricsCounterDoesNotExist.
        Metric metric = null;

        metric = metricsMap.get(counterName);
        if (metric == null) {
            throw new MetricsCounterDoesNotExist(counterName);
        }

        // The value returned by setValue is treated as the previous value and is also what this
        // method returns.
        long oldValue = metric.setValue(value);
        long newValue = metric.getLongValue();
        // Notifies only on a real change; for example, setting 4 on a metric already at 4 sends
        // nothing.
        if (oldValue != newValue) {
            sendAttributeChangedNotification(counterName, oldValue, newValue);
        }
        return oldValue;
    }

}
