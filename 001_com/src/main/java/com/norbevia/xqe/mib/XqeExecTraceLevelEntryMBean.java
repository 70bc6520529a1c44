/*
 * Declares the per-row operations of a trace-level entry: name and enabled live in the
 * configuration row at the entry's index, while index and row status are held on the entry.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

/**
 * <p>
 * Interface for MBean XqeExecTraceLevelEntry.
 * </p>
 *
 */
public  interface XqeExecTraceLevelEntryMBean {
    public  Integer getXqeExecTraceLevelRowStatus() throws SnmpException;
    /**
     * Also passes the status to the owning table's processRowStatus once a table is set.
     */
    public  void setXqeExecTraceLevelRowStatus (Integer x) throws SnmpException;
    public  Boolean getXqeExecTraceLevelEnabled() throws SnmpException;
    public  void setXqeExecTraceLevelEnabled (Boolean x) throws SnmpException;
    public  String getXqeExecTraceLevelName() throws SnmpException;
    public  void setXqeExecTraceLevelName (String x) throws SnmpException;
    public  Integer getXqeExecTraceLevelIndex() throws SnmpException;
}
