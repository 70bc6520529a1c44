package com.norbevia.pogo.monitoring.jmx.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interactive requests a service is executing, by request id, for the monitoring report.
 */
public class InteractiveReportExecutingRequests {

    private final Map<String, Long> mStartTimes = new ConcurrentHashMap<String, Long>();

    public void requestStarted(String requestID) {
        // Starting an id that is already running replaces its start time, so it still counts once.
        // A null id throws, since the concurrent map takes no null keys.
        mStartTimes.put(requestID, System.currentTimeMillis());
    }

    public void requestEnded(String requestID) {
        // Ending an id that is not running does nothing.
        mStartTimes.remove(requestID);
    }

    public int getCount() {
        return mStartTimes.size();
    }
}
