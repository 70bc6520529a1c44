/*
 * Counts collection runs for one server, timing the latest run and keeping its event count, and
 * logs a summary line. Every start and end is also forwarded to a total stats object so totals
 * accumulate alongside; when none is given, the NULL instance is used.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;

public class ZipiStats {

	private static final PogoLogger log = PogoLogger.getLogger();
	public static final ZipiStats NULL = new NullZipiStats();

	private final ZipiStats totalStats;
	private final String serverName;
	private long collectionCount;
	private long startTime;
	private long elapsedTime;
	private int eventCount;

	public ZipiStats(String serverName) {
		this(serverName, NULL);
	}

	public ZipiStats(String serverName, ZipiStats totalStats) {
		this.serverName = serverName;
		this.totalStats = totalStats;
	}

	public void collectionStarted() {
		collectionCount++;
		startTime = System.currentTimeMillis();
		elapsedTime = 0;
		totalStats.collectionStarted();
	}

	public void collectionEnded() {
		// Measured from the most recent collectionStarted(), so ending without starting counts
		// from time zero.
		elapsedTime = System.currentTimeMillis() - startTime;
		totalStats.collectionEnded();
	}

	public void collectionEnded(int eventCount) {
		this.eventCount = eventCount;
		collectionEnded();
		// The total receives both the no-argument end, through collectionEnded(), and this
		// count-carrying end.
		totalStats.collectionEnded(eventCount);
	}

	public long getCollectionCount() {
		return collectionCount;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public int getEventCount() {
		return eventCount;
	}

	public void writeToLog() {
		if (log.isInfoEnabled()) {
			log.info(serverName, ": Collection #", collectionCount, " took ", elapsedTime, " ms", getEventCountLog());
		}
	}

	private String getEventCountLog() {
		// A count of 0 adds nothing and 42 adds " and recorded 42 event sets"; the count is not
		// reset at start, so a run ended without a count reuses the earlier one.
		return eventCount > 0 ? " and recorded " + eventCount + " event sets" : "";
	}

}
