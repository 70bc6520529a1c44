/*
 * One row of the plan trace level table, exposed as an MBean. It keeps no attribute values itself:
 * name and enabled are read and written through the shared static indexer of
 * XqePlanTraceLevelTableImpl, keyed by this row's index. The index must therefore be set before
 * any attribute is touched. Setting the row status also forwards it to the owning SnmpTable, when
 * one was attached with setTable. Indexer failures surface as SnmpException code 13 on reads and
 * 10 on writes.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.syrerio.virtagent.SnmpException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class XqePlanTraceLevelEntry implements XqePlanTraceLevelEntryMBean {

	/**
	 * Null until setTable is called; while null, row status changes are only stored on the entry.
	 */
	private SnmpTable mTable = null;
	
	public void setTable(SnmpTable adapter)
	{
		mTable = adapter;
	}
	
	// index
	protected Integer entryIndex = null;
	/**
	 * Kept as given, with no range check here; its meaning is left to the table's
	 * processRowStatus.
	 */
	protected Integer entryRowStatus = null;
	private final static String OBJ_BASE_NAME = "XqePlanTraceLevelTable:name=com.norbevia.xqe.mib.XqePlanTraceLevelEntry";

	public Boolean getXqePlanTraceLevelEnabled() throws SnmpException
	{
		try {
			String value = 
				XqePlanTraceLevelTableImpl.getIndexer().getProperty(entryIndex, XqePlanTraceLevelTableImpl.TRACE_ENABLED_NAME);
			// Boolean(String) is true only for "true" in any case, so a missing or other stored
			// value reads as false rather than failing.
			return new Boolean(value);
		}
		catch (Exception e) {
			throw new SnmpException(13);
		}
	}
	public void setXqePlanTraceLevelEnabled(Boolean x) throws SnmpException
	{
		try {
			// A null argument makes toString throw, which the catch reports as SnmpException 10.
			XqePlanTraceLevelTableImpl.getIndexer().setProperty(entryIndex, XqePlanTraceLevelTableImpl.TRACE_ENABLED_NAME,
					           x.toString());
		}
		catch (Exception e) {
			throw new SnmpException(10);
		}
	}

	public String getXqePlanTraceLevelName() throws SnmpException
	{
		String value = null;
		try {
			value = XqePlanTraceLevelTableImpl.getIndexer().getProperty(entryIndex, XqePlanTraceLevelTableImpl.TRACE_NAME_NAME);
		}
		catch (Exception e) {
			throw new SnmpException(13);
		}
		return value;
	}
	public void setXqePlanTraceLevelName(String x) throws SnmpException
	{
		try {
			XqePlanTraceLevelTableImpl.getIndexer().setProperty(
					entryIndex, XqePlanTraceLevelTableImpl.TRACE_NAME_NAME, x);
		}
		catch (Exception e) {
			throw new SnmpException(10);
		}
	}
    
    /**
	   * This method sets the index. An index can only be set if the selected index either resides
	   * in the range 0..size or can be added using the addEmptyRow()-function of the indexer class. 
	   */
	    public boolean setXqePlanTraceLevelIndex(Integer x)
	    {
	    	// Unboxing a null argument throws NullPointerException, which this method does not
	    	// catch.
	    	int index = (int)x, size;
	    	
			size = XqePlanTraceLevelTableImpl.getIndexer().getSize();
			
			if (index < 0)
				return false;
			if (index < size) {
				entryIndex = x;
				return true;
			}
			else {
				// For an index at or past the size, a row is appended, and success means the
				// appended row number equals the request. For example, size 3 and request 3
				// returns true, while request 5 gets row 3 and returns false, yet entryIndex is
				// still 5.
				entryIndex = x;
				int returned = XqePlanTraceLevelTableImpl.getIndexer().addEmptyRow();
				return (index == returned) ? true: false;
			}
	    }
	    
	    /**
	     * Builds the JMX object name of this entry from its index.
	     */
	    public ObjectName generateName() {
	    	String name;
	    	ObjectName oname;
            
            name = new String(OBJ_BASE_NAME);
	    	// A null index yields the text "null" in the key; a malformed name is rethrown
	    	// unchecked as XQERuntimeException.
	    	name += ",XqePlanTraceLevelIndex=" + entryIndex;
	    	
	    	try {
	    		oname = new ObjectName(name);
	    	} catch (MalformedObjectNameException e) {
	    		throw new XQERuntimeException(e);
	    	}
	    	return oname;        	
	    }

	//Rowstatus
		public void setXqePlanTraceLevelRowStatus(Integer x) throws SnmpException {
		// The status is stored before the table is called, so the entry handed to processRowStatus
		// already carries the new value.
		entryRowStatus = x;
		if (mTable != null)
		{
			mTable.processRowStatus(x,this);
		}
	}


    // index
	public Integer getXqePlanTraceLevelIndex() throws SnmpException
	{
		return entryIndex;
	}
    public Integer getXqePlanTraceLevelRowStatus() throws SnmpException
	{
		return entryRowStatus;
	}
	
	/**
	 * Unboxes entryIndex, so it throws NullPointerException if no index has been set.
	 */
	public int index() 
	{
		return entryIndex;
	}

}
