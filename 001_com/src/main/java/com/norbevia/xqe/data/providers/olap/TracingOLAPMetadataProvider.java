/*
 * Wraps another OLAP metadata provider and adds logging around each metadata query, while passing
 * cache, context and replacement-variable calls straight through. Most record queries go through
 * invokeOperation, which logs a START message with the restrictions serialized as XML, runs the
 * query through MetadataOperation.invoke, logs an ERROR on failure and always logs END, then logs
 * the serialized result only on success. Three queries that return strings follow the same
 * sequence by hand, using fixed type names. Each message can carry an optional sub-group prefix. A
 * static, class-locked table can also hold per-operation call counts and times, keyed by
 * sub-group.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.runtree.ma.MAMunValidationException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.serializer.DefaultProcessor;
import com.norbevia.xqe.util.xml.serializer.Processor;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>TracingOLAPMetadataProvider</code> is an {@link IOLAPMetadataProvider} wrapper
 * that logs calls to the underlying provider and the corresponding result.
 */
public final class TracingOLAPMetadataProvider
        implements IOLAPMetadataProvider {
    /**
     * Development flag for the <code>TracingOLAPMetadataProvider</code> operation metrics.
     */
    private static final boolean DEV_ENABLE_METRICS = false;

    /**
     * Message prefixes that follow the optional sub-group prefix; for example, with sub-group
     * "conn1" a cube query starts as "conn1: Metadata query started for CUBES. Restrictions: "
     * followed by the XML of the restrictions.
     */
    private static final String LOG_MSG_BEGIN =
        "Metadata query started for ";
    private static final String LOG_MSG_END =
        "Metadata query completed for ";
    private static final String LOG_MSG_FAILED =
        "Metadata query failed for ";
    private static final String LOG_MSG_RELEASED =
        "OLAP metadata provider was released: ";
    private static final String LOG_MSG_COLON_SPACE = ": ";

    // Metadata type names used in log messages for the operations that do not
    // go through a MetadataOperation.
    private static final String DATASOURCELOCALES = "DATASOURCELOCALES";
    private static final String NAMEDSETLEVELUNIQUENAMES = "NAMEDSETLEVELUNIQUENAMES";
    private static final String CUBEDEFAULTMEASURE = "CUBEDEFAULTMEASURE";
    
    /**
     * The platform line separator.
     */
    private static final String NEWLINE =
        System.getProperty("line.separator");

    /**
     * Every interface call is delegated to this provider; it also supplies toString, equals and
     * hashCode.
     */
    private final IOLAPMetadataProvider provider;
    /**
     * When null, messages get no prefix; otherwise every message starts with this value and ": ".
     */
    private final String subGroup;
    /**
     * START, END and ERROR messages go here, and their levels differ: START needs INFO, END needs
     * TRACE and ERROR needs ERROR.
     */
    private final XQELogger metadataLogger;
    /**
     * Serialized query results and cache invalidations go here, only at TRACE.
     */
    private final XQELogger metadataRecordsLogger;
    /**
     * Gets a copy of the START, END, response and release messages but not the error messages; it
     * is looked up under the fixed XQE service and component, whatever component name was given.
     */
    private final XQELogger ipfMetadataLogger;

    /**
     * Creates a new <code>TracingOLAPMetadataProvider</code> that wraps the given provider.
     * @param theProvider the internal OLAP metadata provider implementation object.
     * @param theComponentName the name of the XQE component to use in tracing.
     */
    public TracingOLAPMetadataProvider(IOLAPMetadataProvider theProvider, String theComponentName) {
        // Delegates with a null sub-group, so messages from this wrapper carry no prefix.
        this(theProvider, theComponentName, null);
    }

    /**
     * Creates a new <code>TracingOLAPMetadataProvider</code> that wraps the given provider.
     * @param theProvider the internal OLAP metadata provider implementation object.
     * @param theComponentName the general name of the XQE component (used to select the
     *                         logger).
     * @param theSubGroup an optional sub-group that all log messages from this tracing
     *        layer will contain (e.g., to identify which data source connection they are for).
     *        If set, it will appear in the log messages at the beginning of the text of the message.
     */
    public TracingOLAPMetadataProvider(IOLAPMetadataProvider theProvider,
                                       String theComponentName,
                                       String theSubGroup) {
        provider = theProvider;
        subGroup = theSubGroup;
        metadataLogger = XQELog.getLogger(
            ServiceEnumeration.XQEODP, theComponentName, "Metadata", LogLevel.INFO);
        metadataRecordsLogger = XQELog.getLogger(
            ServiceEnumeration.XQEODP, theComponentName, "Metadata.Records", LogLevel.TRACE);

        ipfMetadataLogger =
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.Metadata", LogLevel.TRACE);
    }

    @Override
    public CacheParameters getCacheParameters(IRestrictions restrictions) {
        // Passed through untraced, like the other non-query calls.
        return provider.getCacheParameters(restrictions);
    }

    @Override
    public void invalidateCaches(IRestrictions restrictions) {
        // The message is built only when TRACE is on, because building the string costs work that
        // would be wasted otherwise.
        if (metadataRecordsLogger.isOn(LogLevel.TRACE)) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }
            logBuffer.append("Invalidating caches for ").append(provider.toString());
            metadataRecordsLogger.log(LogLevel.TRACE, logBuffer.toString());

        }

        // The invalidation runs whatever the logging level is, after the message.
        provider.invalidateCaches(restrictions);
    }

    @Override
    public SALContext getMetadataQueryContext(String userId,
                                              MetadataOperation opType,
                                              short securityContextMode,
                                              IRestrictions restrictions) {
        // Passed through untraced; no START or END message is written for context lookups.
        return provider.getMetadataQueryContext(userId, opType, securityContextMode, restrictions);
    }

    @Override
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {
        return provider.isReplacementVariableUsedFor(restrictions);
    }

    @Override
    public boolean isReplacementVariableSpecified() {
        return provider.isReplacementVariableSpecified();
    }

    @Override
    public List<ActionRecord> getActions(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.ACTIONS, restrictions);
    }

    @Override
    public List<AliasRecord> getAliases(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.ALIASES, restrictions);
    }

    @Override
    public List<CatalogRecord> getCatalogs(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.CATALOGS, restrictions);
    }

    @Override
    public List<CubeRecord> getCubes(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.CUBES, restrictions);
    }

    @Override
    public String getCubeDefaultMeasure(IRestrictions restrictions) {
        // Follows the same begin, call, error, end, response order as invokeOperation, but uses a
        // fixed type name because no MetadataOperation covers this query.
        String answer = null;

        logMetadataBegin(restrictions, CUBEDEFAULTMEASURE);

        try {
            answer = provider.getCubeDefaultMeasure(restrictions);
        } catch(RuntimeException ex) {
            logMetadataException(ex, CUBEDEFAULTMEASURE);
            throw ex;
        } finally {
            // Running in finally means END is logged even when the call fails, so every START
            // message gets a matching END.
            logMetadataEnd(CUBEDEFAULTMEASURE);
        }

        // Reached only when the call returned, so failures log no response; a null answer is still
        // passed to the serializer.
        logMetadataResponse(answer);

        return answer;
    }

    /**
     * Serializes the answer as XML only when one of the two loggers would record it; a
     * serialization failure is thrown as a runtime exception after the provider call has already
     * succeeded.
     */
    private void logMetadataResponse(Object answer) {
        if (metadataRecordsLogger.isOn(LogLevel.TRACE) ||
            ipfMetadataLogger.isOn()) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }
            dumpToString(answer, logBuffer);
            String msg = logBuffer.toString();
            metadataRecordsLogger.log(LogLevel.TRACE, msg);

            ipfMetadataLogger.log(msg);
        }
    }

    private void logMetadataEnd(String metadataType) {
        // Gated on TRACE, so at INFO only the START messages of a query appear.
        if (metadataLogger.isOn(LogLevel.TRACE) ||
            ipfMetadataLogger.isOn()) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }

            logBuffer.append(LOG_MSG_END).append(metadataType);

            String msg = logBuffer.toString();
            metadataLogger.log(LogLevel.TRACE, OperationEnum.END, msg);

            ipfMetadataLogger.log(OperationEnum.END, msg);
        }
    }

    private void logMetadataBegin(IRestrictions restrictions, String metadataType) {
        // Gated on INFO, which is lower than the END gate.
        if (metadataLogger.isOn(LogLevel.INFO) ||
            ipfMetadataLogger.isOn()) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }

            logBuffer.append(LOG_MSG_BEGIN).append(metadataType);
            logBuffer.append(". Restrictions: ");
            // The restrictions are serialized before the provider is called, so a failure to
            // serialize them throws before any query runs.
            dumpToString(restrictions, logBuffer);
            String msg = logBuffer.toString();

            metadataLogger.log(LogLevel.INFO, OperationEnum.START, msg);

            ipfMetadataLogger.log(OperationEnum.START, msg);
        }
    }

    @Override
    public List<String> getDatasourceLocales(IRestrictions restrictions) {
        List<String> answer = null;

        // Uses a fixed type name because no MetadataOperation covers the locale query.
        logMetadataBegin(restrictions, DATASOURCELOCALES);

        try {
            answer = provider.getDatasourceLocales(restrictions);
        } catch(RuntimeException ex) {
            logMetadataException(ex, DATASOURCELOCALES);
            throw ex;
        } finally {
            logMetadataEnd(DATASOURCELOCALES);
        }

        logMetadataResponse(answer);

        return answer;
    }

    private void logMetadataException(RuntimeException ex, String metadataType) {
        // Errors go only to the metadata logger, with the exception attached; the other logger
        // never sees a failure message, only the END that follows.
        if (metadataLogger.isOn(LogLevel.ERROR)) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }

            logBuffer.append(LOG_MSG_FAILED).append(metadataType);
            metadataLogger.log(LogLevel.ERROR,
                           logBuffer.toString(),
                           ex);
        }
    }

    @Override
    public List<DimensionRecord> getDimensions(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.DIMENSIONS, restrictions);
    }

    @Override
    public List<HierarchyRecord> getHierarchies(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.HIERARCHIES, restrictions);
    }

    @Override
    public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.HIERARCHYROOTMEMBERS, restrictions);
    }

    @Override
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.HIERARCHYCALCULATEDMEMBERS, restrictions);
    }
    
    @Override
    public List<LevelRecord> getLevels(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.LEVELS, restrictions);
    }

    @Override
    public List<MacroRecord> getMacros(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.MACROS, restrictions);
    }

    @Override
    public List<MeasureRecord> getMeasures(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.MEASURES, restrictions);
    }

    @Override
    public List<MemberRecord> getMembers(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.MEMBERS, restrictions);
    }

    @Override
    public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.NAMEDSETMEMBERS, restrictions);
    }

    @Override
    public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
        List<String> answer = null;

        // Uses a fixed type name because this query returns plain strings and does not go through
        // MetadataOperation.
        logMetadataBegin(restrictions, NAMEDSETLEVELUNIQUENAMES);

        try {
            answer = provider.getNamedSetLevelUniqueNames(restrictions);
        } catch(RuntimeException ex) {
            logMetadataException(ex, NAMEDSETLEVELUNIQUENAMES);
            throw ex;
        } finally {
            logMetadataEnd(NAMEDSETLEVELUNIQUENAMES);
        }

        logMetadataResponse(answer);

        return answer;
    }

    @Override
    public List<NamedSetRecord> getNamedSets(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.NAMEDSETS, restrictions);
    }

    @Override
    public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.HIERARCHYNAMEDSETS, restrictions);
    }

    @Override
    public List<PropertyRecord> getProperties(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.PROPERTIES, restrictions);
    }

    @Override
    public List<VariableRecord> getVariables(IRestrictions restrictions) {
        return invokeOperation(MetadataOperation.VARIABLES, restrictions);
    }

    @Override
    public void release() {
        // The provider is released before logging, so the message uses the provider's toString
        // after release.
        provider.release();

        if (metadataLogger.isOn(LogLevel.INFO) ||
            ipfMetadataLogger.isOn()) {
            StringBuilder logBuffer = new StringBuilder();
            if (null != subGroup) {
                logBuffer.append(subGroup).append(LOG_MSG_COLON_SPACE);
            }
            logBuffer.append(LOG_MSG_RELEASED).append(provider.toString());

            String msg = logBuffer.toString();
            metadataLogger.log(msg);

            ipfMetadataLogger.log(msg);
        }
    }

    @Override
    public String toString() {
        return provider.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Unwraps another tracing wrapper, so two wrappers around equal providers compare equal,
        // and a wrapper equals a bare provider that its own provider equals.
        if (o instanceof TracingOLAPMetadataProvider) {
            o = ((TracingOLAPMetadataProvider) o).provider;
        }
        return provider.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares by the wrapped provider.
        return provider.hashCode();
    }

    /**
     * Shared path for record queries: START log, dispatch, error log, END log, then response log;
     * the caller's choice of operation fixes the record type.
     */
    private <T extends MetadataRecord> List<T> invokeOperation(
        MetadataOperation mdOperation,
        IRestrictions restrictions) {

        List<T> answer = null;

        logMetadataBegin(restrictions, mdOperation.name());

        try {
            // The cast is unchecked; the element type is correct only when the operation matches
            // the caller's return type; for example, getCubes passes CUBES and expects CubeRecord
            // items.
            answer = (List<T>) MetadataOperation.invoke(mdOperation, provider, restrictions);
        } catch (MAMunValidationException maEx){
            // rethrown without logging
            throw maEx;

        }catch(RuntimeException ex) {
            // Validation exceptions are caught by the earlier clause and rethrown without an ERROR
            // message, but the finally block still logs END for them.
            logMetadataException(ex, mdOperation.name());
            throw ex;
        } finally {
            // The type name comes from the enum constant's name, so log text changes if a constant
            // is renamed.
            logMetadataEnd(mdOperation.name());
        }

        logMetadataResponse(answer);

        return answer;
    }

    /**
     * Dumps the given object to a XML string and adds it to the given buffer.
     * @param obj The object to dump as XML.
     * @param buffer The buffer to add the dumped object to.
     * @throws RuntimeException When there was a problem with the serialization process.
     */
    private void dumpToString(Object obj, StringBuilder buffer) {
        // Serializes into an in-memory writer first, so a serialization failure leaves the buffer
        // unchanged.
        StringWriter writer = new StringWriter();
        Processor proc = new DefaultProcessor();
        try {
            proc.serialize(obj, writer);
        }
        catch (Exception e) {
            // Checked serializer exceptions are wrapped as runtime exceptions, so callers need no
            // throws clause but any logging call that serializes can throw.
            throw XQERuntimeException.wrap(e);
        }
        buffer.append(writer.getBuffer());
    }

    /**
     * Shared by all instances; it is keyed by operation, then by sub-group, and stays null until
     * initializeOperationMetrics runs.
     */
    private static Map<MetadataOperation, GroupOperationMetrics> metrics = null;

    private static void initializeOperationMetrics() {
        // Locks on the class object, the same lock printOperationMetrics uses, so the table is not
        // replaced while it is being read.
        synchronized(TracingOLAPMetadataProvider.class) {
            // Sized to the number of operations, with one entry per operation; a second call
            // replaces every existing counter.
            metrics = new HashMap<MetadataOperation, GroupOperationMetrics>(MetadataOperation.values().length);
            for (MetadataOperation op : MetadataOperation.values()) {
                metrics.put(op, new GroupOperationMetrics());
            }
        }
    }

    /**
     * Writes one line per operation with calls for this instance's sub-group; a null sub-group is
     * printed as "null" and also works as a key, because HashMap allows null keys.
     */
    private void printOperationMetrics() {
        // Only operations that were called are listed.
        StringBuilder buffer = new StringBuilder();
        buffer.append("Metadata Operation Metrics for ")
              .append(subGroup)
              .append(NEWLINE);

        synchronized(TracingOLAPMetadataProvider.class) {
            for (MetadataOperation op : MetadataOperation.values()) {
                GroupOperationMetrics opMetrics = metrics.get(op);

                // Reading a count creates an empty entry for the sub-group if none exists, so
                // printing also changes the table.
                if (opMetrics.getCallCount(subGroup) > 0) {
                    buffer.append(op)
                          .append(": ")
                          .append("Call Count = ")
                          .append(opMetrics.getCallCount(subGroup))
                          .append(", Total Time = ")
                          .append(opMetrics.getTotalTime(subGroup))
                          .append(NEWLINE);
                }
            }
       }

       // Written to the debug output and flushed at once, outside the lock.
       XQEDebugLog.out.println(buffer);
       XQEDebugLog.out.flush();
    }

    /**
     * Holds one counter set per sub-group for a single operation; it has no locking of its own and
     * relies on callers holding the class lock.
     */
    private static class GroupOperationMetrics {
        private Map<String, OperationMetrics>  groupMetrics = new HashMap<String, OperationMetrics>();

        /**
         * Creates and stores a zeroed counter set the first time a sub-group is seen, so reads and
         * updates never get null.
         */
        private OperationMetrics getMetricsForGroup(String groupName) {
            OperationMetrics opMetrics = groupMetrics.get(groupName);

            if (null == opMetrics) {
                opMetrics = new OperationMetrics();

                groupMetrics.put(groupName, opMetrics);
            }

            return opMetrics;
        }

        public int getCallCount(String groupName) {
            return getMetricsForGroup(groupName).getCallCount();
        }

        public void incrementCallCount(String groupName) {
           getMetricsForGroup(groupName).incrementCallCount();
        }

        public long getTotalTime(String groupName) {
            return getMetricsForGroup(groupName).getTotalTime();
        }

        public void addTime(String groupName, long time) {
            getMetricsForGroup(groupName).addTime(time);
        }
    }

    /**
     * Plain unsynchronized counters; the time unit is whatever the callers of addTime pass.
     */
    private static class OperationMetrics {
        private int callCount = 0;
        private long totalTime = 0;

        public int getCallCount() {
            return callCount;
        }

        public void incrementCallCount() {
           // The int count wraps to a negative value after Integer.MAX_VALUE calls.
           callCount = callCount + 1;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public void addTime(long time) {
            // The total is a long, so time sums can grow much further than the call count before
            // overflowing.
            totalTime = totalTime + time;
        } 
    }
}
