/*
 * Collects the events of one Zipi ID in a synchronized list and tracks summary mode from the
 * markers of events as they are added. Null events and the NULL event are refused. Iteration runs
 * over a snapshot, and both discard passes remove events while holding the list's lock, leaving
 * each removal decision to the event itself. The discard threshold is read from configuration
 * once, at construction.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.MarkerType;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiEvents;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ZipiMBeanEvents implements
    ZipiEvents,
    Serializable
{
	private static final long serialVersionUID = -2947327805937800195L;
	private static final int UNDEFINED = 0;
	private static final int VERBOSE = 1;
	private static final int SUMMARY = 2;
	
	/**
	 * The list wrapper guards single calls; iterating and removing together still need an explicit
	 * lock on the list, as the methods below take.
	 */
	private final List<ZipiEvent> events = Collections.synchronizedList(new ArrayList<ZipiEvent>());

    private final ZipiID  zid;
    private int summaryState;
    private int threshold;

    public ZipiMBeanEvents(ZipiID zid) {
        this.zid = zid;
        this.threshold = ZipiFactory.getConfig().getDiscardThresholdInMillis();
    }

    public ZipiID getZipiID() {
        return zid;
    }

    public Iterator<ZipiEvent> iterator() {
        synchronized(events) {
            // The copy is made under the lock, so callers iterate a snapshot that later adds or
            // removes cannot disturb.
            return new ArrayList<ZipiEvent>(events).iterator();
        }
    }

    public boolean add(ZipiEvent event) {
    	if (isNull(event)) {
    		return false;
    	}
    	checkForSummaryEvent(event);
        return events.add(event);
    }

	protected boolean isNull(ZipiEvent event) {
		return event == null || event == ZipiEvent.NULL;
	}
	
    private void checkForSummaryEvent(ZipiEvent event) {
		// Once the state is VERBOSE, markers are no longer checked, so it stays VERBOSE; SUMMARY
		// and UNDEFINED can still change.
		if (summaryState != VERBOSE) {
			checkForSummaryMarker(getMarkerType(event));
		}
	}

	/**
	 * SUMMARYON sets summary mode, SUMMARYOFF sets verbose, CANCEL_SUMMARY_ON resets to undefined,
	 * and any other type leaves the state alone.
	 */
	protected void checkForSummaryMarker(MarkerType markerType) {
		if (markerType == MarkerType.SUMMARYON) {
			summaryState = SUMMARY;
		}
		if (markerType == MarkerType.SUMMARYOFF) {
        	summaryState = VERBOSE;
		}
		if (markerType == MarkerType.CANCEL_SUMMARY_ON) {
			summaryState = UNDEFINED;
		}
	}

	private MarkerType getMarkerType(ZipiEvent event) {
		Marker marker = event.getMarker();
		return marker != null ? marker.getType() : MarkerType.NONE;
	}

	public void dump(String indent) {
        indent += "   ";
        for (ZipiEvent event : events) {
            ((ZipiMBeanEvent) event).dump(indent);
        }
    }

    public void dump() {
        dump("");
    }

	public int getThreshold() {
		return threshold;
	}

	public int size() {
		return events.size();
	}

	/**
	 * Returns how many events were removed, e.g. ten events of which three can be discarded leaves
	 * seven and returns 3.
	 */
	public int discardEvents(int discardThresholdInMillis) {
		synchronized (events) {
			int initialSize = events.size();
			for (Iterator<ZipiEvent> it = events.iterator(); it.hasNext();) {
				if (it.next().canBeDiscarded(discardThresholdInMillis)) {
					it.remove();
				}
			}
			return initialSize - events.size();
		}
	}

	public void discardNonSummaryEvents() {
		synchronized (events) {
			for (Iterator<ZipiEvent> it = events.iterator(); it.hasNext();) {
				if (it.next().canBeRemovedFromSummary()) {
					it.remove();
				}
			}
		}
	}
	
	public boolean isSummary() {
		return summaryState == SUMMARY; 
	}
}
