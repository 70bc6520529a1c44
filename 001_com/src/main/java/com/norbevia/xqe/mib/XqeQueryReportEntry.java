/*
 * Holds the counters for one query report row (failed, executed, not planned and planned),
 * together with a name and an integer index, and exposes them read-only through the MBean getters.
 * Counters start at 0 and are changed only by the increment methods; nothing in this class resets
 * them. The name defaults to "unknown" and the index to 0 until set.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public class XqeQueryReportEntry implements XqeQueryReportEntryMBean {

	public XqeQueryReportEntry() {
		init();
	}

	private void init() {	}
	
	protected Long xqeQueryReportEntryFailed = 0L;
	protected Long xqeQueryReportEntryExecuted = 0L;
	protected Long xqeQueryReportEntryNotPlanned = 0L;
	protected Long xqeQueryReportEntryPlanned = 0L;
	protected String xqeQueryReportEntryName = "unknown"; 
	// index
	protected Integer xqeQueryReportEntryIndex = 0;
	public void setIndex( int index ) { xqeQueryReportEntryIndex = index; }
	/**
	 * A null Integer throws NullPointerException on intValue.
	 */
	public void setIndex( Integer index ) { xqeQueryReportEntryIndex = index.intValue(); }
	/**
	 * Stores a copy of the string; a null name throws NullPointerException.
	 */
	public void setName( String name ) { xqeQueryReportEntryName = new String(name); }
	/**
	 * Unboxes, adds one and stores a new Long; like the other increments it is not synchronized.
	 */
	public void incrementXqeQueryReportEntryFailed() { xqeQueryReportEntryFailed++; }
	public void incrementXqeQueryReportEntryExecuted() { xqeQueryReportEntryExecuted++; }
	public void incrementXqeQueryReportEntryNotPlanned() { xqeQueryReportEntryNotPlanned++; }
	public void incrementXqeQueryReportEntryPlanned() { xqeQueryReportEntryPlanned++; }

	public int index() 
	{
		return xqeQueryReportEntryIndex;
	}

    // properties
	public Long getXqeQueryReportEntryFailed() throws SnmpException
	{
		return xqeQueryReportEntryFailed;
	}
	
   public Long getXqeQueryReportEntryExecuted() throws SnmpException
	{
		return xqeQueryReportEntryExecuted;
	}
   
   public Long getXqeQueryReportEntryNotPlanned() throws SnmpException
	{
		return xqeQueryReportEntryNotPlanned;
	}
   
   public Long getXqeQueryReportEntryPlanned() throws SnmpException
	{
		return xqeQueryReportEntryPlanned;
	}
   public String getXqeQueryReportEntryName() throws SnmpException
	{
		return xqeQueryReportEntryName;
	}
   // index
   public Integer getXqeQueryReportEntryIndex() throws SnmpException
	{
		return xqeQueryReportEntryIndex;
	}
}
