/*
 * Counts service-wide query events (requests, planned, not planned, executed and failed), records
 * a last-update time for each, and sends a JMX attribute-change notification on every change.
 * Per-report entries are kept in a map keyed by report name and are also added to a query stat
 * table. All mutation runs under the write half of a fair reentrant lock; the getters read without
 * any lock. Construction builds the table, the name pattern and the map, then calls reset, which
 * notifies each counter's drop to zero, zeroes the counters, unregisters matching report-entry
 * MBeans and clears the map. The increment methods bump the global counter first and, for a
 * non-null report name, then update that report's entry through findEntry.
 */
package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.syrerio.virtagent.SnmpException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * This class is the implementation of the XqeObjects group of attributes and
 * methods. The class implements the methods that are defined in the XqeObjectsMBean
 * interface. The interface is used by the classes inside this agent to talk to the
 * class implementations of the attributes and methods.
 * 
 * Counter updates are guarded by a fair read/write lock.
 */
public final class XqeObjects extends MetricNotificationSupport implements XqeObjectsMBean{

	// attribute names used in change notifications
    private static final String XQE_QUERIES_FAILED= "xqeQueriesFailed";

    private static final String XQE_QUERIES_EXECUTED = "xqeQueriesExecuted";

    private static final String XQE_QUERIES_PLANNED = "xqeQueriesPlanned";

    private static final String XQE_QUERIES_NOT_PLANNED = "xqeQueriesNotPlanned";

    private static final String XQE_REQUESTS = "xqeRequests";
	
    
	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	// The scalar objects to track and be reported by this class.
	protected long xqeQueriesFailed = 0;
	/**
	 * Each timestamp Date is updated in place with setTime, so a Date returned by a getter keeps
	 * changing with later updates.
	 */
	protected Date xqeQueriesFailedLastUpdate = new Date();
	protected long xqeQueriesExecuted;
	protected Date xqeQueriesExecutedLastUpdate = new Date();
	protected long xqeQueriesPlanned;
	protected Date xqeQueriesPlannedLastUpdate = new Date();
	protected long xqeQueriesNotPlanned;
	protected Date xqeQueriesNotPlannedLastUpdate = new Date();
	protected long xqeRequests;
	protected Date xqeRequestsLastUpdate = new Date();
	/**
	 * Only reset changes this value.
	 */
	protected Date lastReset = new Date();
	
	//Only table in this mib
	protected XqeQueryStatTable xqeQueryTable;
	
	private MBeanServer mbeanServer = null;
	/**
	 * Only the write lock is used, so it acts as a mutual-exclusion lock. Reentrancy lets
	 * findEntry lock again while an increment method already holds it.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	private ObjectName allEntries = null;
	/**
	 * Maps each report name to its entry. An entry's index is the map size when it was inserted,
	 * so indices run 0, 1, 2 and so on until reset.
	 */
	private Map<String, XqeQueryReportEntry> entries = null;
	
	public XqeObjects(MBeanServer server) {
		// Must be set before init, because reset queries this server.
		mbeanServer = server;
		xqeQueryTable = new XqeQueryStatTable(server);

		init();
	}
	
	private void init() {
		try {
			// pattern matching all report entries registered for the query table
		    allEntries = new ObjectName("com.norbevia.xqe" +  ":"
				    +"type=Management" + "," 
				    +"group=Metrics" + ","
				    +"table=XqeQueryTable" + ","
				    +"name=XqeQueryReportEntry" + ",*");
		    
		    // Must exist before reset runs, because reset calls entries.clear().
		    entries = new HashMap<String, XqeQueryReportEntry>();
		    
		    // The first reset sends notifications going from the default 0 to 0. It also
		    // unregisters any matching entries already on the server.
		    reset();
		} catch (Exception e) {
		    throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);   
	    }

	}

	public void reset() throws SnmpException {
		try {
			// An interrupt while waiting throws InterruptedException, which the outer catch turns
			// into SnmpException code 13.
			rwLock.writeLock().lockInterruptibly();
			try {
				// Notifications go out before zeroing so that each carries the current count as
				// its old value; for example, with xqeRequests at 42 the notification is 42 to 0.
				sendAttributeChangedNotification(XQE_REQUESTS, xqeRequests, 0L);
				sendAttributeChangedNotification(XQE_QUERIES_NOT_PLANNED, xqeQueriesNotPlanned, 0L);
				sendAttributeChangedNotification(XQE_QUERIES_PLANNED, xqeQueriesPlanned, 0L);
				sendAttributeChangedNotification(XQE_QUERIES_EXECUTED, xqeQueriesExecuted, 0L);
				sendAttributeChangedNotification(XQE_QUERIES_FAILED, xqeQueriesFailed, 0L);
				
				// Each timestamp reads the clock separately, so the values can differ by a few
				// milliseconds.
				lastReset.setTime(System.currentTimeMillis());
				xqeRequests = 0;
				xqeRequestsLastUpdate.setTime(System.currentTimeMillis());
				xqeQueriesNotPlanned = 0;
				xqeQueriesNotPlannedLastUpdate.setTime(System.currentTimeMillis());
				xqeQueriesPlanned = 0;
				xqeQueriesPlannedLastUpdate.setTime(System.currentTimeMillis());
				xqeQueriesExecuted = 0;
				xqeQueriesExecutedLastUpdate.setTime(System.currentTimeMillis());
				xqeQueriesFailed = 0;
				xqeQueriesFailedLastUpdate.setTime(System.currentTimeMillis());
			    // The trailing ",*" in the pattern also matches names that carry extra keys, such
			    // as an index key.
			    Set<ObjectName> mbeans = mbeanServer.queryNames(allEntries, null);
			    Iterator<ObjectName> i = mbeans.iterator();
			    while (i.hasNext()) {
				// If an unregister fails, the loop stops and the map is not cleared, although the
				// counters are already zero.
				mbeanServer.unregisterMBean(i.next());
			    }
			    // Cleared after unregistering so that the next new report entry gets index 0
			    // again.
			    entries.clear();
			}
			finally {
				rwLock.writeLock().unlock();
			}
		} 
		catch (Exception e) {
			// Every failure, including an interrupt, is reported as SnmpException with code 13.
			throw new SnmpException(13, e);
		}
	}

	/**
	 * Returns the existing entry for reportName, or creates and registers one on first use. It
	 * takes the write lock even for a lookup because it may insert.
	 */
	public XqeQueryReportEntry findEntry(String reportName)
			throws SnmpException {
		
		try {
			// When this is called from an increment method, the thread already holds the lock; the
			// hold count goes up, and the unlock below releases one level.
			rwLock.writeLock().lockInterruptibly();
			try {
				if (entries.containsKey(reportName)) {
				    return entries.get(reportName);
				}
				else {
				    XqeQueryReportEntry entry = new XqeQueryReportEntry();
				    // Example: the first distinct report gets index 0, and the third gets index 2.
				    entry.setIndex(entries.size());
				    entry.xqeQueryReportEntryName = reportName;
				    entries.put(reportName, entry);
				    xqeQueryTable.addEntry(entry);
				    return entry;
				}
				
			}
			finally {
				rwLock.writeLock().unlock();
			}	
		}
		catch (InterruptedException ie)
		{
			throw new SnmpException(13, ie);
		}
		
	}

	/**
	 * reportName is ignored here; only the global request counter changes.
	 */
	public void incrementXqeRequests(String reportName)
	{	
 		try {
			rwLock.writeLock().lockInterruptibly();
			try {
				xqeRequests = xqeRequests + 1;
				xqeRequestsLastUpdate.setTime(System.currentTimeMillis());
				// The old value is derived as the new value minus one; for example, going from 6
				// to 7 sends old 6 and new 7.
				sendAttributeChangedNotification(XQE_REQUESTS, xqeRequests - 1, xqeRequests);
			} 
			finally {
				rwLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			// An interrupt before the lock is taken maps to GEN_RequestCancelled; any other
			// failure maps to GEN_UnexpectedException.
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestCancelled, ie);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}
	
	public void incrementXqeQueriesPlanned(String reportName)
	{
 		try {
			rwLock.writeLock().lockInterruptibly();
			try {
				xqeQueriesPlanned = xqeQueriesPlanned + 1;
				xqeQueriesPlannedLastUpdate.setTime(System.currentTimeMillis());
				sendAttributeChangedNotification(XQE_QUERIES_PLANNED, xqeQueriesPlanned - 1, xqeQueriesPlanned);
			    // With a null reportName, only the global counter changes.
			    if (reportName != null) {
				// A findEntry failure, including its own interrupt reported as SnmpException,
				// reaches the generic catch after the global counter has already been incremented
				// and notified.
				XqeQueryReportEntry entry = findEntry(reportName);
				entry.incrementXqeQueryReportEntryPlanned();
			    }
			} 
			finally {
				rwLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestCancelled, ie);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}

	/**
	 * Same steps as incrementXqeQueriesPlanned, applied to the not-planned counter and entry.
	 */
	public void incrementXqeQueriesNotPlanned(String reportName)
	{
 		try {
			rwLock.writeLock().lockInterruptibly();
			try {
				xqeQueriesNotPlanned = xqeQueriesNotPlanned + 1;
				xqeQueriesNotPlannedLastUpdate.setTime(System.currentTimeMillis());
				sendAttributeChangedNotification(XQE_QUERIES_NOT_PLANNED, xqeQueriesNotPlanned - 1, xqeQueriesNotPlanned);
			    if (reportName != null) {
				XqeQueryReportEntry entry = findEntry(reportName);
				entry.incrementXqeQueryReportEntryNotPlanned();
			    }
			} 
			finally {
				rwLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestCancelled, ie);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}
	
	/**
	 * Same steps as incrementXqeQueriesPlanned, applied to the executed counter and entry.
	 */
	public void incrementXqeQueriesExecuted(String reportName) throws XQERuntimeException
	{
 		try {
			rwLock.writeLock().lockInterruptibly();
			try {
				xqeQueriesExecuted = xqeQueriesExecuted + 1;
				xqeQueriesExecutedLastUpdate.setTime(System.currentTimeMillis());
				sendAttributeChangedNotification(XQE_QUERIES_EXECUTED, xqeQueriesExecuted - 1, xqeQueriesExecuted);
			    if (reportName != null) {
				XqeQueryReportEntry entry = findEntry(reportName);
				entry.incrementXqeQueryReportEntryExecuted();
			    }
			} 
			finally {
				rwLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestCancelled, ie);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}

	/**
	 * Same steps as incrementXqeQueriesPlanned, applied to the failed counter and entry.
	 */
	public void incrementXqeQueriesFailed(String reportName) throws XQERuntimeException
	{
 		try {
			rwLock.writeLock().lockInterruptibly();
			try {
				xqeQueriesFailed = xqeQueriesFailed + 1;
				xqeQueriesFailedLastUpdate.setTime(System.currentTimeMillis());
				sendAttributeChangedNotification(XQE_QUERIES_FAILED, xqeQueriesFailed - 1, xqeQueriesFailed);
			    if (reportName != null) {
				XqeQueryReportEntry entry = findEntry(reportName);
				entry.incrementXqeQueryReportEntryFailed();
			    }
			} 
			finally {
				rwLock.writeLock().unlock();
			}
		} catch (InterruptedException ie) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestCancelled, ie);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}
	/**
	 * The getters take no lock, so a read that overlaps a reset or an increment may return either
	 * the old or the new value.
	 */
	public long getXqeQueriesExecuted() throws SnmpException
	{	
		return xqeQueriesExecuted;
	}

	public long getXqeQueriesFailed() throws SnmpException
	{
		return xqeQueriesFailed;
	}

	public long getXqeQueriesPlanned() throws SnmpException
	{
		return xqeQueriesPlanned;
	}

	public long getXqeQueriesNotPlanned() throws SnmpException
	{
		return xqeQueriesNotPlanned;
	}

	public long getXqeRequests() throws SnmpException
	{
		return xqeRequests;
	}

	/**
	 * Returns the field's own Date object, not a snapshot of it.
	 */
	public Date getXqeQueriesExecutedLastUpdateTime() throws SnmpException
	{
		return xqeQueriesExecutedLastUpdate;
	}

	public Date getXqeQueriesFailedLastUpdateTime() throws SnmpException
	{
		return xqeQueriesFailedLastUpdate;
	}

	public Date getXqeQueriesNotPlannedLastUpdateTime() throws SnmpException
	{
		return xqeQueriesNotPlannedLastUpdate;
	}

	public Date getXqeQueriesPlannedLastUpdateTime() throws SnmpException
	{
		return xqeQueriesPlannedLastUpdate;
	}

	public Date getXqeRequestsLastUpdateTime() throws SnmpException
	{
		return xqeRequestsLastUpdate;
	}

	/**
	 * Holds the time of the most recent reset, including the one run during construction.
	 */
	public Date getLastXqeQueriesResetTime() throws SnmpException
	{
		return lastReset;
	}

}
