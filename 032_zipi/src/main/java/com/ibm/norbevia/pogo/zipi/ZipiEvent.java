/*
 * Only getters over one recorded timing event: start and elapsed times, descriptive cells, process
 * data, an optional marker, and threshold tests that storage uses when discarding, summarising or
 * saving events.
 */
package com.ibm.norbevia.pogo.zipi;

import com.ibm.norbevia.pogo.zipi.impl.Marker;

public interface ZipiEvent {

    /**
     * Shared no-op event; BaseRequestAdapter.getStep reads its step.
     */
    ZipiEvent NULL = NullFactory.NULL_EVENT;


    long getStartTime();


    long getStartClockTime();

    long getElapsedTime();


    long getElapsedClockTime();

    long getChildrenElapsedTime();


    String getAction();

    String getSource();


    String getSourceService();


    String getTargetService();


    String getStep();


    String getThreadName();


    String getPassport();


    String getUsername();


    String getObjectPath();


    int getProcessID();


    String getProcessName();


    String getCategory();


    Marker getMarker();

    boolean isMarkerEvent();


    boolean canBeDiscarded(int threshold);

    boolean canBeRemovedFromSummary();

    boolean canBeSaved(int threshold);


    boolean shouldDiscard();

}
