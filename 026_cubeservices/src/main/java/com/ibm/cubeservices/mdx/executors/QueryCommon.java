package com.ibm.cubeservices.mdx.executors;

import com.zalnenex.mdx.StatsInfo;
import com.norbevia.cubics.providers.cubingservices.AbstractCubeCache;
import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.runtree.olap.mdx.security.ICubeAccess;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.ComCommon;
import com.ibm.cubeservices.mdx.comms.ComService;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.IServerCell;
import com.ibm.cubeservices.mdx.sapi.IServerMDResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerResultSet;
import com.ibm.cubeservices.mdx.sapi.IServerTuple;

import java.util.Enumeration;

/**
 * Query system of the dimensional business tier: starts the query service,
 * holds the trace and statistics settings and provides trace helpers.
 */

public class QueryCommon {

    /**
     * Message id of the cube reservation summary
     */
    private static final int MSG_ID_CUBE_RESERVATION_SUMMARY = 2307;

    /**
     * Return types for internal methods and return types for message id
     * retrieval
     */
    public final static int QUERYSYS_OK = 0;

    public final static int QUERYSYS_QUERY_START_ERR = 1;

    public final static int QUERYSYS_SUBMIT_ERR = 2;

    public final static int QUERYSYS_RESULT_DELIVERY_ERR = 3;

    public final static int QUERYSYS_NO_COM_SERVICE = 4;

    public final static int QUERYSYS_CORE_POOL_SIZE = 5;

    public final static int QUERYSYS_MAX_POOL_SIZE = 6;

    public final static int QUERYSYS_KEEP_ALIVE = 7;

    public final static int QUERYSYS_NO_DATASOURCE = 8;

    public final static int QUERYSYS_INALID_CONCURRENCY = 9;

    /**
     * Parameters for query service
     */
    public final static int QUERY_KEEP_ALIVE = 1;

    public final static int CPUFACTOR = 5;

    public final static int COMS_RETRY = 100;

    public final static int COMS_WAIT = 10;

    public final static int QUERY_RETRY = 100;

    public final static int QUERY_WAIT = 10;

    private static Common common = null;

    private static long queryTimeout;

    /**
     * Returns the set of common parameters defined for this QueryCommon
     * instance.
     * 
     * @return Common - the set of common service parameters
     */
    public static Common getCommon() {
        return common;
    }

    /**
     * @return ComCommon the set of communications service parameters
     */
    protected static ComCommon getComSys() {
        return common.getCom();
    }

    /**
     * @return ComService service supporting sending a query task
     */
    protected static ComService getComService() {
        return getComSys().getComService();
    }

    /**
     * @return LogCommon the set of general purpose service parameters
     */
    protected static LogCommon getLog() {
        return common.getLog();
    }

    /********************************************************
     * Returns the query timeout defined in the data source definition
     * 
     * @return Query timeout in seconds
     */

    public static long getTimeout() {
        return queryTimeout;
    }

    /**
     * Query trace flags
     */

    private static boolean traceIt = false;

    private static boolean traceMDX = false;

    private static boolean traceSQL = false;

    public boolean traceEnabled() {
        return traceIt;
    }

    public boolean mdxTraceEnabled() {
        return traceMDX;
    }

    public boolean sqlTraceEnabled() {
        return traceSQL;
    }

    public void enableTrace() {
        traceIt = true;
    }

    public void enableMDXTrace() {
        traceMDX = true;
    }

    public void enableSQLTrace() {
        traceSQL = true;
    }

    public void disableTrace() {
        traceIt = false;
    }

    public void disableMDXTrace() {
        traceMDX = false;
    }

    public void disableSQLTrace() {
        traceSQL = false;
    }

    /**
     * Reads the trace flags supported by query engine from data source
     * definition properties
     */
    private static void initTrace() {
        DataSource ds = common.getDataSource();
        if (ds != null) {
            traceIt = ds.getQrySysTrace();
            traceMDX = ds.getQryMDXTrace();
            traceSQL = ds.getQrySQLTrace();
            try {
                statsLevel = ds.getQryStats();
            } catch (Exception e) {
                // An unreadable statistics setting means no statistics rather than a failed start.
                statsLevel = 0;
            }
        }
    }

    /**
     * Query execution statistics level, a set of bit flags; 0 - no stats
     * requested
     */
    private static int statsLevel = 0;

    public static int getStatsLevel() {
        return statsLevel;
    }

    public static void setStatsLevel(int level) {
        // Adds the given bits to the current level without clearing others, e.g. level 1 then
        // setStatsLevel(4) gives 5.
        statsLevel |= level;
    }

    public static void resetStatsLevel(int level) {
        // Clears only the given bits, e.g. 5 with resetStatsLevel(1) gives 4.
        statsLevel &= ~level;
    }

    public static void putStatsLevel(int level) {
        // Replaces the whole bit set, unlike setStatsLevel and resetStatsLevel.
        statsLevel = level;
    }

    public static boolean isSystemStatsEnabled() {
        return StatsInfo.isSystemStatsEnabled(statsLevel);
    }

    /**
     * The maximal size the query queue reached
     */
    public static int maxQueryQueueLen = 0;

    /**
     * This is the service starting threads executing dimensional queries
     */
    private static QueryService queryService;

    private static QueryWorker defaultQueryWorker;

    public static QueryService getQueryService() {
        return queryService;
    }

    /**
     * Keeps only the high-water mark; the value is never lowered, and the update is not
     * synchronized.
     */
    protected static void checkQueueSize(int size) {
        // history maximal size only
        if (size > maxQueryQueueLen) {
            maxQueryQueueLen = size;
        }
    }

    protected static QueryWorker produceQueryWorker(Session s) {
        // Throws NullPointerException if no QueryCommon instance has been constructed yet, because
        // the prototype is only set by the constructor.
        QueryWorker newWorker = (QueryWorker) defaultQueryWorker.clone();
        newWorker.setSession(s);
        return newWorker;
    }

    /**
     * Dimensional query engine entry point
     */
    private static ICubeAccess cubeEntryPoint;

    public ICubeAccess getCubeEntryPoint() {
        return cubeEntryPoint;
    }

    private static int statusCode = QUERYSYS_OK;

    public int getErrCode() {
        return statusCode;
    }

    private void setErrCode(int p_statusCode) {
        statusCode = p_statusCode;
    }

    private static boolean active = false;

    /**
     * @return boolean true if query service is active
     */
    public static boolean isActive() {
        return active;
    }

    private QueryCommon() {
    };

    /**
     * @param gc -
     *            common service
     */
    public QueryCommon(Common gc) {
        // The common parameters are static, so constructing a second instance replaces them for
        // every caller, including the static trace helpers.
        common = gc;
        // Prototype worker; produceQueryWorker clones it per session, so any state it holds is
        // shared by every clone unless clone() copies it.
        defaultQueryWorker = new QueryWorker(this);
    }

    /**
     * Returns the current active flag rather than a constant, so initialized() reports false only
     * as long as no earlier start left the service active.
     */
    private boolean errExit(int code) {
        setErrCode(code);
        common.getLog().print(90063, code);
        return active;
    }

    /**
     * Initializes service - read trace settings - create the dimensional query
     * engine entry point - start query processing threads
     * 
     * @return true if the query service is active
     */
    public boolean initialized() {

        // Trace and statistics flags are read before the data source null check; initTrace itself
        // skips everything when there is no data source, so the flags keep their previous values.
        initTrace();

        DataSource ds = common.getDataSource();
        if (ds == null)
            return (errExit(QUERYSYS_NO_DATASOURCE));

        /**
         * Concurrent connections: -2 - error reading maximal connections from
         * data source definition, -1 - derived from the number of CPUs, >=0 -
         * number of supported concurrent connections
         */
        int queryConcurrency;
        try {
            queryConcurrency = ds.getMaxConcConnections();
        } catch (Exception e) {
            // Any failure reading the setting is folded into -2 so that it takes the same exit as
            // an explicit -2 in the definition.
            queryConcurrency = -2;
        }
        if (queryConcurrency == -2)
            return (errExit(QUERYSYS_INALID_CONCURRENCY));

        // A value of -1 means "derive from hardware": CPUFACTOR times the CPU count, e.g. 5 * 4
        // CPUs = 20 concurrent queries.
        if (queryConcurrency == -1) {
            int numCPUs = common.getServerInfo().NUM_CPUS;
            queryConcurrency = CPUFACTOR * numCPUs;
        }

        long timeout;
        try {
            timeout = ds.getQueryTimeout();
        } catch (Exception e) {
            // Fallback when the timeout cannot be read: 60 * 60 * 24 * 2 = 172800 seconds, i.e.
            // two days.
            timeout = 60 * 60 * 24 * 2; /*
                                         * in case of no definition - 2 days
                                         * timeout
                                         */
        }
        queryTimeout = timeout;

        // The cube access object is created before the query service starts, so worker threads can
        // reach it through getCubeEntryPoint.
        cubeEntryPoint = CommonClassesFactory.getCubeAccess(this);

        // offer check of communications service availability
        getComSys();

        // Core and maximum pool sizes are both the resolved concurrency, so the pool never grows
        // beyond it; with -1 and 8 CPUs that gives 40 threads each way. A value of 0 from the data
        // source is passed through unchanged.
        queryService = new QueryService(this, queryConcurrency, queryConcurrency, QUERY_KEEP_ALIVE);

        // The active flag follows the start result; on failure errExit records the error code and
        // returns this now false flag.
        active = queryService.startQueryService();
        if (!active)
            return (errExit(QUERYSYS_QUERY_START_ERR));

        return active;
    }

    /**
     * Stops the query service.
     * <p>
     * The maximal query queue length reached during program execution is
     * output.
     */
    public static void shutdown() {
        if (active) {
            queryService.stopQueryService(true);
            // The logged value is the recorded maximum plus one, so a queue that never held
            // entries is reported as 1.
            getLog().print(2264, maxQueryQueueLen + 1);
            active = false;
        }
    }

    /**
     * Checks if objects cached in passed cube cache are no longer used by any
     * session and are allowed to be removed from the Dimensional Server cache
     * 
     * @param cc
     *            cube cache
     * @return true if no session uses the cube cache, otherwise false
     */
    public boolean isCubeCacheRefreshAllowed(AbstractCubeCache cc) {
        // A missing cache has nothing to protect, so refresh is permitted.
        if (cc == null)
            return true;
        CSCube cube = cc.getCube();

        // presume belief that objects in cache can be removed
        boolean allowed = true;

        ComCommon comsys = getComSys();
        Enumeration allSess = comsys.getAllSessions();
        // Stops at the first session whose cache for this cube is the very same object; comparison
        // is by identity, not equality.
        while (allowed && allSess.hasMoreElements()) {
            Session sess = (Session) allSess.nextElement();
            if (sess.getCache(cube) == cc)
                allowed = false;
        }

        return allowed;
    }

    /**
     * Checks if passed cube instance is reserved by sessions other than the
     * current session
     * 
     * @param cube -
     *            cube instance
     * @return true if cube is reserved by other sessions, otherwise false
     */
    public boolean isCubeReservedByOtherSessions(CSCube cube) {
        ComCommon comsys = getComSys();
        Enumeration allSessions = comsys.getAllSessions();
        Session thisSession = common.getLocal();
        while (allSessions.hasMoreElements()) {
            Session sess = (Session) allSessions.nextElement();
            // Sessions are compared by id so the calling session's own reservation is ignored;
            // requires common.getLocal() to be non-null.
            if (sess.getId() != thisSession.getId() && sess.hasReservationForCube(cube)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a summary of all other sessions holding reservations of cube
     * 
     * @param cube
     *            cube instance for which reservation summary is going to be
     *            printed
     */
    public void printCubeReservationSummary(CSCube cube) {
        ComCommon comsys = getComSys();
        Enumeration allSessions = comsys.getAllSessions();
        Session thisSession = common.getLocal();
        while (allSessions.hasMoreElements()) {
            Session sess = (Session) allSessions.nextElement();
            // Same filter as isCubeReservedByOtherSessions, but logs one line per other reserving
            // session instead of stopping at the first.
            if (sess.getId() != thisSession.getId() && sess.hasReservationForCube(cube)) {
                getLog().printASCII(MSG_ID_CUBE_RESERVATION_SUMMARY,
                        new Object[] { cube.getName(), new Long(sess.getId()) });
            }
        }
    }

    /**
     * Checks wether passed cubeInstance is used by some session from the
     * session pool
     * 
     * @param cubeInstance
     *            cube instance
     * @return true if cubeInstance is used by some session, otherwise false
     */
    public boolean isCubeInstanceInUse(CSCube cubeInstance) {
        ComCommon comsys = getComSys();
        Enumeration allSessions = comsys.getAllSessions();
        while (allSessions.hasMoreElements()) {
            Session sess = (Session) allSessions.nextElement();
            // Identity comparison: an equal but distinct cube instance does not count as in use.
            if (sess.getCubeInstance() == cubeInstance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates the trace record for compilation start
     */
    protected static void traceStartCompile(Session s) {
        long id = s.getId();
        int sId = s.getStatmentId();
        int status = s.getStatus();
        int currentOp = s.getOp();
        int lastError = s.getError();
        int unav = s.getTimesUnavailable();
        String command = s.getCommand();
        // A missing command is traced as "?" so the record always has a text field.
        String c = command == null ? "?" : command;

        getLog().printASCII(2267, id, sId, status, currentOp, lastError, unav, c);
    }

    /**
     * Generates the trace record for execution start
     */
    protected static void traceStartExecute(Session s) {
        long id = s.getId();
        int sId = s.getStatmentId();
        int status = s.getStatus();
        int currentOp = s.getOp();
        int lastError = s.getError();
        int unav = s.getTimesUnavailable();
        String command = s.getCommand();
        String c = command == null ? "?" : command;

        getLog().printASCII(2268, id, sId, status, currentOp, lastError, unav, c);
    }

    /**
     * Generates the trace record for exception case
     */
    protected static void traceExcepted(Session s) {
        long id = s.getId();
        int sId = s.getStatmentId();
        int status = s.getStatus();
        int currentOp = s.getOp();
        int lastError = s.getError();
        int unav = s.getTimesUnavailable();
        String command = s.getCommand();
        String c = command == null ? "?" : command;

        getLog().printASCII(2269, id, sId, status, currentOp, lastError, unav, c);
        // The stack trace is logged only when the session holds a task exception; the trace record
        // itself is always written.
        if (s.getTaskException() != null)
            getLog().logStackTrace(s.getTaskException(), "2269");
    }

    /**
     * Generates the trace record for task delivery to com service
     */
    protected static void traceDelivery(Session s, int ret, int qSize) {
        long id = s.getId();
        int sId = s.getStatmentId();
        int status = s.getStatus();
        int currentOp = s.getOp();
        int lastError = s.getError();
        int unav = s.getTimesUnavailable();
        String command = s.getCommand();
        String c = command == null ? "?" : command;

        getLog().printASCII(2230, id, sId, status, currentOp, lastError, unav, ret, qSize, c);
    }

    /**
     * Generates the trace record for task receipt
     */
    protected static void traceReceipt(Session s, int ret, int qSize) {
        long id = s.getId();
        int sId = s.getStatmentId();
        int status = s.getStatus();
        int currentOp = s.getOp();
        int lastError = s.getError();
        int unav = s.getTimesUnavailable();
        String command = s.getCommand();
        String c = command == null ? "?" : command;

        // Unlike the other trace records the return code comes first and the current session count
        // is added before the queue size.
        getLog().printASCII(
                2233,
                new Object[] { ret, id, sId, status, currentOp, lastError, unav, getComSys().getNumOfSessions(),
                        qSize, c });
    }

    /*****************************************************************
     * This method is for debug purposes only.
     */
    protected static void traceResults(IServerResultSet result) throws Exception {
        if (result instanceof IServerMDResultSet) {
            IServerMDResultSet mdResult = (IServerMDResultSet) result;
            IServerTuple[][] axes = mdResult.getCSAxes();
            getLog().printASCII(99011, "");
            for (int i = 0; i < axes.length; i++) {
                IServerTuple[] axisTuples = axes[i];
                // The first axis gets a leading blank pad, presumably to line up with row member
                // names printed for later axes.
                if (i == 0) {
                    getLog().printASCII(99011, "                ");
                }
                for (int j = 0; j < axisTuples.length; j++) {
                    if (i > 0) {
                        getLog().printASCII(99011, "");
                    }
                    IServerTuple tuple = axisTuples[j];
                    IServerMember[] mems = tuple.getCSMembers();
                    for (int k = 0; k < mems.length; k++) {
                        IServerMember member = mems[k];
                        if (k > 0) {
                            getLog().printASCII(99011, ",");
                        }
                        getLog().printASCII(99011, member.getName() + "     ");
                    }
                }
            }
            getLog().printASCII(99011, "");
            getLog().printASCII(99011, "");

            int cellCount = mdResult.getMaxOrdinal();
            // The bound is inclusive because getMaxOrdinal is the highest cell ordinal, not the
            // cell count; absent cells are skipped.
            for (int i = 0; i <= cellCount; i++) {
                IServerCell cell = mdResult.getCSCell(i);
                if (cell != null)
                    getLog().printASCII(99011, " Cell(" + cell.getOrdinal() + ", v=" + cell.getValue() + ")");
            }
        }
    }
}
