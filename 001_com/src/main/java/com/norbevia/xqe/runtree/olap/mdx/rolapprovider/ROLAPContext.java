package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCubeSoftReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.ConcurrentRefCountingSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapObjectBoolean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a report or query's state for ROLAP servers, such as which ROLAP cube(s) it accesses and what reservations
 * it has open against ROLAP cubes.
 */
public class ROLAPContext implements IContextable {
    public static final String NL = System.getProperty("line.separator");
    private static final String NO_RESERVATION = "Expected to see reservation for cube %s in the context";

    /**
     * Cubes that each new query scope reserves; only grows during the request.
     */
    private HashSet<ROLAPCube> mCubesUsedInQueryScopeReservations = new HashSet<ROLAPCube>();
    private Set<ROLAPCube> mCubesUsedInContext = Collections.newSetFromMap(new ConcurrentHashMap<ROLAPCube, Boolean>());
    private HashMap<ROLAPCube, ROLAPCubeSoftReservation> mSoftReservations = new HashMap<ROLAPCube, ROLAPCubeSoftReservation>();
    /**
     * Reservations per cube; set to null by release(), after which lookups return null and adds
     * would fail.
     */
    private ConcurrentHashMap<ROLAPCube, ConcurrentRefCountingSet<ROLAPCubeReservation>> mQueryReservations = new ConcurrentHashMap<ROLAPCube, ConcurrentRefCountingSet<ROLAPCubeReservation>>();
    // Number of nested query scopes currently entered
    private int mQueryNestingCount = 0;

    // we need to keep track of these fields because they are used to create WorkloadInfo but the WorkloadInfo will not
    // be persisted till ROLAPContext.release() is invoked.
    private HashMap<String, WorkloadInfo> mWorkloadInfoMap = new HashMap<String, WorkloadInfo>();
    private HashMapObjectBoolean<String> cubeNameToIsLoggingQueriesMap = new HashMapObjectBoolean<String>();

    // Groups of dataset IDs whose first page has not ended yet; each group holds one query reservation.
    private ArrayList<HashSet<String>> mDatasetIDs = new ArrayList<HashSet<String>>();

    private boolean mROLAPUsed;
    private static final XQELogger INFO_LOGGER = ROLAPLog.getLogger("ROLAPCubes.Management");

    private long mReportExecutionStartTime = 0;

    /**
     * Only the first caller on a thread sets the name; the true result tells that caller it owns
     * the value and must later pass true to removeCurrentCubeName.
     */
    public static boolean setCurrentCubeName(String cubeName) {
        if (getCurrentCubeName() == null) {
            CUBECONTAINER.set(cubeName);
            return true;
        }
        return false;
    }

    public static void removeCurrentCubeName(boolean needToRemoveCubeName) {
        if (needToRemoveCubeName) {
            CUBECONTAINER.remove();
        }
    }

    public static String getCurrentCubeName() {
        return CUBECONTAINER.get();
    }

    public static boolean setCurrentCubeName(IPlanningEnvironment environment) {
        if (ROLAPUtilities.isQueryROLAP(environment)) {
            return setCurrentCubeName(getCMDataSourceName(environment));

        }
        return false;
    }

    public static String getCMDataSourceName(IPlanningEnvironment environment) {
        if (!ROLAPUtilities.isQueryROLAP(environment)) {
            return null;
        }

        IModelDataSource maDataSource = environment.getMADataSource();
        if (maDataSource != null) {
            return maDataSource.getCMDataSourceName();
        }
        IExecutionEnvironment executionEnvironment = environment.getExecutionEnvironment();
        if (executionEnvironment != null) {
            IDataSource dataSource = executionEnvironment.getDataSource();
            if (dataSource != null) {
                return dataSource.getCMDataSourceName();
            }
        }

        IMetadataConnection metadataConnection = environment.getMetadataConnection();
        if (metadataConnection != null && (metadataConnection instanceof MetadataConnection)) {
            // Without a cube name, the last ROLAP model data source in the list decides, not the
            // first.
            List<IModelDataSource> modelDataSources = ((MetadataConnection) metadataConnection).getModelDataSources();
            String cubeName = environment.getCubeName();
            if (cubeName == null) {
                for (IModelDataSource datasource : modelDataSources) {
                    if (datasource.isROLAP()) {
                        cubeName = datasource.getCube().getName();
                    }
                }
            }
            if (cubeName != null) {
                return cubeName;
            }
            // Reached only when no cube name was found, though the message speaks of too many
            // cubes.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Too many cubes to choose. Ambiguous cube choice");
        }
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Cannot determine which cube");
    }

    /**
     * The ROLAPContext constructor. A "current" ROLAPContext object contains the
     * information for maintaining the ROLAP context for the current ROLAP request.
     * 
     * @param multiRequestContext
     *            the specific MultiRequestContext being executed
     */
    public ROLAPContext(MultiRequestContext multiRequestContext) {
        this.mROLAPUsed = false;
        mReportExecutionStartTime = System.currentTimeMillis();
        this.mROLAPRelQueryExecuting = false;
    }

    private boolean mROLAPRelQueryExecuting = false;

    public static boolean isRelQueryExecuting() {
        ROLAPContext ctx = get();
        if (ctx != null) {
            return ctx.mROLAPRelQueryExecuting;
        }
        return false;
    }

    public static void setRelQueryExecuting() {
        ROLAPContext ctx = get();
        if (ctx != null) {
            ctx.mROLAPRelQueryExecuting = true;
        }
    }

    private static final ThreadLocal<String> CUBECONTAINER = new ThreadLocal<String>();
    private boolean mInternalUse = false;

    public void setInternalUse() {
        mInternalUse = true;
    }

    public boolean isInternalUse() {
        return mInternalUse;
    }

    /**
     * Add a reservation.
     * 
     * @param res
     *            reservation to add
     * @param env
     */
    public void addReservation(ROLAPCubeReservation res, IExecutionEnvironment env) {
        ROLAPCube cube = res.getCube();
        ConcurrentRefCountingSet<ROLAPCubeReservation> newResSet = new ConcurrentRefCountingSet<ROLAPCubeReservation>();
        // putIfAbsent keeps one set per cube when two threads add the first reservation together.
        ConcurrentRefCountingSet<ROLAPCubeReservation> resSet = mQueryReservations.putIfAbsent(cube, newResSet);
        if (resSet == null) {
            resSet = newResSet;
        }

        // A soft reservation is recorded only for the first live reservation on a cube; later ones
        // while the set is non-empty leave it unchanged.
        if (resSet.isEmpty()) {
            // first reservation held for this cube: record or update its soft reservation
            ROLAPCubeSoftReservation softRes = mSoftReservations.get(cube);
            if (softRes == null) {
                softRes = new ROLAPCubeSoftReservation(res);
            } else {
                softRes.updateROLAPCubeSoftReservation(res);
            }

            mSoftReservations.put(cube, softRes);
        }

        // The cube is registered before the reservation enters the context, so release() never
        // finds a reservation unknown to its cube.
        cube.registerReservation(res, env);
        resSet.add(res);
        mCubesUsedInContext.add(cube);

    }

    /**
     * Removes the specified reservation and returns true if it was removed from the set of reservations. It also calls
     * deregisterReservation(reservation) on the parent cube. This call throws an IllegalStateException if the reservation is not
     * found in the current context
     * 
     * @param res
     *            reservation to remove
     * @return whether removal was successful
     */
    public boolean removeReservation(ROLAPCubeReservation res) {
        ConcurrentHashMap<ROLAPCube, ConcurrentRefCountingSet<ROLAPCubeReservation>> cubeReservationsRef = mQueryReservations;

        if (cubeReservationsRef != null) {
            ConcurrentRefCountingSet<ROLAPCubeReservation> set = cubeReservationsRef.get(res.getCube());
            // Missing or empty sets throw, so removing twice past the last reservation is an
            // error, not a silent false.
            if (set == null || set.isEmpty()) {
                throw new IllegalStateException(String.format(NO_RESERVATION, res.getCube().getName()));
            }
            res.getCube().deregisterReservation(res);
            return set.remove(res);
        }

        return false;
    }

    /**
     * returns the reservation for the provided cube, if the cube doesn't exist in the context null is returned.
     * 
     * @param cube
     *            cube to get the reservation for
     * @return first reservation in the list of reservations for cube, null if none exist.
     */
    public ROLAPCubeReservation getReservation(ROLAPCube cube) {

        if (mQueryReservations == null) {
            return null;
        }

        ConcurrentRefCountingSet<ROLAPCubeReservation> entry = mQueryReservations.get(cube);
        if (entry == null) {
            return null;
        }

        Set<ROLAPCubeReservation> resSet = entry.keySet();
        if (resSet == null || resSet.isEmpty()) {
            return null;
        }

        // Returns an arbitrary member; any held reservation serves for unreserving.
        return resSet.iterator().next();
    }

    @Override
    public void release() {
        // We need to report accumulated Soft reservations.
        for (ROLAPCubeSoftReservation res : mSoftReservations.values()) {
            res.release();
        }
        mSoftReservations.clear();

        // let's go through the cube names and see if the query against each cube is logged or not
        // and if so, let's save the workload information
        Set<String> cubeNames = cubeNameToIsLoggingQueriesMap.keySet();
        for (String cubeName : cubeNames) {
            boolean isLoggingQueriesAgainstCube = cubeNameToIsLoggingQueriesMap.get(cubeName);
            if (isLoggingQueriesAgainstCube) {
                try {
                    WorkloadInfo workloadInfo = mWorkloadInfoMap.get(cubeName);
                    if (workloadInfo != null) {
                        // Execution time runs from context creation to release, so one request's
                        // cubes all get the same value.
                        workloadInfo.setExecutionTime(System.currentTimeMillis() - mReportExecutionStartTime);
                        workloadInfo.save();
                    }
                } catch (Exception e) {
                    ROLAPLog.logError("ROLAP.AggregateWorkload", "Error recording workload information", e);
                }
            }

        }
        mWorkloadInfoMap.clear();
        cubeNameToIsLoggingQueriesMap.clear();

        // Locks with the synchronized query methods so reservations are not taken while leftovers
        // are cleared.
        synchronized (this) {
            if (mQueryReservations != null) {
                // Unreserve leftover reservations outermost first: reservations that are sources of
                // another remaining reservation are skipped until the reservation holding them is gone.
                while (true) {
                    // Rebuilt each pass because unreserve removes entries from mQueryReservations.
                    HashSet<ROLAPCubeReservation> reservationsToClear = new HashSet<ROLAPCubeReservation>();
                    for (ConcurrentRefCountingSet<ROLAPCubeReservation> resSet : mQueryReservations.values()) {
                        reservationsToClear.addAll(resSet.keySet());
                    }

                    // if there's nothing else remaining to deal with, we are
                    // good to wrap up for real.
                    if (reservationsToClear.isEmpty()) {
                        mQueryReservations = null;
                        break;
                    }

                    // exclude source reservations of other remaining reservations
                    for (ConcurrentRefCountingSet<ROLAPCubeReservation> resSet : mQueryReservations.values()) {
                        for (ROLAPCubeReservation reservation : resSet.keySet()) {
                            ROLAPCubeReservation[] sourceResList = reservation.getSourceReservations();
                            if (sourceResList != null) {
                                for (ROLAPCubeReservation sourceRes : sourceResList) {
                                    // A source held by a remaining reservation waits for a later
                                    // pass; each pass removes at least the outermost ones, so the
                                    // loop ends.
                                    reservationsToClear.remove(sourceRes);
                                }
                            }
                        }
                    }

                    for (ROLAPCubeReservation reservation : reservationsToClear) {
                        String cubeName = null;
                        ROLAPCube cube = null;
                        try {
                            cube = reservation.getCube();
                            cubeName = cube.getName();
                            cube.unreserve(reservation);
                            if (ROLAPLog.isOn("ROLAPCubes.Management")) {
                                ROLAPLog.log("ROLAPCubes.Management", String.format(
                                        "ROLAPContext.release() is releasing a possibly leaked reservation for cube %s.",
                                        cubeName));
                            }
                        } catch (Throwable th) {
                            // Failures on reservations already invalid are expected and not
                            // logged.
                            if (reservation.isInvalid() == false) {
                                ROLAPLog.logError("ROLAPCubes.Management",
                                        String.format("ROLAPContext.release() failed to unreserve cube %s.", cubeName), th);
                            }
                            // drop the cube's remaining reservations so the loop can finish
                            if (cube != null && mQueryReservations.get(cube) != null) {
                                // Clearing the cube's set ensures the failing reservation is not
                                // retried forever.
                                mQueryReservations.get(cube).clear();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isSessionScope() {
        return false;
    }

    /**
     * Logs the current query nesting count.
     */
    private void reportQueryNestingCount() {
        if (ROLAPLog.isOn("ROLAPCubes.Reservation", LogLevel.INFO)) {
            ROLAPLog.log("ROLAPCubes.Reservation", "Query nesting count: " + mQueryNestingCount);
        }
    }

    /**
     * This method needs to be called early in context of a query. This is the entry marker for ROLAP.
     * @param cube
     * @param executionEnvironment
     */
    private synchronized void queryInit(ROLAPCube cube, IExecutionEnvironment executionEnvironment) {
        mROLAPUsed = true;
        // Each cube is added at most once; nested entries only set the usage flag.
        if (mCubesUsedInQueryScopeReservations.contains(cube)) {
            return;
        }

        // Take one reservation for each query scope already entered, so that the cube is unreserved as those
        // scopes exit.
        if (mQueryNestingCount > 0) {
            // With scopes at depth 2, a newly seen cube gets 2 reservations, matching the 2
            // queryUnreserve calls to come.
            for (int i = 0; i < mQueryNestingCount; i++) {
                cube.reserve(executionEnvironment, null);
            }
        }
        mCubesUsedInQueryScopeReservations.add(cube);
    }

    /**
     * Takes a reservation on every cube used in the query scope. Where the context holds no reservation for a cube but
     * has a soft reservation for it, the soft reservation is used, and a mismatch means the cache was updated during
     * the request.
     */
    private synchronized void queryReserve() {
        mQueryNestingCount++;
        reportQueryNestingCount();

        ArrayList<ROLAPCubeReservation> createdReservations = new ArrayList<ROLAPCubeReservation>();

        for (ROLAPCube cube : mCubesUsedInQueryScopeReservations) {
            ROLAPCubeSoftReservation softRes = mSoftReservations.get(cube);
            // After release() the map is null, so this branch is skipped and a plain reservation
            // is taken.
            if (mQueryReservations != null
                    && (mQueryReservations.get(cube) == null || mQueryReservations.get(cube).isEmpty())
                    && softRes != null) {
                ROLAPCubeReservation res = cube.reserve(
                        (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment(), softRes);
                createdReservations.add(res);

                // Reserving against a soft reservation that no longer matches means the cube's
                // cache changed mid request; everything reserved in this call is undone before
                // throwing.
                if (!softRes.matches(res)) {
                    // reservation differs from what we ran against: unreserve all cubes involved
                    for (ROLAPCubeReservation reservation : createdReservations) {
                        reservation.getCube().unreserve(reservation);
                    }
                    throw new XQERuntimeException(XQEMessageKeys.ROL_CacheUpdatedDuringRequest, cube.getName());
                }
                continue;
            }
            ROLAPCubeReservation res = cube.reserve(
                    (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment(), null);
            createdReservations.add(res);
        }
    }

    private synchronized void queryUnreserve() {
        if (mQueryNestingCount == 0) {
            // Thrown before any decrement, so the count never goes negative.
            throw new IllegalStateException("Unmatched transaction unreserve");
        }
        mQueryNestingCount--;
        reportQueryNestingCount();
        
        for (ROLAPCube cube : mCubesUsedInQueryScopeReservations) {
            ROLAPCubeReservation res = getReservation(cube);
            if (res == null) {
                INFO_LOGGER.log(LogLevel.ERROR,
                        new IllegalStateException("Unexpected nonexistent reservation for cube " + cube.getName()));
                continue;
            }
            // A cube without a reservation is logged and skipped so the other cubes are still
            // unreserved.
            cube.unreserve(res, this);
        }
    }

    /**
     * Mark start of query processing against ROLAP cube.
     * 
     * @param cube to query
     * @param execEnv
     */
    public static void queryEnter(IExecutionEnvironment execEnv, ROLAPCube cube) {
        ROLAPContext context = ROLAPContext.get(execEnv);
        if (context == null) {
            return;
        }

        if (cube != null) {
            context.queryInit(cube, execEnv);
        }
        // Reserves even with a null cube, so the count rises for cubes already in scope and
        // queryExit stays paired.
        context.queryReserve();
    }

    /**
     * Convenience method, which does a queryEnter with a null cube. Used when the actual cube is unknown at beginning
     * of enclosing scope.
     */
    public static void queryEnter(IExecutionEnvironment execEnv) {
        queryEnter(execEnv, null);
    }

    /**
     * Mark end of query processing against a ROLAP cube.
     */
    public static void queryExit(IExecutionEnvironment execEnv) {
        ROLAPContext context = ROLAPContext.get(execEnv);
        if (context == null) {
            return;
        }

        context.queryUnreserve();
    }

    /**
     * Adds the named cube to the query scope of the current context.
     */
    public static void queryInit(String cubeName, ExecutionEnvironment execEnv) {
        ROLAPContext context = get(execEnv);
        if (context == null) {
            return;
        }
        // Name lookup goes through the cube manager.
        context.queryInit(ROLAPCubeManager.getInstance().getCube(cubeName), execEnv);
    }

    /**
     * @param execEnv
     * @return the {@link ROLAPContext} of the environment's MultiRequestContext, or null if there is none.
     */
    public static ROLAPContext get(IExecutionEnvironment execEnv) {
        if (execEnv == null) {
            return null;
        }
        MultiRequestContext multiRequestContext = execEnv.getMultiRequestContextNoThrow();
        if (multiRequestContext == null) {
            return null;
        }

        return multiRequestContext.getRolapContext();
    }

    /**
     * @return the {@link ROLAPContext} of the current thread's execution environment, or null if a ROLAPContext is
     *         not being used.
     */
    public static ROLAPContext get() {
        return ROLAPContext.get((ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment());
    }

    /**
     * Returns true if and only if workload logging is initialized and enabled for the logger's cube.
     * 
     * @return true if and only if queries against the cube are logged; otherwise false.
     */
    public boolean isLoggingQueriesAgainstCube(WorkloadLogger workloadLogger) {
        String cubeName = workloadLogger.getCubeName();
        // the result is determined once per cube and then reused
        if (!cubeNameToIsLoggingQueriesMap.containsKey(cubeName)) {
            boolean isLoggingQueries = workloadLogger.isLoggingInitialized() && workloadLogger.isLoggingEnabledForCube();
            cubeNameToIsLoggingQueriesMap.put(cubeName, isLoggingQueries);
        }
        return cubeNameToIsLoggingQueriesMap.get(cubeName);
    }

    /**
     * Gets the workload info for the logger's cube, creating it if needed.
     * 
     * @return the workload info, or null if queries against the cube are not logged.
     */
    public WorkloadInfo getWorkloadInfo(WorkloadLogger workloadLogger, RequestEnvironment reqEnv) {
        WorkloadInfo workloadInfo = null;
        // The null check on the map is always true here; the map is cleared, not nulled, on
        // release.
        if (null != mWorkloadInfoMap && null != workloadLogger && isLoggingQueriesAgainstCube(workloadLogger)) {
            String cubeName = workloadLogger.getCubeName();
            if (mWorkloadInfoMap.containsKey(cubeName)) {
                workloadInfo = mWorkloadInfoMap.get(cubeName);
            } else {
                workloadInfo = new WorkloadInfo(workloadLogger, reqEnv);
                mWorkloadInfoMap.put(cubeName, workloadInfo);
            }

        }
        return workloadInfo;
    }

    public static void startFirstPage() {
        ROLAPContext context = get();
        if (context != null) {
            // Opens a scope that updateFirstPage closes at once on error or empty result, or that
            // endFirstPage closes later.
            context.queryReserve();
        }
    }

    public static void updateFirstPage(boolean error, IXQEQueryNode[] datasets) {
        ROLAPContext context = get();
        if (context != null) {
            context.updateFirstPageImpl(error, datasets);
        }
    }

    /**
     * Remember IDs of this set of datasets.
     * 
     * @param error
     * @param datasets
     */
    private void updateFirstPageImpl(boolean error, IXQEQueryNode[] datasets) {
        // Pages with an error, no datasets or no ROLAP use close the scope opened by
        // startFirstPage at once.
        if (error || !mROLAPUsed || datasets == null || datasets.length == 0) {
            // release the ROLAPCube for errors and pages with no cube queries
            queryUnreserve();
            return;
        }

        HashSet<String> datasetIDs = new HashSet<String>();
        mDatasetIDs.add(datasetIDs);
        for (IXQEQueryNode dataset : datasets) {
            // Each dataset must be an RSAPIDataset; any other node throws ClassCastException.
            datasetIDs.add(((RSAPIDataset) dataset).getUniqueID());
        }
    }

    public static void endFirstPage(String datasetID) {
        ROLAPContext context = get();
        if (context != null) {
            context.endFirstPageImpl(datasetID);
        }
    }

    /**
     * Removes the dataset from the group it belongs to; once every dataset of that group has ended its first page, the
     * group's query reservation is released.
     */
    private void endFirstPageImpl(String datasetID) {
        if (!mROLAPUsed) {
            return;
        }
        for (HashSet<String> datasetIDs : mDatasetIDs) {
            if (!datasetIDs.contains(datasetID)) {
                continue;
            }
            datasetIDs.remove(datasetID);
            if (datasetIDs.isEmpty()) {
                mDatasetIDs.remove(datasetIDs);
                // One unreserve per group, matching the one startFirstPage reserve for that page.
                queryUnreserve();
            }
            break;
        }
    }

    /**
     * Returns the Set of Cubes used in this context
     * 
     * @return mCubesUsedInContext
     */
    public Set<ROLAPCube> getCubesUsedInContext() {
        // Live concurrent set, not a copy.
        return mCubesUsedInContext;
    }

    /**
     * Returns the Set of Cubes that are reserved in the current query
     * 
     * @return mCubesUsedInQueryScopeReservations
     */
    public Set<ROLAPCube> getCubesUsedInQuery() {
        return mCubesUsedInQueryScopeReservations;
    }

    /**
     * Returns a string representation of the cubes in the current query.
     * 
     * @return String representing the class state
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("ROLAPContext:");
        str.append(NL);

        ConcurrentHashMap<ROLAPCube, ConcurrentRefCountingSet<ROLAPCubeReservation>> cubeReservationsRef = mQueryReservations;
        if (cubeReservationsRef != null) {
            for (ROLAPCube cube : cubeReservationsRef.keySet()) {
                str.append(" ").append(cube.getName()).append(":").append(cubeReservationsRef.get(cube).size())
                        .append(NL);
            }
        }
        return str.toString();
    }

    /**
     * Reservations taken here are added to resList and must be given back through
     * unreserveMissingLeaves; leaves already reserved in the context are skipped.
     */
    public void reserveMissingLeaves(ROLAPCube cube, ArrayList<ROLAPCubeReservation> resList) {
        if (cube.isVirtual()) {
            ROLAPCube[] sourceCubes = ((ROLAPVirtualCube) cube).getSourceCubes(); // recurse to the lowest level
            for (ROLAPCube source : sourceCubes) {
                reserveMissingLeaves(source, resList);
            }
        } else {
            ROLAPCubeReservation res = getReservation(cube); // reserve the leaf if the context holds no reservation for it
            if (res == null) {
                resList.add(cube.reserve()); // need to collect it and unreserve later
            }
        }
    }

    public void unreserveMissingLeaves(ArrayList<ROLAPCubeReservation> resList) {
        for (ROLAPCubeReservation res : resList) {
            res.getCube().unreserve(res);
        }
    }
}
