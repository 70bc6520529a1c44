/*
 * Saves one collected event set per execute call. It first folds every event into a single user
 * identity and stores it, then drops non-summary events from summary sets, and then writes each
 * remaining event as a log record. Non-marker first-step events also get a record-details row.
 * Once interruptCollection sets the flag, the remaining events are diverted into a pending set,
 * which clearInterrupt hands to storage. prepareBatch sets up the user lookup and both writers,
 * and flushEvents writes pending users and flushes both writers.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log.Priority;

/**
 * Saves the raw records collected.
 */
public class RecordDetails
{
	private final static PogoLogger log = PogoLogger.getLogger();
	
	private final ZipiDatabase zipiDB;
	private final LogRecords logRecords;
	private final Users users;
	private final CachedRecordDetailsTable recordTable;
	/**
	 * Checked once per event, so an interrupt during a set diverts only the events not yet
	 * written.
	 */
	private boolean isInterrupted;
	private final Storage storage;
	/** Will contain events that need to be re-done in a future collection. */
	private ZipiMBeanEvents interruptedEvents;
	
	public RecordDetails(ZipiDatabase zipiDB, Activities activities)
	{
		this(zipiDB, new LogRecords(zipiDB, activities), ZipiFactory.getStorage());
	}
	
	public RecordDetails(ZipiDatabase zipiDB, LogRecords logRecords, Storage storage)
	{
		this.zipiDB = zipiDB;
		this.logRecords = logRecords;
		this.storage = storage;
		users = new Users(zipiDB);
		recordTable = new CachedRecordDetailsTable(zipiDB);
	}
	
	/**
	 * Saves the given set of events collected from the server.
	 */
	public void execute(ZipiMBeanEvents events, Server server)
		throws SQLException
	{
		try
		{
			// When the database is not connected, nothing is processed, but the finally block
			// still resets the interrupt flag.
			if (zipiDB.isConnectedToDb())
				processEvents(events, server);
		}
		finally
		{
			// Runs even when processing throws, so events diverted before a failure still reach
			// storage and the next call starts uninterrupted.
			clearInterrupt();
		}
	}

	private void processEvents(ZipiMBeanEvents events, Server server)
			throws SQLException
	{
		User user = new User();
		// The identity is built from all events before summary filtering, so events that are about
		// to be discarded still contribute to it.
		scanForUserInfo(user, events);
		
		filterSummaryEvents(events);
		
		processEvents(events, server, user);
	}

	protected void filterSummaryEvents(ZipiMBeanEvents events) 
	{
		if(events.isSummary())
		{
			events.discardNonSummaryEvents();
		}

	}

	private void scanForUserInfo(User user, ZipiMBeanEvents events)
			throws SQLException
	{
		for (Iterator<ZipiEvent> event = events.iterator(); event.hasNext(); )
		{
			user.updateIdentity(event.next());
		}

		saveUserInfo(user, events.getZipiID(), events.getThreshold());
	}

	private void saveUserInfo(User user, ZipiID zipiID, int threshold) throws SQLException
	{
		// A result of -1 skips the record row entirely; any other id is saved with the ZipiID and
		// threshold.
		long userId = users.lookupOrCreate(user);
		if (userId != -1)
			recordTable.save(zipiID.toString(), user, userId, threshold);
	}

	private void processEvents(ZipiMBeanEvents events, Server server, User user)
			throws SQLException
	{
		ZipiID zipiID = events.getZipiID();
		int threshold = events.getThreshold();
		for (Iterator<ZipiEvent> it = events.iterator(); it.hasNext(); )
			processEvent(it.next(), server, user, zipiID, threshold);
	}

	private void processEvent(ZipiEvent event, Server server, User user,
							  ZipiID zipiID, int threshold) throws SQLException
	{
		// After the flag is set, this event and every later event in the set skip the database.
		if (isInterrupted())
			storeInterruptedEvent(event, zipiID);
		else
			addEvent(event, server, zipiID, threshold);
	}

	private void storeInterruptedEvent(ZipiEvent event, ZipiID zipiID)
	{
		log.info("storeInterruptedEvent: ", event);
		// The pending set is created lazily with the first diverted event's ZipiID and keeps
		// collecting events until saveInterruptedEvents resets it.
		if (interruptedEvents == null)
			interruptedEvents = new ZipiMBeanEvents(zipiID);
		interruptedEvents.add(event);
	}

	protected void addEvent(ZipiEvent event, Server server, ZipiID zipiID, int threshold) throws SQLException
	{
		addLogRecord(event, server, zipiID);
		// Every event gets a log record, but only non-marker events whose step is "1" add a
		// record-details row.
		if (!event.isMarkerEvent() && hasFirstZipiStep(event))
			addRecordDetails(zipiID, event, threshold);
	}

	private void addLogRecord(ZipiEvent event, Server server, ZipiID zipiID) 
		throws SQLException
	{
		logRecords.execute(event, server, zipiID);
	}

	/**
	 * Returns whether the event belongs to the first step.
	 */
	private boolean hasFirstZipiStep(ZipiEvent event)
	{
		// A null step returns false here rather than throwing.
		return ("1".equals(event.getStep()));
	}

	private void addRecordDetails(ZipiID zipiID, ZipiEvent event, int threshold)
		throws SQLException
	{
		recordTable.writeRecordDetails(zipiID.toString(), event, threshold);
	}
	
	/**
	 * Writes pending users and flushes the log records and record details. 
	 */
	public void flushEvents() throws SQLException
	{
		// Unassigned records are written against the users before users is closed.
		recordTable.writeUnassigned(users);
		users.close();
		
		// The finally block makes record details flush even when flushing the log records throws.
		try
		{
			logRecords.flushEvents();
		}
		finally
		{
			recordTable.flushEvents();
		}
	}
	
	/**
	 * Sets the log priority (lowest level logging to output)
	 */
	public static void setLogPriority(Priority priority)
	{
		log.setPriority(priority);
	}

	public void prepareBatch(LookupBatchPreparedStatement serversBatchPreparedStatement) throws SQLException
	{
		// The user lookup builder must exist first because its lookup statement is passed to
		// recordTable.
		users.createLookupSQLBuilder();
		logRecords.prepareBatch(serversBatchPreparedStatement);
		recordTable.prepareBatch(users.getLookupBatchPreparedStatement());	
	}
	
	public void clearUsersCache()
	{
		users.clearCache();
	}
	
	public Long getCachedUserId(String userName)
	{
		return users.getCachedUserId(userName);
	}
	
	public Long getCachedPassportId(String passport)
	{
		return users.getCachedPassportId(passport);
	}
	
	public void interruptCollection()
	{
		log.info("interruptCollection");
		isInterrupted = true;
	}
	
	public boolean isInterrupted()
	{
		return isInterrupted;
	}
	
	public void clearInterrupt()
	{
		isInterrupted = false;
		
		//hands the interrupted events over to the storage so they can be saved.
		saveInterruptedEvents();
	}
	
	protected void saveInterruptedEvents()
	{
		// The field is reset whether or not it held events, so the same events are never handed
		// over twice.
		if (interruptedEvents != null)
			storage.updateEvents(toEventsCollection(interruptedEvents));
		interruptedEvents = null;
	}
	
	protected List<ZipiMBeanEvents> toEventsCollection(ZipiMBeanEvents eventSet)
	{
		// Wraps the single set in a one-element list, which is the shape updateEvents takes.
		List<ZipiMBeanEvents> eventsCollection = new ArrayList<ZipiMBeanEvents>();
		eventsCollection.add(eventSet);
		return eventsCollection;
	}
}
