package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.agent.SnmpTable;
import com.syrerio.virtagent.SnmpException;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * This class is the implementation for a table of the XqeMetricsReportEntry
 * objects used to hold and report on entries contained in the table. This class
 * must implement the necessary methods to conform to the SnmpTable abstract
 * class.
 * 
 */
public class XqeMetricsReportTable extends SnmpTable {

	/**
	 * Creates the table on the given MBean server.
	 */
	public XqeMetricsReportTable(MBeanServer server) {
		super(server);
	}

	/**
	 * Rows are not created dynamically for this table; always returns null.
	 */
	protected Object createMBean(Integer[] index, Integer rowstatus) {
		Object result = null;

		return result;
	}

	/**
	 * This method extracts the index from the MBean and returns it. PRECONDITIONS: None.
	 * @param mbean The MBean
	 */
	public int[] getIndex(Object mbean) {
		int[] indexArray;
		
		try {
			// Get fields
			int index = ((XqeMetricsReportEntry)mbean).getXqeMetricsReportIndex();
			
			// Create array
			indexArray = new int[1];
			// One column index per row: the report index from the entry.
			indexArray[0] = index;
		}
		catch (SnmpException e) {
			// Wraps the checked SNMP failure as an unchecked runtime exception, so callers of
			// getIndex need not declare SnmpException.
			XQERuntimeException ex = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			throw ex;
		}
		
		return indexArray;
	}

	/**
	 * This method constructs the ObjectName of the MBean based on its index.
	 * This method assumes the name for the indexed SnmpTableEntry is XqeMetricsReportEntry.
	 * PRECONDITIONS: None
	 * @param mbean The MBean
	 */
	public String getObjectName(Object mbean) {
		String ret = "";
		
		try {
			// Key order and values must match the pattern used by reset(); an entry named any
			// other way would not be found and removed there. Example: index 3 gives
			// "...,name=XqeMetricsReportEntry,XqeMetricsReportIndex=3".
			ret = "com.norbevia.xqe"					+ ":" 
					+"type=Management" 				+ "," 
					+"group=Metrics"				+ ","
					+"table=XqeMetricsReportTable"	+ ","
					+"name=XqeMetricsReportEntry" 	+ ","
					+"XqeMetricsReportIndex=" 		+ ((XqeMetricsReportEntry)mbean).getXqeMetricsReportIndex();  
		}
		catch (SnmpException e) {
			XQERuntimeException ex = new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
			throw ex;
		}
		
		return ret;
	}
	
	/**
	 * This method is used to reset the mib by removing all the mbeans.
	 */
	public synchronized void reset() {
		try {
		    // The trailing ",*" makes this a property-list pattern, matching every entry of this
		    // table whatever its index key.
		    ObjectName allEntries = new ObjectName("com.norbevia.xqe" + ":"
				    + "type=Management" + "," 
				    + "group=Metrics" + ","
				    + "table=XqeMetricsReportTable" + ","
				    + "name=XqeMetricsReportEntry" + ",*");
	
		    // Querying first and unregistering from the returned set avoids changing the server's
		    // registry while walking it; an empty set leaves nothing to do.
		    Set<ObjectInstance> mbeans = mbeanServer.queryMBeans(allEntries, null);
		    Iterator<ObjectInstance> iter = mbeans.iterator();
		    while (iter.hasNext())
		    {
			ObjectInstance bean = iter.next();
			mbeanServer.unregisterMBean(bean.getObjectName());
		    }
		}
		catch (Exception e) {
		    // Any failure, including an entry already unregistered by another caller, aborts the
		    // loop and leaves the remaining entries registered.
		    XQERuntimeException ex = new XQERuntimeException(e);
		    throw ex;
		}
	}
	
}
