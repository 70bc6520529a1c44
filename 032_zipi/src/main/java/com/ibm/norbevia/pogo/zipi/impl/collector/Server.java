package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStats;
import com.ibm.norbevia.pogo.zipi.impl.ZipiWallTime;

import java.sql.SQLException;
import java.util.Collection;

/**
 * This class collects data from one Norbevia8 Server.
 */
public class Server
{
	/**
	 * Server names longer than 100 characters are cut to 100.
	 */
	public static final int MAX_LENGTH = 100;
	
	/**
	 * This field is static and shared by all servers. Replacing it for tests affects every
	 * instance.
	 */
	private static ZipiWallTime wallTime = new ZipiWallTime();
	private final ZipiStats stats;
	private final long index;
	private final RecordDetails recordDetails;
	private long currentMBeanServerTime;
	private long currentCollectionServerTime;
	private final String serverName;
	private boolean isInterrupted;
	
	/**
	 * Sets the wall time for testing.
	 * @param newWallTime The new wall time.
	 * @return The previous wall time.
	 */
	public static ZipiWallTime setWallTimeForTesting(ZipiWallTime newWallTime)
	{
		ZipiWallTime originalWallTime = wallTime;
		wallTime = newWallTime;
		return originalWallTime;
	}

	/**
	 * Creates a new server for testing.
	 */
	public Server(long index)
	{
		// The test constructor has no RecordDetails, so execute and interruptCollection would
		// throw a NullPointerException.
		this(index, null, null, ZipiStats.NULL);
	}
	
	/**
	 * Creates a new server to collect data from a Norbevia 8 server.
	 */
	public Server(long index, RecordDetails recordDetails, String serverName, ZipiStats totalStats)
	{
		this.index = index;
		this.recordDetails = recordDetails;
		this.serverName = shortenIfNeeded(serverName);
		// Stats use the unshortened name.
		stats = new ZipiStats(serverName, totalStats);
	}

	private String shortenIfNeeded(String serverName)
	{
		return isTooLong(serverName) ? shorten(serverName) : serverName;
	}

	private boolean isTooLong(String serverName)
	{
		return serverName != null && serverName.length() > MAX_LENGTH;
	}

	private String shorten(String serverName)
	{
		return serverName.substring(0, MAX_LENGTH);
	}

	/**
	 * Returns the index for this server.
	 */
	public long getIndex()
	{
		return index;
	}
	
	/**
	 * Converts a start time from the MBean's clock to the collection server's
	 * clock, using the offset saved by {@link #saveTimeOffset}.
	 */
	public long getCalculatedStartTime(long originalStartTime)
	{
		// Shifts the MBean time by the saved offset. With mbeanNow = 500, start = 200 and
		// collectorNow = 10000, the result is 9700. Both clocks must use the same unit, and
		// saveTimeOffset must have run first.
		return currentCollectionServerTime - (currentMBeanServerTime - originalStartTime);
	}

	/**
	 * Saves the offset between the zipiMBean's time and the current server time.
	 */
	public void saveTimeOffset(ZipiMBean zipiMBean)
	{
		currentMBeanServerTime = zipiMBean.getCurrentTime();
		currentCollectionServerTime = getCurrentCollectionServerTime();
	}

	/**
	 * @return The server time in nanoseconds.
	 */
	private long getCurrentCollectionServerTime()
	{
		return wallTime.getCurrentTimeInNanos();
	}
	
	/**
	 * Saves events on the NorbeviaMBean to storage.
	 */
	public void execute(CollectedMBean mbean)
		throws SQLException
	{
		stats.collectionStarted();
		int eventCount = recordAllEvents(mbean);
		stats.collectionEnded(eventCount);
	}

	private int recordAllEvents(CollectedMBean mbean) throws SQLException
	{
		Collection<ZipiMBeanEvents> allEvents = mbean.getAllEvents();
		saveToDatabase(allEvents);
		return allEvents.size();
	}

	private void saveToDatabase(Collection<ZipiMBeanEvents> allEvents)
			throws SQLException
	{
		try
		{
			for(ZipiMBeanEvents events : allEvents)
			{
				// Event sets whose id says not to log are skipped. After an interrupt, the
				// remaining sets are skipped entirely.
				if (events.getZipiID().shouldLog() && !isInterrupted())
				{
					recordDetails.execute(events, this);
				}
			}
		}
		finally
		{
			// The interrupt flag is always reset after a collection, even on failure, so the next
			// collection starts clean.
			clearInterrupt();
		}
	}
	
	public void logStats()
	{
		stats.writeToLog();
	}

	public String getName()
	{
		return serverName;
	}
	
	boolean isInterrupted()
	{
		return isInterrupted;
	}
	
	public void interruptCollection()
	{
		// RecordDetails is also flagged so that a set already in progress saves its remaining
		// events.
		isInterrupted = true;
		recordDetails.interruptCollection();
	}
	
	protected void clearInterrupt()
	{
		isInterrupted = false;
		recordDetails.clearInterrupt();
	}
}
