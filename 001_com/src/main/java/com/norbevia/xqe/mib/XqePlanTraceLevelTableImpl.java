package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ConfigSubtreeIndexer;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * Encapsulates the complete table used by XQE to store planning
 * trace level data for the planning subsystem.  
 *
 */
public class XqePlanTraceLevelTableImpl {
	protected TivoliAdapter adapter = null;
		
	/**
	 * Initializes an instance of the table
	 * @param server JMX server
	 */
	public XqePlanTraceLevelTableImpl(MBeanServer server) 
	{
		adapter = new TivoliAdapter(server);
		// The adapter must exist before init, because every entry added there is bound to it.
		init();
	}
	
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
		protected Object createMBean(Integer[] index, Integer rowstatus) {
			try {
				XqePlanTraceLevelEntry entry = new XqePlanTraceLevelEntry();
				// Only the first index component is used, since this table has a single index
				// column.
				entry.setXqePlanTraceLevelIndex(index[0]);
				entry.setXqePlanTraceLevelRowStatus(rowstatus);
				// Binding the table after the row status is set means this first status is not
				// passed to processRowStatus.
				entry.setTable(this);
				return entry;
			}
			catch (SnmpException e) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			}
		}
		
    	@Override
    	public int[] getIndex(Object mbean) 
		{
    		try {
    			int[] index = new int[1];
    			index[0] = ((XqePlanTraceLevelEntry)mbean).getXqePlanTraceLevelIndex();
    			return index;
    		}
    		catch (SnmpException e) {
    			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    		}
    	}
    	
    	@Override
    	public String getObjectName(Object mbean)
		{
    		try {
    			return "com.norbevia.xqe:type=Management,group=Configuration,table=XqePlanTraceLevelTable,name=XqePlanTraceLevelEntry,XqePlanTraceLevelIndex="+
    		    ((XqePlanTraceLevelEntry)mbean).getXqePlanTraceLevelIndex();
    		}
    		catch (SnmpException e) {
    			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    		}
    	}
    	
    	@Override
    	protected String getRowStatusObjectName() 
		{
    		return "xqePlanTraceLevelRowStatus";
    	}

    	@Override
    	public void removeEntry(Object entry)
    	{
       		super.removeEntry(entry);
    	}

    }

	// constants
	private static ConfigSubtreeIndexer indexer = null;
	private final static String TRACE_SUBTREE_KEY = "queryPlanning.traceLevels.level";
	private final static String TRACE_NAME_KEY    = "[@name]";
	protected final static String TRACE_NAME_NAME   = "name"; 
	private final static String TRACE_ENABLED_KEY = "[@enabled]";	
	protected final static String TRACE_ENABLED_NAME   = "enabled";
	
	protected static ConfigSubtreeIndexer getIndexer()
	{
		return indexer;
	}
	
	/**
	 * Initialize the table by creating enough MBeans to represent the number of
	 * plan trace level defined in the configuration file.  
	 */
	private void init() 
	{
		// Each configured trace level under this subtree becomes one row; the keys registered
		// below name the attributes read for each row.
		indexer = new ConfigSubtreeIndexer(TRACE_SUBTREE_KEY);
		
		//Register the properties that will be used to generate table rows.
		indexer.addKey(TRACE_NAME_NAME,TRACE_NAME_KEY);
		
		indexer.addKey(TRACE_ENABLED_NAME,TRACE_ENABLED_KEY);

		// add an active entry in the table for each of the trace levels in the 
		// configuration file.
		int i=0;
		try{
		for (; i < indexer.getSize(); i++)
		{
			XqePlanTraceLevelEntry entry = new XqePlanTraceLevelEntry();
			entry.setXqePlanTraceLevelIndex(XQEIntegerPool.getInteger(i));
			// Every row loaded from the configuration starts with row status 1.
			entry.setXqePlanTraceLevelRowStatus(XQEIntegerPool.getInteger(1));
			entry.setTable(adapter);
			addEntry(entry);
		}
		}catch(SnmpException e){
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}

	/**
	 * Adds a new row to the table.
	 * @param entry the row to add
	 */
	public synchronized void addEntry(XqePlanTraceLevelEntryMBean entry)
	{
		adapter.addEntry(entry);
	}
}
