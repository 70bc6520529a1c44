package com.norbevia.xqe.util.monitor;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The centralized object used to determine which requests to cancel during a low memory event.
 */
public class ResourceMonitorRegistry implements Observer {
  
    /**
     * If a session's metric is at least this fraction of the leading value of its group then it
     * is to be cancelled at the same time, as it was close enough in the metric being examined.
     */
    private static final double SAME_METRIC_PERCENT_THRESHOLD = 0.9;

    private static final XQELogger LOGGER = ROLAPLog.getLogger("Resources.Monitor");

    private static final RunningTimeComparator RUNNINGTIMECOMPARATOR = new RunningTimeComparator();

    private static final BiggestSetComparator BIGGESTSETCOMPARATOR = new BiggestSetComparator();

    private static final CubeletsValueCountComparator CUBELETSVALUECOUNTCOMPARATOR = new CubeletsValueCountComparator();

    /**
     * Thread-safe Set implementation.
     */
    private final Set<SessionContext> sessions = Collections.newSetFromMap(new ConcurrentHashMap<SessionContext, Boolean>());

    /**
     * Registers a session context with the resource monitor so that it's perf metrics are tracked.
     * 
     * @param sessionContext
     *            the session context to track
     */
    public void register(SessionContext sessionContext) {
        RequestEnvironment reqEnv = sessionContext.getRequestEnvironment();
        // Internal requests are skipped only when they do not ask for resource monitoring.
        // External requests are always registered.
        if (reqEnv != null && reqEnv.isInternal() && !reqEnv.getMonitorResources()) {
            LOGGER.log(LogLevel.TRACE, "Internal request is not being registered with the resource monitor. Session ID: " + sessionContext.getIDSString());
            return;
        }
        LOGGER.log(LogLevel.TRACE, "Registering session " + sessionContext.getIDSString());
        // Observing is set up so that the session can remove itself via update() when it stops
        // executing.
        sessionContext.addObserver(this);
        sessions.add(sessionContext);
    }

    /**
     * Design Notes: A session context must "extend" {@link Observable} in order to notifyObservers
     * when it is no longer being executed. This registry observes each registered session context,
     * and via update() we can simply remove it from the Set.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes only SessionContext instances are observed, which register() ensures.
        SessionContext sessionContext = (SessionContext) o;
        LOGGER.log(LogLevel.TRACE, "Unregistering session " + sessionContext.getIDSString());
        // Removing a session that is not in the set is a no-op, so repeated notifications do no
        // harm.
        sessions.remove(sessionContext);
    }

    /**
     * Gets the number of perf requests being tracked by the resource monitor.
     * 
     * @return the number of perf requests.
     */
    public int size() {
        return sessions.size();
    }

    /**
     * Gets a List of sessions that are in need of cancelling based upon the cancel request
     * selection method. Based upon the method given, the list is sorted such that the requests to
     * cancel are at the front of the list. Internal requests are placed after the external ones so
     * that they have the lowest priority and are cancelled the last.
     * 
     * @param cancelMethod
     *            the method to use to sort the sessions.
     * @return a List of sessions that are to be cancelled to reclaim memory.
     */
    public List<SessionContext> getSessionsToCancelRequest(CancelRequestSelectionMethod cancelMethod) {
        // An empty registry is only logged. The method still returns an empty list rather than
        // failing.
        if (sessions.isEmpty()) {
            LOGGER.log(LogLevel.TRACE, "No sessions have been registered with the resource monitor");
        }
        // Sessions with no request environment are dropped here, so the returned list can be
        // shorter than size().
        List<SessionInfo> sessionInfoList = SessionInfo.createSessionInfoList(sessions);
        List<SessionInfo> externalSessions = new ArrayList<SessionInfo>();
        List<SessionInfo> internalSessions = new ArrayList<SessionInfo>();
        
        for (SessionInfo sessionInfo : sessionInfoList) {
            // Sessions are split by internal flag so that internal requests can be given the
            // lowest cancel priority.
            RequestEnvironment reqEnv = sessionInfo.session.getRequestEnvironment();
            if (reqEnv == null) {
                continue; // The request has ended since the info list was built
            }
            boolean isInternalRequest = reqEnv.isInternal();
            if (isInternalRequest) {
                internalSessions.add(sessionInfo);
            }
            else {
                externalSessions.add(sessionInfo);
            }
        }
        
        // Sort Sessions to Cancel, placing internal Sessions at the end of the list.
        sessionInfoList = sortSessions(externalSessions, cancelMethod);
        // Internal sessions are sorted separately and appended, so every external session is
        // cancelled before any internal one, whatever the metric values.
        sessionInfoList.addAll(sortSessions(internalSessions, cancelMethod));
        List<SessionContext> sessionList = SessionInfo.createSessionContextList(sessionInfoList);
        return sessionList;
    }

    /**
     * A simplified class to track the information that is needed to determine if a session is the
     * request that should be cancelled when there is low memory.
     */
    private static final class SessionInfo {
        private final SessionContext session;

        private final RequestMetrics requestMetrics;

        private SessionInfo(SessionContext sessionContext, RequestMetrics reqMetrics) {
            this.session = sessionContext;
            this.requestMetrics = reqMetrics;
        }

        /**
         * Values are read live from these metrics, so they can change between sorting and
         * grouping.
         */
        public RequestMetrics getRequestMetrics() {
            return requestMetrics;
        }

        public static List<SessionInfo> createSessionInfoList(Set<SessionContext> sessionContextList) {
            List<SessionInfo> sessionInfoList = new ArrayList<SessionInfo>();
            for (SessionContext sessionContext : sessionContextList) {
                RequestEnvironment reqEnv = sessionContext.getRequestEnvironment();
                if (reqEnv == null) {
                    // Skipping these sessions keeps getRequestMetrics() from being called on a
                    // null environment.
                    continue; // This happens when a request has ended but Session
                              // has not yet been unregistered from sessions
                }
                sessionInfoList.add(new SessionInfo(sessionContext, reqEnv.getRequestMetrics()));
            }
            return sessionInfoList;
        }

        public static List<SessionContext> createSessionContextList(List<SessionInfo> sessionInfoList) {
            List<SessionContext> sessionContextList = new ArrayList<SessionContext>();
            for (SessionInfo sessionInfo : sessionInfoList) {
                // Only the session is kept, in the final sorted order.
                sessionContextList.add(sessionInfo.session);
            }
            return sessionContextList;
        }
    }

    /**
     * Sorts the given List of sessions based upon the cancel request selection method passed with
     * the given request.
     * 
     * @param sessionList
     *            the List of sessions to sort.
     * @param cancelMethod
     *            the method to use to sort the sessions.
     * @return A List of sessions that are to be cancelled to reclaim memory.
     */
    private static List<SessionInfo> sortSessions(List<SessionInfo> sessionList, CancelRequestSelectionMethod cancelMethod) {
        switch (cancelMethod) {
            case ALL:
                // ALL keeps the set's iteration order, which is unspecified for a
                // ConcurrentHashMap-backed set.
                return sessionList;
            case LONGEST_RUNNING:
                Collections.sort(sessionList, RUNNINGTIMECOMPARATOR);
                return sessionList;
            case BIGGEST_SET_SIZE:
                Collections.sort(sessionList, BIGGESTSETCOMPARATOR);
                return sessionList;
            case CUBELETS_VALUE_COUNT:
                Collections.sort(sessionList, CUBELETSVALUECOUNTCOMPARATOR);
                return sessionList;
            case MULTIPLE_METRICS:
                // Metric priority is set size first, then cubelets value count, then running time.
                CancelRequestSelectionMethod[] metricsToSortBy = { CancelRequestSelectionMethod.BIGGEST_SET_SIZE, CancelRequestSelectionMethod.CUBELETS_VALUE_COUNT,
                        CancelRequestSelectionMethod.LONGEST_RUNNING };
                // The index starts at 0 so that the first metric sorts the full list before any
                // grouping happens.
                return sortSessionsByMultipleMetrics(sessionList, metricsToSortBy, 0);
            default:
                // An unrecognised method yields no sessions to cancel.
                return new ArrayList<SessionInfo>();
        }

    }

    /**
     * Sort the given <code>sessionList</code> by each metric in <code>metricsToSortBy</code> from
     * left to right (i.e. the first method in <code>metricsToSortBy</code> will have the greatest
     * affect in sorting).<br>
     * This algorithm goes as follows:
     * <ol>
     * <li>Use the first metric from the <code>metricsToSortBy</code> to sort all the sessions in
     * <code>sessionList</code>.</li>
     * <li>When using the next metric to sort, group all the sessions that "tie" in the previous
     * metric.</li>
     * <li>Sort each grouping of ties until there is no more groupings to sort or there is no more
     * metrics to sort by.</li>
     * </ol>
     * 
     * @param sessionList
     *            the List of SessionInfos to sort
     * @param metricsToSortBy
     *            the collection of SessionInfo metrics to sort by
     * @param metricIdx
     *            the index of the metric to use to sort the sessions list.
     * @return Sorted session list.
     */
    private static List<SessionInfo> sortSessionsByMultipleMetrics(List<SessionInfo> sessionList, CancelRequestSelectionMethod[] metricsToSortBy, int metricIdx) {
        // With no metrics left, the list is returned in its current order. Collections.sort is
        // stable, so sessions that still tie keep their earlier relative order.
        if (metricIdx >= metricsToSortBy.length) {
            return sessionList;
        }

        // Sort using the first metric
        if (metricIdx == 0) {
            // Only the top level sorts the whole list. Deeper levels sort within tie groups only,
            // so earlier metrics keep priority.
            sessionList = sortSessions(sessionList, metricsToSortBy[0]);
            return sortSessionsByMultipleMetrics(sessionList, metricsToSortBy, metricIdx + 1);
        }

        // Sort the sub-sessionLists against the next metric
        List<List<SessionInfo>> sessionGroups = groupSessions(sessionList, metricsToSortBy[metricIdx - 1]);
        List<SessionInfo> outSessionList = new ArrayList<SessionInfo>();
        for (List<SessionInfo> sessionGroup : sessionGroups) {
            List<SessionInfo> sessionGroupSorted = sortSessions(sessionGroup, metricsToSortBy[metricIdx]);
            outSessionList.addAll(sortSessionsByMultipleMetrics(sessionGroupSorted, metricsToSortBy, metricIdx + 1));
        }

        return outSessionList;
    }

    /**
     * Will create a grouping of SessionInfos in which the sessions in a given group "tie" in the
     * specified performance metric.<br>
     * For example, if 30% is the threshold and you are grouping by running time then the groups
     * will be created as follows:
     * <ul>
     * <li>Group 1 contains SessionInfos ranging from 100 to 70 seconds.</li>
     * <li>Group 2 contains SessionInfos ranging from 70 to 49 seconds.</li>
     * <li>Group 3 contains SessionInfos ranging from 49 to 30 seconds.</li>
     * <li>...</li>
     * </ul>
     * 
     * 
     * @param sessionList
     *            the List of SessionInfos to group
     * @param metricToGroupBy
     *            the metric in which the groups are based on
     * @return a List of Lists of SessionInfos.
     */
    private static List<List<SessionInfo>> groupSessions(List<SessionInfo> sessionList, CancelRequestSelectionMethod metricToGroupBy) {
        List<List<SessionInfo>> sessionGroups = new ArrayList<List<SessionInfo>>();
        List<SessionInfo> sessionGroup = new ArrayList<SessionInfo>();
        // The first group is created before the loop so that the first session has a group to
        // join. With an empty input, the result is one empty group.
        sessionGroups.add(sessionGroup);

        long groupLongestRequestTime = 0;
        BigInteger groupBiggestReqSet = BigInteger.ZERO;
        long groupBiggestCubeletValueCount = 0;

        for (int i = 0; i < sessionList.size(); i++) {
            SessionInfo session = sessionList.get(i);
            switch (metricToGroupBy) {
                case ALL:
                    // For ALL every session ties, so the whole list becomes one group and the
                    // method returns on the first pass.
                    sessionGroup = sessionGroups.get(sessionGroups.size() - 1);
                    sessionGroup.addAll(sessionList);
                    return sessionGroups;
                case LONGEST_RUNNING:
                    // A leading value of 0 means no leader has been taken yet, so the current
                    // session becomes the leader. This is why the first session always lands in
                    // the pre-created first group.
                    if (groupLongestRequestTime == 0) {
                        groupLongestRequestTime = session.getRequestMetrics().getRequestTimer().getElapsedTimeInMilliseconds();
                    }
                    long reqTime = session.getRequestMetrics().getRequestTimer().getElapsedTimeInMilliseconds();
                    // A session stays in the current group while its time is at least 90% of the
                    // group's leading time. For example, with a leader of 100000 ms, 92000 ms
                    // joins and 85000 ms starts a new group led by 85000. The next cut-off is then
                    // 76500 ms. Each group is measured from its own leader, not chained from one
                    // member to the next.
                    if (groupLongestRequestTime * SAME_METRIC_PERCENT_THRESHOLD <= reqTime) {
                        sessionGroup = sessionGroups.get(sessionGroups.size() - 1);
                        sessionGroup.add(session);
                    }
                    else {
                        groupLongestRequestTime = reqTime;
                        sessionGroup = new ArrayList<SessionInfo>();
                        sessionGroup.add(session);
                        sessionGroups.add(sessionGroup);
                    }
                    break;
                case BIGGEST_SET_SIZE:
                    // The first session seen sets the group's leading set size, so it always joins
                    // the first group. The grouping relies on the list already being sorted
                    // biggest first.
                    if (groupBiggestReqSet == BigInteger.ZERO) {
                        groupBiggestReqSet = session.getRequestMetrics().getBiggestSetSize();
                    }
                    BigInteger reqBiggestSet = session.getRequestMetrics().getBiggestSetSize();
                    // The comparison is done in double, so very large set sizes are compared only
                    // to double precision.
                    if (groupBiggestReqSet.doubleValue() * SAME_METRIC_PERCENT_THRESHOLD <= reqBiggestSet.doubleValue()) {
                        sessionGroup = sessionGroups.get(sessionGroups.size() - 1);
                        sessionGroup.add(session);
                    }
                    else {
                        groupBiggestReqSet = reqBiggestSet;
                        sessionGroup = new ArrayList<SessionInfo>();
                        sessionGroup.add(session);
                        sessionGroups.add(sessionGroup);
                    }
                    break;
                case CUBELETS_VALUE_COUNT:
                    if (groupBiggestCubeletValueCount == 0) {
                        groupBiggestCubeletValueCount = session.getRequestMetrics().getCubeletsValueCount();
                    }
                    long reqCubeletValueCount = session.getRequestMetrics().getCubeletsValueCount();
                    // The threshold product is computed in double, so the 0.9 fraction is not
                    // truncated to a whole count.
                    if (groupBiggestCubeletValueCount * SAME_METRIC_PERCENT_THRESHOLD <= reqCubeletValueCount) {
                        sessionGroup = sessionGroups.get(sessionGroups.size() - 1);
                        sessionGroup.add(session);
                    }
                    else {
                        groupBiggestCubeletValueCount = reqCubeletValueCount;
                        sessionGroup = new ArrayList<SessionInfo>();
                        sessionGroup.add(session);
                        sessionGroups.add(sessionGroup);
                    }
                    break;
                default:
                    // Returning an empty list of groups makes the caller emit nothing for this
                    // input.
                    return new ArrayList<List<SessionInfo>>();
            }
        }
        return sessionGroups;
    }

    /**
     * A simple Comparator used to sort SessionInfo's based upon their running time. The longest
     * running SessionInfos are first in the List and the quickest running ones are last.
     */
    private static class RunningTimeComparator implements Comparator<SessionInfo> {
        @Override
        public int compare(SessionInfo session0, SessionInfo session1) {
            long duration0 = 0;
            HighPrecisionStopWatch timer0 = session0.getRequestMetrics().getRequestTimer();
            // A missing timer counts as 0 ms, so such sessions sort after every timed one.
            if (timer0 != null) {
                duration0 = timer0.getElapsedTimeInMilliseconds();
            }
            long duration1 = 0;
            HighPrecisionStopWatch timer1 = session1.getRequestMetrics().getRequestTimer();
            if (timer1 != null) {
                duration1 = timer1.getElapsedTimeInMilliseconds();
            }

            // Equal durations compare as 0, letting the stable sort keep their prior order.
            if (duration0 == duration1) {
                return 0;
            }
            // Longer durations return -1 so the sort is descending and the longest-running session
            // comes first.
            if (duration0 > duration1) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * A simple Comparator used to sort SessionInfo's based upon their biggest set size. The
     * SessionInfos with the biggest sets are first in the List and the ones with the smallest sets
     * are last.
     */
    private static class BiggestSetComparator implements Comparator<SessionInfo> {

        @Override
        public int compare(SessionInfo session0, SessionInfo session1) {
            BigInteger biggestSetSize0 = BigInteger.ZERO;
            BigInteger reqSetSize = session0.getRequestMetrics().getBiggestSetSize();
            // A null set size is treated as zero, placing that session last.
            if (reqSetSize != null) {
                biggestSetSize0 = reqSetSize;
            }

            BigInteger biggestSetSize1 = BigInteger.ZERO;
            reqSetSize = session1.getRequestMetrics().getBiggestSetSize();
            if (reqSetSize != null) {
                biggestSetSize1 = reqSetSize;
            }

            // BigInteger implements Comparable. So make use of its compare method directly.
            return biggestSetSize0.compareTo(biggestSetSize1) * -1;
        }
    }

    /**
     * A simple Comparator used to sort SessionInfo's based upon the biggest number of measure
     * values loaded onto Cubelets.
     */
    private static class CubeletsValueCountComparator implements Comparator<SessionInfo> {

        @Override
        public int compare(SessionInfo session0, SessionInfo session1) {
            long cubeletsValueCount0 = session0.getRequestMetrics().getCubeletsValueCount();
            long cubeletsValueCount1 = session1.getRequestMetrics().getCubeletsValueCount();
            // Comparisons are made directly rather than by subtraction, which avoids long overflow
            // for extreme counts.
            if (cubeletsValueCount0 == cubeletsValueCount1) {
                return 0;
            }
            // A higher count returns -1 so the sessions holding the most cubelet values come
            // first.
            if (cubeletsValueCount0 > cubeletsValueCount1) {
                return -1;
            }
            return 1;
        }
    }
}
