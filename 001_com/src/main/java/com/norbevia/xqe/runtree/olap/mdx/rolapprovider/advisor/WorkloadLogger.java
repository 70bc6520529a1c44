package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPCommonMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadInfo.HierarchyRecord;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadInfo.WorkloadEntry;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryType;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Log workload information for the follow on Aggregate Advisor to consume.
 */
public abstract class WorkloadLogger {
    /**
     * Event group name to log new aggregation advisor.
     */
    private String eventGroup = "ROLAP.AggregateWorkload";

    /**
     * Framework logger
     */
    protected XQELogger logger = null;

    /**
     * Cube for workload logger.
     */
    protected ROLAPCube mCube;

    /**
     * We will always be logging at trace but we need a default so the logger
     * has something to start with.
     */
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.TRACE;

    /**
     * Member unique names of a level are only logged when the level has fewer
     * members than this.
     */
    private static final long MEMBERS_TO_DISPLAY_PER_LEVEL = 10L;

    /**
     * This is the index of the "All" member for any given level. In the event
     * that the "All" member is ever changed to something else but still appears
     * in the first index position then the value of this variable will have to
     * be changed to something else (the position number).
     */
    private static final int ALL_LEVEL_INDEX = 0;

    /**
     * Cached name of the cube in its default locale.
     */
    private String mDefaultCubeName = null;

    /**
     * Whether logging has been initialized; set by subclasses.
     */
    protected boolean initialized;

    /**
     * Constructor for the Aggregate Advisor Workload Logger.
     * 
     * @param cube The cube for this workload logger.
     */
    public WorkloadLogger(ROLAPCube cube) {
        // This is always true in the constructor, since the field initializer sets logger to null.
        // So every instance gets a logger for the ROLAP.AggregateWorkload event group at trace
        // level.
        if (logger == null) {
            logger =
                    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", eventGroup,
                            DEFAULT_LOG_LEVEL);
        }
        // mCube is later used for the cube name and the measure dimension, so it must not be null.
        mCube = cube;
    }

    /**
     * Is logging enabled for the cube. Should be implemented by subclasses.
     * 
     * @return Whether logging is enabled for the cube.
     */
    public abstract boolean isLoggingEnabledForCube();

    /**
     * Allow subclasses to know if logging is initialized
     * 
     * @return Whether logging is initialized
     */
    public boolean isLoggingInitialized() {
        return initialized;
    }

    /**
     * Ask the current ROLAP context whether queries against this cube are to be
     * logged. Without a context, return true if logging is initialized and
     * enabled for the cube.
     * @return Whether queries are to be logged
     */
    public boolean isLoggingQueries() {
        // Where a ROLAP context exists, it alone decides, and the initialized/enabled check below
        // is not consulted.
        ROLAPContext context = ROLAPContext.get();
        if (context != null) {
            return context.isLoggingQueriesAgainstCube(this);
        }
        // Both conditions must hold. Subclasses set initialized, and isLoggingEnabledForCube is
        // abstract.
        return isLoggingInitialized() && isLoggingEnabledForCube();
    }

    /**
     * Log a query against an aggregate table
     * 
     * @param reqEnv Current request's environment
     * @param aggregateName Name of the aggregate table queried.
     * @param queryId ID unique to the current query.
     * @param measures The measures in the query
     * @param levelMemberMap Map of levels and their members defining the slicer
     * 
     * Packages the data in the WorkloadEntry object
     */
    public void logQueryAgainstDatabaseAggregateTable(
            RequestEnvironment reqEnv, String aggregateName, String queryId,
            ArrayList<ROLAPMeasure> measures,
            HashMap<ROLAPLevel, HashSet<IROLAPCommonMember>> levelMemberMap) {

        // Nothing to do...move along....
        if (!isLoggingQueries()) {
            return;
        }

        // getWorkloadInfo returns null when there is no execution environment or multi request
        // context, and this call then throws. Only logQueryExecutionTime and logQueryType check
        // for null.
        WorkloadEntry entry = getWorkloadInfo(reqEnv).getEntry(queryId);

        // Indicate that the query used an aggregate
        entry.setCacheHit(true);

        // Log the aggregate table used
        entry.setAggregateName(aggregateName);

        // Log how the data was accessed (aggregate table)
        entry.setAccessType(2);

        // Measures and slicer levels are added after the access type, onto the same entry that was
        // looked up by queryId.
        doStandardDatabaseLogging(measures, levelMemberMap, entry);
    }

    /**
     * Log a query against the database
     * 
     * @param reqEnv Current request's environment
     * @param queryId ID unique to the current query.
     * @param measures The measures in the query
     * @param levelMemberMap Map of levels and their members defining the slicer
     * 
     * Packages the data in the WorkloadEntry object
     */
    public void logQueryAgainstDatabase(RequestEnvironment reqEnv,
            String queryId, ArrayList<ROLAPMeasure> measures,
            HashMap<ROLAPLevel, HashSet<IROLAPCommonMember>> levelMemberMap) {

        // Nothing to do...move along....
        if (!isLoggingQueries()) {
            return;
        }

        WorkloadEntry entry = getWorkloadInfo(reqEnv).getEntry(queryId);

        // Log how the data was accessed (database)
        entry.setAccessType(1);

        doStandardDatabaseLogging(measures, levelMemberMap, entry);
    }

    /**
     * Utility method to handle some of the database logging that wasn't possible to consolidate
     * @param measures The measures in the query
     * @param levelMemberMap Map of levels and their members defining the slicer
     * @param entry The workload entry to populate
     */
    private void doStandardDatabaseLogging(ArrayList<ROLAPMeasure> measures,
            HashMap<ROLAPLevel, HashSet<IROLAPCommonMember>> levelMemberMap,
            WorkloadEntry entry) {

        // Add measures that where used to the entry
        for (ROLAPMeasure measure : measures) {
            entry.addMeasure(measure.getName());
        }

        // Populate the other fields of the entry
        Set<ROLAPLevel> levels = levelMemberMap.keySet();
        for (ROLAPLevel level : levels) {

            HashSet<IROLAPCommonMember> memberSet = levelMemberMap.get(level);
            // The member count is stored on the hierarchy record even when the members themselves
            // are not listed.
            int memberCount = memberSet.size();

            // Add this hierarchy to the entitiy
            HierarchyRecord hier =
                    entry.addHierarchy(level.getHierarchy().getName(), level
                            .getDimension().getName(), memberCount);

            // Add this level to the hierarchy
            hier.addLevel(level.getName());

            // For now big slicers won't be tracked by adding the member unique names to
            // the hierarchy. Currently, we are only interested in a certain number of
            // members
            if (!memberSet.isEmpty() && memberCount < MEMBERS_TO_DISPLAY_PER_LEVEL) {
                for (IROLAPCommonMember member : memberSet) {

                    // ROLAPMemberProxy is tested first. Members of neither type are skipped, but
                    // they still count toward memberCount.
                    if (member instanceof ROLAPMemberProxy) {
                        hier.addMember(((ROLAPMemberProxy) member)
                                .getUniqueName());
                    } else if (member instanceof ROLAPMember) {
                        hier.addMember(((ROLAPMember) member).getUniqueName());
                    }
                }
            }
        }

    }

    /**
     * Log a partial data cache hit.
     * 
     * Packages the data in a WorkloadEntry object.
     * 
     * @param measuresMembers The measures in the query
     * @param preDataCachelevelInfo The level info before getting data from the
     *            data cache. This is the complete level info for this query.
     * @param postDataCachelevelInfo The level info after getting data from the
     *            data cache. This is what is left to get from the database.
     * @param hierarchies Hierarchies from the slicer of the query
     */
    public void logPartialDataCacheHit(IMember[] measuresMembers,
            MemberLevelInfo preDataCachelevelInfo,
            MemberLevelInfo postDataCachelevelInfo, IHierarchy[] hierarchies) {
        if (!isLoggingQueries()) {
            return;
        }

        // can't log anything without levels
        if (preDataCachelevelInfo == null) {
            return;
        }

        HashSetInt preCacheSet = null;
        HashSetInt postCacheSet = null;
        // Each partial cache hit gets a fresh entry keyed by a new UID, so it never merges with an
        // entry from another call.
        WorkloadEntry entry = getWorkloadEntry();

        // This is a cache hit
        entry.setCacheHit(true);

        // Data cache access
        entry.setAccessType(8);

        // Each hierarchy is logged with its own level set. hierarchies must not be null, because
        // an enhanced for loop over null throws.
        for (IHierarchy hier : hierarchies) {
            preCacheSet = preDataCachelevelInfo.getLevelIndexes(hier);

            // Make sure the post cache level info hasn't been cleared
            if (null != postDataCachelevelInfo) {
                // postCacheSet is reassigned only when postDataCachelevelInfo is non-null.
                // Otherwise it keeps the value from the previous hierarchy, or stays null on the
                // first pass.
                postCacheSet = postDataCachelevelInfo.getLevelIndexes(hier);
            }

            // only remove from the set of levels available before getting
            // data from the cache if the set has been reduced
            if ((null != postCacheSet) && (null != preCacheSet)
                    && (postCacheSet.size() != 0)
                    && (preCacheSet.size() != 0)
                    && (postCacheSet.size() != preCacheSet.size())) {
                // Only levels served from the data cache stay in the pre-cache set, so the logged
                // level reflects what the cache supplied. The set is left whole when either side
                // is empty or both sizes match, since removal would then either do nothing or
                // empty it completely.
                preCacheSet.removeAll(postCacheSet);
            }

            logHierarchy(entry, preCacheSet, hier);
        }

        // Add measures that where used to the entry
        logMeasures(entry, measuresMembers);

    }

    /**
     * Log a cell cache hit.
     * 
     * Packages the data in a WorkloadEntry object.
     * 
     * @param measuresMembers The measures in the query
     * @param slicerLevelInfo Memberlevelinfo of the slicer
     * @param hierarchies Hierarchies from the slicer of the query
     */
    public void logFullDataCacheHit(IMember[] measuresMembers,
            MemberLevelInfo slicerLevelInfo, IHierarchy[] hierarchies) {
        if (!isLoggingQueries()) {
            return;
        }

        WorkloadEntry entry = getWorkloadEntry();

        // This is a cache hit
        entry.setCacheHit(true);

        // Data cache access
        entry.setAccessType(8);

        // Add measures that where used to the entry
        logMeasures(entry, measuresMembers);

        logSlice(entry, slicerLevelInfo, hierarchies);
    }

    /**
     * Log an aggregate cache hit. Packages all of the data in the WorkloadInfo
     * object of the current request.
     * 
     * @param setToFetch
     *            We can get information about the slicer from this
     * @param aggregateName
     *            The name of the aggregate used
     * @param totalInMemoryAggregateTime
     *            The execution time to log for this entry
     * @param aggregateCacheHits
     *            The number of rows to log for this entry
     */
    public void logAggregateCacheHit(CrossJoinedSet setToFetch,
            String aggregateName, long totalInMemoryAggregateTime,
            long aggregateCacheHits) {
        if (!isLoggingQueries()) {
            return;
        }
        WorkloadEntry entry = getWorkloadEntry();

        // Log the execution time for this entry
        entry.setExecutionTime(totalInMemoryAggregateTime);

        // This is an aggregate cache hit
        entry.setCacheHit(true);
        // Access types used in this class: 1 is database, 2 is aggregate table, 4 is in-memory
        // aggregate cache, and 8 is data cache.
        entry.setAccessType(4);
        // For aggregate cache hits, the row count field holds the number of aggregate cache hits,
        // not a cell count.
        entry.setNumberOfRows(aggregateCacheHits);

        entry.setAggregateName(aggregateName);

        // The measure dimension is cast to Dimension because CrossJoinedSet.getMembers takes that
        // type to pick out the measure members.
        Dimension measuresDim =
                (Dimension) mCube.getMeasureDimension();

        IMember[] measuresMembers = setToFetch.getMembers(measuresDim);

        MemberLevelInfo levelInfo = setToFetch.getMemberLevelInfo();

        IHierarchy[] hiers = setToFetch.getHierarchies();

        logMeasures(entry, measuresMembers);

        // Log the current slicer for this entry
        logSlice(entry, levelInfo, hiers);
    }

    private void logMeasures(WorkloadEntry entry, IMember[] measuresMembers) {
        // Add measures that where used to the entry
        for (IMember measure : measuresMembers) {
            entry.addMeasure(measure.getName());
        }
    }

    private WorkloadEntry getWorkloadEntry() {
        // Get the current request environment from the execution env
        RequestEnvironment reqEnv = (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment();

        // A new UID string is used as the key, so every cache-hit call creates a separate entry,
        // unlike the queryId-keyed database paths. getWorkloadInfo can return null here, in which
        // case this line throws.
        WorkloadEntry entry = getWorkloadInfo(reqEnv).getEntry(new UID().toString());

        return entry;
    }

    private void logSlice(WorkloadEntry entry, MemberLevelInfo levelInfo,
            IHierarchy[] hiers) {
        // A missing level info or hierarchy array logs no slice, but the measures and access type
        // are still recorded.
        if ((null != levelInfo) && (null != hiers)) {
            for (IHierarchy hier : hiers) {
                HashSetInt levelIndexes = levelInfo.getLevelIndexes(hier);
                logHierarchy(entry, levelIndexes, hier);
            }
        }
    }

    private void logHierarchy(WorkloadEntry entry, HashSetInt levelIndexes,
            IHierarchy hier) {

        // An empty or null level set logs nothing for this hierarchy.
        if ((null != levelIndexes) && (levelIndexes.size() > 0) && (null != hier)) {
            IDimension dimension = hier.getDimension();
            String dimensionName = dimension.getName();
            if (!dimension.isMeasuresDimension()) {

                // This initial value is overwritten by getMax on the next step. The deepest level
                // is the largest index in the set.
                Integer maximumLevelIndex = ALL_LEVEL_INDEX;

                // Only the deepest level of the slice is logged
                maximumLevelIndex = levelIndexes.getMax();

                // A slice that reaches only the All level, index 0, adds no hierarchy record.
                // Measures dimensions are also skipped above.
                if (ALL_LEVEL_INDEX != maximumLevelIndex) {

                    // getLevel is indexed by level position, so levelIndexes must hold valid
                    // positions within this hierarchy.
                    String levelName =
                            hier.getLevel(maximumLevelIndex)
                                    .getName();

                    // Add this hierarchy to the entitiy
                    HierarchyRecord hierarchyRecord =
                            entry.addHierarchy(hier.getName(), dimensionName,
                                    ALL_LEVEL_INDEX);

                    // Add this level to the hierarchy
                    hierarchyRecord.addLevel(levelName);
                }
            }
        }
    }

    /**
     * Log the final number of cells returned by a query
     * 
     * @param reqEnv
     *            The RequestEnvironment
     * @param queryId
     *            The query id as a string
     * @param cellCount
     *            The final cellcount
     */
    public void logCellInfo(RequestEnvironment reqEnv, String queryId,
            long cellCount) {

        // Nothing to do...move along....
        if (!isLoggingQueries()) {
            return;
        }

        WorkloadEntry entry = getWorkloadInfo(reqEnv).getEntry(queryId);

        entry.setNumberOfRows(cellCount);
    }

    /**
     * Log the query execution time (not including parse and query plan time)
     * 
     * @param reqEnv
     *            The RequestEnvironment
     * @param queryId
     *            The query id as a string
     * @param executionTime
     *            The final executionTime
     */
    public void logQueryExecutionTime(RequestEnvironment reqEnv,
            String queryId, long executionTime) {

        // Nothing to do...move along....
        if (!isLoggingQueries()) {
            return;
        }

        // This path tolerates a missing workload info or entry, so timing reported after the
        // context is gone is silently dropped.
        WorkloadInfo workloadInfo = getWorkloadInfo(reqEnv);
        if (null != workloadInfo) {
            WorkloadEntry entry = workloadInfo.getEntry(queryId);
            if (null != entry) {
                entry.setExecutionTime(executionTime);
            }
        }
    }

    /**
     * Get the workload info for the current request.
     * 
     * @param reqEnv
     *            the request environment.
     * @return the workload object, or null if there is no execution
     *         environment or multi request context.
     */
    private WorkloadInfo getWorkloadInfo(RequestEnvironment reqEnv) {
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        if (execEnv == null) {
            return null;
        }
        MultiRequestContext multiRequestContext =
                execEnv.getMultiRequestContextNoThrow();
        if (multiRequestContext == null) {
            return null;
        }
        ROLAPContext context = multiRequestContext.getRolapContext();
        // The ROLAP context is assumed non-null once a multi request context exists.
        return context.getWorkloadInfo(this, reqEnv);
    }

    /*******************************************************************************
     * Implementation specific methods.
     ******************************************************************************/

    public abstract void startLogging();

    public abstract void stopLogging();

    /**
     * Clear the logs
     */
    public abstract void clearLogs();

    /**
     * Get cube name for the workload logger.
     * 
     * @return the cube name.
     */
    public final String getCubeName() {
        // The name is computed once, using the default locale, and then cached. Later locale
        // changes are not reflected.
        if (null == mDefaultCubeName) {
            mDefaultCubeName =
                    mCube.getName(mCube.getDefaultLocale());
        }
        return mDefaultCubeName;
    }

    /**
     * Log a fully populated WorkloadInfo object
     * 
     * @param workloadInfo
     *            the workload info to log
     */
    public abstract void logWorkloadInfo(WorkloadInfo workloadInfo);

    /**
     * Log the type of query.
     *
     * @param requestEnvironment the environment for the query.
     * @param queryId the query id.
     * @param queryType the type of query.
     */
    public void logQueryType(RequestEnvironment requestEnvironment, String queryId, QueryType queryType) {
        if (!isLoggingQueries()) {
            return;
        }

        // Like logQueryExecutionTime, this skips quietly when there is no workload info. It does
        // assume getEntry returns a non-null entry.
        WorkloadInfo workloadInfo = getWorkloadInfo(requestEnvironment);
        if (workloadInfo != null) {
            WorkloadEntry workloadEntry = workloadInfo.getEntry(queryId);
            workloadEntry.setQueryType(queryType);
        }
    }

    /**
     * Determine if the first entry of the workload info is an aggregate load query.
     * @param workloadInfo
     * @return true if the first entry of the workload info is an aggregate load query.
     */
    protected boolean isWorkloadInfoFromAggregateLoad(WorkloadInfo workloadInfo) {
        Collection<WorkloadEntry> workloadEntries = workloadInfo.getWorkloadEntries();
        Iterator iterator = workloadEntries.iterator();
        // Only the first entry in the collection's iteration order is checked. An empty collection
        // gives false.
        if (iterator.hasNext()) {
            WorkloadEntry workloadEntry = (WorkloadEntry) iterator.next();
            QueryType queryType = workloadEntry.getQueryType();
            // Query types are compared by reference, which holds for enum constants.
            if (queryType == QueryType.AGGREGATE_LOAD_QUERY) {
                return true;
            }
        }
        return false;
    }
}
