/*
 * Attributes an SNMP or JMX agent sees on a plan trace level row: read-write row status, enabled
 * flag and name, plus a read-only index, with every accessor declaring SnmpException.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqePlanTraceLevelEntryMBean {

	//Rowstatus
	public Integer getXqePlanTraceLevelRowStatus() throws SnmpException;	
	public void setXqePlanTraceLevelRowStatus(Integer x) throws SnmpException;

	//Enabled
	public Boolean getXqePlanTraceLevelEnabled() throws SnmpException;
	public void setXqePlanTraceLevelEnabled(Boolean x) throws SnmpException;

	//Name
	public String getXqePlanTraceLevelName() throws SnmpException;
	public void setXqePlanTraceLevelName(String x) throws SnmpException;

    // index
	public Integer getXqePlanTraceLevelIndex() throws SnmpException;


}
