package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

import java.util.Date;

/** 
 * This interface is used to define the MBean for the MIB group : XqeObjects.
 * The interface is used by the classes inside this agent to talk to the
 * class implementations of the attributes and methods.
 */
public interface XqeObjectsMBean
{
	/**
	 * How many failed XQE queries.
	 * 
	 * @return counter64
	 */
	public long getXqeQueriesFailed() throws SnmpException;

	/**
	 * When was the last update to XQE failed queries count.
	 * 
	 * @return date
	 */
	public Date getXqeQueriesFailedLastUpdateTime() throws SnmpException;

	/**
	 * How many XQE query plans executed.
	 * 
	 * @return counter64
	 */
	public long getXqeQueriesExecuted() throws SnmpException;

	/**
	 * When was the last update to XQE executed queries count.
	 * 
	 * @return date
	 */
	public Date getXqeQueriesExecutedLastUpdateTime() throws SnmpException;

	/**
	 * How many XQE queries can be planned.
	 * 
	 * @return counter64
	 */
	public long getXqeQueriesPlanned() throws SnmpException;

	/**
	 * When was the last update to XQE query planned count.
	 * 
	 * @return date
	 */
	public Date getXqeQueriesPlannedLastUpdateTime() throws SnmpException;

	/**
	 * How many XQE queries can not be planned.
	 * 
	 * @return counter64
	 */
	public long getXqeQueriesNotPlanned() throws SnmpException;

	/**
	 * When was the last update to XQE query not planned count.
	 * 
	 * @return date
	 */
	public Date getXqeQueriesNotPlannedLastUpdateTime() throws SnmpException;

	/**
	 * How many XQE query requests.
	 * 
	 * @return counter64
	 */
	public long getXqeRequests() throws SnmpException;

	/**
	 * When was the last update to XQE request count.
	 * 
	 * @return date
	 */
	public Date getXqeRequestsLastUpdateTime() throws SnmpException;

	/**
	 * Time of the last reset of the counters, set when the group is created and on each reset().
	 */
	public Date getLastXqeQueriesResetTime() throws SnmpException;

	/**
	 * Zeroes all counters, update times and per-report entries.
	 */
	public void reset() throws SnmpException;

}
