/*
 * Supplies one shared ZipiEvent that carries no data. Its getters return zero, null, false or the
 * step "0", so code that needs an event object can run without a separate missing-event check.
 * getInstance returns the one instance built when the class loads. The class has no instance
 * fields, so any instance behaves the same and cannot change.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiEvent;

/**
 * A special implementation of ZipiEvent that returns null or zero values.
 * Instances of this object are used in sections of the package where no valid
 * event data is available. The content cannot be changed. It is immutable.
 * 
 */
public class NullZipiEvent implements ZipiEvent {

    /**
     * Returned by getStep so callers that parse or compare steps get "0", the same step
     * NullThreadContext reports, instead of null.
     */
    public static final String NULL_STEP = "0";

    /**
     * Built eagerly during class initialization, so getInstance needs no locking and returns the
     * same object on every call.
     */
    private static final ZipiEvent SINGLETON = new NullZipiEvent();

    public static ZipiEvent getInstance() {
        return SINGLETON;
    }

    protected NullZipiEvent() {
        // Enforce singleton.
    }

    public long getStartTime() {
        return 0;
    }

    public long getStartClockTime() {
        return 0;
    }

    public long getElapsedTime() {
        return 0;
    }

    public long getElapsedClockTime() {
        return 0;
    }

    public long getChildrenElapsedTime() {
        return 0;
    }

    public String getAction() {
        return null;
    }

    public String getSource() {
        return null;
    }

    public String getSourceService() {
        return null;
    }

    public String getTargetService() {
        return null;
    }

    public String getStep() {
        return NULL_STEP;
    }

    public String getThreadName() {
        return null;
    }

    public String getPassport() {
        return null;
    }

    public String getUsername() {
        return null;
    }

    public String getObjectPath() {
        return null;
    }

    public int getProcessID() {
        return 0;
    }

    public String getProcessName() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    /**
     * Both save and discard checks ignore the threshold argument and answer false for any value.
     */
    public boolean canBeDiscarded(int discardThresholdInMillis) {
        return false;
    }

    public boolean canBeSaved(int discardThresholdInMillis) {
        return false;
    }

    public boolean canBeRemovedFromSummary() {
        return false;
    }

    /**
     * No marker is attached, and isMarkerEvent returns false to match.
     */
    public Marker getMarker() {
        return null;
    }

    public boolean isMarkerEvent() {
        return false;
    }

    public boolean shouldDiscard() {
        return false;
    }
}
