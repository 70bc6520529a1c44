/*
 * Builds the SNMP table of execution trace levels: init creates one shared ConfigSubtreeIndexer
 * over the trace-level subtree, then registers one XqeExecTraceLevelEntry per existing
 * configuration row with the inner TivoliAdapter. Entries read and write their name and enabled
 * attributes through that static indexer, so constructing a second instance replaces it for every
 * entry. The adapter also builds entries for rows created through the table and maps each entry to
 * its index and JMX object name.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ConfigSubtreeIndexer;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * <p>
 * XqeExecTraceLevelTableImpl holds the XqeExecTraceLevelTable entries through
 * its TivoliAdapter table.
 * </p>
 *
 */
public class XqeExecTraceLevelTableImpl
{
    public class TivoliAdapter extends SnmpTable {

        public TivoliAdapter(MBeanServer server) {
            super(server);
        }

        @Override
        protected Object createMBean(Integer[] index, Integer rowstatus) {
            try {
                XqeExecTraceLevelEntry entry = new XqeExecTraceLevelEntry();
                entry.setXqeExecTracLeveleIndex(index[0]);
                entry.setXqeExecTraceLevelRowStatus(rowstatus);
                entry.setTable(this);
                return entry;
            }
            catch (SnmpException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            }
        }

        @Override
        public int[] getIndex(Object mbean) {
            try
            {
                int[] index = new int[1];
                XqeExecTraceLevelEntry xqe = (XqeExecTraceLevelEntry)mbean;
                // Unboxing throws NullPointerException if the entry's index was never set, as
                // happens when a negative index was rejected.
                index[0] = xqe.getXqeExecTraceLevelIndex();
                return index;
            }
            catch (SnmpException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            }
        }

        @Override
        public String getObjectName(Object mbean)
        {
            try
            {
                XqeExecTraceLevelEntry xqe = (XqeExecTraceLevelEntry)mbean;
                // The row index ends the name, so the entry at index 2 ends with
                // ",XqeExecTraceLevelIndex=2".
                return "com.norbevia.xqe:type=Management,group=Configuration,table=XqeExecTraceLevelTable,name=XqeExecTraceLevelEntry" + ",XqeExecTraceLevelIndex=" + xqe.getXqeExecTraceLevelIndex();
            }
            catch (SnmpException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
            }
        }
        @Override
        protected String getRowStatusObjectName()
        {
            return "xqeExecTraceLevelRowStatus";
        }

        @Override
        public void removeEntry(Object entry)
        {
            super.removeEntry(entry);
        }

    }

    protected TivoliAdapter adapter = null;

    public XqeExecTraceLevelTableImpl(MBeanServer server) {
        // The adapter must exist before init runs, because init hands it to each entry and
        // registers the entries with it.
        adapter = new TivoliAdapter(server);
        init();
    }


    /**
     * Static and shared by all entries; it stays null until the first instance runs init.
     */
    private static ConfigSubtreeIndexer indexer = null;
    private static final String TRACE_SUBTREE_KEY = "queryExecution.traceLevels.level";
    /**
     * Attribute suffixes appended to the subtree key; the matching _NAME constants are the names
     * entries pass to the indexer.
     */
    private static final String TRACE_NAME_KEY = "[@name]";
    protected static final String TRACE_NAME_NAME = "name";
    private static final String TRACE_ENABLED_KEY = "[@enabled]";
    protected static final String TRACE_ENABLED_NAME = "enabled";

    /**
     * @return the indexer
     */
    protected static ConfigSubtreeIndexer getIndexer() {
        return indexer;
    }
    private void init() {
        indexer = new ConfigSubtreeIndexer(TRACE_SUBTREE_KEY);
        indexer.addKey(TRACE_NAME_NAME, TRACE_NAME_KEY);
        indexer.addKey(TRACE_ENABLED_NAME, TRACE_ENABLED_KEY);
        // A subtree holding three level elements yields entries 0, 1 and 2, each with row status
        // 1.
        int i = 0;
        try
        {
            while (i < indexer.getSize())
            {
                XqeExecTraceLevelEntry entry = new XqeExecTraceLevelEntry();
                entry.setXqeExecTracLeveleIndex(XQEIntegerPool.getInteger(i));
                // Status is set before setTable, so processRowStatus is not called for these
                // preloaded rows.
                entry.setXqeExecTraceLevelRowStatus(XQEIntegerPool.getInteger(1));
                entry.setTable(adapter);
                addEntry(entry);
                i++;
            }
        }
        catch (SnmpException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /**
     * Synchronized on this instance only; it does not guard the static indexer.
     */
    public synchronized void addEntry(XqeExecTraceLevelEntryMBean entry)
    {
        adapter.addEntry(entry);
    }
}
