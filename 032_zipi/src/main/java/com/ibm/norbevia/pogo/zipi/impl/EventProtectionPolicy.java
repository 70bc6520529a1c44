/*
 * Holds the rules that keep events from being discarded. Actions starting with "cv." or "marker="
 * are protected, and the username overload also protects any non-empty username. Elapsed times are
 * compared with a threshold given in milliseconds. Sending-request events can be recognised, and a
 * fixed list of action names is protected for summaries.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

import org.apache.commons.lang.StringUtils;

public class EventProtectionPolicy {

    public static final String WIDGET_ACTION = "cv.";
    public static final String MARKER_ACTION = "marker=";

    private static final String[] PROTECTED_ACTIONS_FOR_SUMMARIES = {
            "QUERY",
            "DETAIL_QUERY",
            "CHART_RENDER",
            "RUN_EXECUTION_THREAD",
            "TaskRunner.run"
    };
    
    /**
     * Read once when the policy is built, so later calls use that config object.
     */
    private final ZipiConfig zipiConfig= ZipiFactory.getConfig();
    
    /**
     * This event should be protected from Zipi.
     * Regardless of the user.
     */
    public boolean canProtect(String action, String objectPath) {
        return hasWidgetName(action) ||
               hasMarkerName(action);
    }

    private boolean hasWidgetName(String action) {
        return startsWith(action, WIDGET_ACTION);
    }

    private boolean hasMarkerName(String action) {
        return startsWith(action, MARKER_ACTION);
    }

    protected boolean startsWith(String action, String str) {
        // A null action is never protected by prefix.
        return action != null && action.startsWith(str);
    }
    
    public boolean canProtect( String username, String action, String objectPath) {
        return hasUsername( username ) || canProtect( action, objectPath);
    }

    protected boolean hasUsername(String username) {
        // Null and "" count as no username.
        return StringUtils.isNotEmpty(username);
    }

    public boolean isAboveDiscardThreshold(long elapsedTimeInNanos, int discardThresholdInMillis) {
        // Inclusive: an elapsed time exactly equal to the converted threshold counts as above, and
        // isBelowDiscardThreshold is its exact complement.
        return elapsedTimeInNanos >= ZipiWallTime.millisToNanos(discardThresholdInMillis);
    }
    
    public boolean isBelowDiscardThreshold(long elapsedTimeInNanos, int discardThresholdInMillis) {
        return elapsedTimeInNanos < ZipiWallTime.millisToNanos(discardThresholdInMillis);
    }

    public boolean discardSendingRequestEvent(String action, long elapsedTime, long childrenElapsedTime) {
        // Matches only the exact action "*Sending request" whose elapsed time equals its
        // children's time. For example, 50 and 50 match, but 50 and 40 do not.
        return action != null
            && action.equals("*Sending request")
            && elapsedTime == childrenElapsedTime;
    }

    public boolean isSendingRequestEnabled() {
        return zipiConfig.isSendingRequestEnabled();
    }
    
    public boolean isProtectedForSummaries(String action) {
        for (String protectedAction: PROTECTED_ACTIONS_FOR_SUMMARIES) {
            // Case-sensitive exact match; a null action matches nothing.
            if (protectedAction.equals(action)) {
                return true;
            }
        }
        return false;
    }

}
