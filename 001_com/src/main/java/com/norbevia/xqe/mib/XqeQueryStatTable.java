package com.norbevia.xqe.mib;

import com.norbevia.xqe.mib.agent.SnmpTable;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * SNMP table of per-report query statistics; rows are added only through addEntry.
 */
public final class XqeQueryStatTable {

	/** 
	 * This is the Snmp adapter for the TPC Management Agent, we have to overwrite 'CreateMBean' to 
	 *  create a new Entry. 
	 */
	public class TivoliAdapter extends SnmpTable 
	{
		public TivoliAdapter(MBeanServer server) { 
			super(server); 
		}
		
		@Override
		protected Object createMBean(Integer[] index, Integer rowstatus) 
		{
			// we only have one index here. 
			XqeQueryReportEntry entry = new XqeQueryReportEntry();
			// Only the first index component is used; the row status is ignored and no table is
			// bound to the entry.
			entry.xqeQueryReportEntryIndex = index[0];
			return entry;
		}
		
    	@Override
    	public int[] getIndex(Object mbean) throws SnmpException {
    		int[] index = new int[1];

    		index[0] = ((XqeQueryReportEntry)mbean).getXqeQueryReportEntryIndex();
    		return index;
    	}
    	
    	@Override
    	public String getObjectName(Object mbean) throws SnmpException {
    		return "com.norbevia.xqe:type=Management,group=Metrics,table=XqeQueryTable,name=XqeQueryReportEntry,XqeQueryReportEntryIndex="+
    		((XqeQueryReportEntry)mbean).getXqeQueryReportEntryIndex();
    	}
    	
    }
	
	private MBeanServer mbeanServer = null;
	protected TivoliAdapter adapter = null;
	
	/**
	 * Without a server, the adapter is built with a null MBeanServer.
	 */
	public XqeQueryStatTable()
	{
		init();
	}

	public XqeQueryStatTable(MBeanServer server) {
		mbeanServer = server;
		init();
	}
	
	/**
	 * initialize the main distribution table.
	 */
	private void init() {
		adapter = new TivoliAdapter(mbeanServer);
	}

	/**
	 * Add a table entry for XqeQueryStatTable
	 * @param entry the row to add
	 */
	public synchronized void addEntry(XqeQueryReportEntryMBean entry)
	{
		adapter.addEntry(entry);
	}
}
