package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.syrerio.virtagent.SnmpException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * <p>
 * Implementation of the MBean XqeExecTraceLevelEntry.
 * </p>
 *
 */
public class XqeExecTraceLevelEntry implements XqeExecTraceLevelEntryMBean
{

    private SnmpTable mTable = null;
    public void setTable(SnmpTable table)
    {
        mTable = table;
    }

    /**
     * Position of this row in the shared trace-level indexer; it stays null until
     * setXqeExecTracLeveleIndex accepts a value.
     */
    protected Integer entryIndex = null;
    protected Integer entryRowStatus = null;

    private static final String OBJ_BASE_NAME = "XqeExecTraceLevelTable:name=com.norbevia.xqe.mib.XqeExecTraceLevelEntry";

    /** Gets the variable */
    public Boolean getXqeExecTraceLevelEnabled() throws SnmpException
    {
        try
        {
            // Any failure, including a null index, becomes SnmpException code 13 on reads.
            String value = XqeExecTraceLevelTableImpl.getIndexer().getProperty(entryIndex, XqeExecTraceLevelTableImpl.TRACE_ENABLED_NAME);
            return new Boolean(value);
        }
        catch (Exception e)
        {
            throw new SnmpException(13, e);
        }
    }

    /** Setr the variable */
    public void setXqeExecTraceLevelEnabled(Boolean x) throws SnmpException
    {
        try {
            XqeExecTraceLevelTableImpl.getIndexer().setProperty(entryIndex, XqeExecTraceLevelTableImpl.TRACE_ENABLED_NAME, x.toString());
        } catch (Exception e) {
            // Write failures are reported as SnmpException code 10, which differs from the read
            // code.
            throw new SnmpException(10, e);
        }
    }
    /** Gets the variable */
    public String getXqeExecTraceLevelName() throws SnmpException
    {
        try
        {
            return XqeExecTraceLevelTableImpl.getIndexer().getProperty(entryIndex, XqeExecTraceLevelTableImpl.TRACE_NAME_NAME);
        }
        catch (Exception e)
        {
            throw new SnmpException(13, e);
        }
    }

    /** Sets the variable */
    public void setXqeExecTraceLevelName(String x) throws SnmpException
    {
        try {
            XqeExecTraceLevelTableImpl.getIndexer().setProperty(entryIndex, XqeExecTraceLevelTableImpl.TRACE_NAME_NAME, x);
        } catch (Exception e) {
            throw new SnmpException(10, e);
        }
    }

    /** Gets the index MIB key elements */
    public int index() {
        // Throws NullPointerException if no index has been set.
        return entryIndex.intValue();
    }
    /**
     * Sets the index for the MIB key. An index one past the end adds an empty row to the indexer.
     * @param x index
     * @return <code>true</code> if the index is legal
     */
    public boolean setXqeExecTracLeveleIndex(Integer x) {
        int index = x.intValue();
        int size = XqeExecTraceLevelTableImpl.getIndexer().getSize();
        // Value below the minimum index
        if ( index < 0 )
            return false;

        // Value is within the acceptable range, this can be a replace
        if ( index < size )
        {
            entryIndex = x;
            return true;
        }
        // Not an accepted value can be one off the end and cause an add
        entryIndex = x;
        // Return true if this is an acceptable new index otherwise something was wrong
        return ( index == XqeExecTraceLevelTableImpl.getIndexer().addEmptyRow());
    }

    /// Generate the object name based on the index
    public ObjectName generateName()
    {
        String name = new String(OBJ_BASE_NAME) + ",XqeExecTraceLevelIndex=" + entryIndex;
        try
        {
            return new ObjectName(name);
        }
        catch (MalformedObjectNameException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    public void setXqeExecTraceLevelRowStatus(Integer x) throws SnmpException
    {
        entryRowStatus = x;
        // Entries built before setTable is called, as in createMBean, only record the status and
        // do not notify the table.
        if (mTable != null)
            mTable.processRowStatus(x.intValue(), this);
    }

    public Integer getXqeExecTraceLevelIndex() throws SnmpException { return entryIndex; }
    public Integer getXqeExecTraceLevelRowStatus() throws SnmpException { return entryRowStatus; }

}
