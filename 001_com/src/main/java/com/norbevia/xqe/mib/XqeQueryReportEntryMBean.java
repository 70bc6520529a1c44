/*
 * Read-only view of one query report row: four Long counters, a name and an Integer index, each
 * getter declaring SnmpException.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqeQueryReportEntryMBean {
	
	public Long getXqeQueryReportEntryFailed()	throws SnmpException;	
	public Long getXqeQueryReportEntryExecuted() throws SnmpException;
	public Long getXqeQueryReportEntryNotPlanned() throws SnmpException;
	public Long getXqeQueryReportEntryPlanned() throws SnmpException;
	public String getXqeQueryReportEntryName() throws SnmpException;
	public Integer getXqeQueryReportEntryIndex() throws SnmpException;

}
