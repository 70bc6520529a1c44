package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.NullFactory;

import java.util.Collection;

/**
 * ZIPI MBean interface, used to update the MBean with client performance data.
 * 
 */
public interface ZipiMBean {

	/**
	 * A shared null object for when no MBean is in use, so callers can skip null checks.
	 */
	ZipiMBean NULL = NullFactory.NULL_MBEAN;

	/** @return an array with all the ZipiMBeanEvents ids */
	String[] getAllZipiIds();

	/**
	 * @param zipiId
	 *           the ZIPI ID.
	 * @return the ZipiMBeanEvents for the zipiId.
	 */
	ZipiMBeanEvents getEventsFor(String zipiId);

	/** @return every ZipiMBeanEvents in the MBean */
	Collection<ZipiMBeanEvents> dumpAllEvents();

	/** @return all ZipiMBeanEvents, removing them from the MBean. */
	Collection<ZipiMBeanEvents> removeAllEvents();

	/** clear all events */
	void clearAllEvents();

	/** @return the current time in ms */
	long getCurrentTime();

	/** Update the MBean with the given events */
	void updateEvents(Collection<ZipiMBeanEvents> zipiMBeanEventsList);

	/** @return the number of stored events */
	int getCurrentNumberOfEvents();

	/** @return last collection interval */
	int getLastCollectionsIntervalInSecs();

	/** @return discard threshold */
	int getDiscardThresholdInMillis();

}
