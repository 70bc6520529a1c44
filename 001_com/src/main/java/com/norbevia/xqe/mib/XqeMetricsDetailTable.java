/*
 * Table of metric detail rows, keyed by a two-part index of report index then detail index. Rows
 * are added only by the metrics code, so a request to create a row yields null. reset unregisters
 * every MBean whose object name matches the detail base name, holding this table's monitor.
 */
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

public class XqeMetricsDetailTable extends SnmpTable {


	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.agent.SnmpTable#createMBean(java.lang.Integer[], java.lang.Integer)
	 */
	@Override
	protected Object createMBean(Integer[] indexVals, Integer rowStatus) {
		/* Entries are always added by this program, so creating one on request
		   is not supported.
		 */
		return null;
	}
	
	@Override
	public int[] getIndex(Object mbean){
		try {
			// The report index comes first and the detail index second, e.g. report 2 and detail 5
			// give {2, 5}.
			int index[] = new int[2];
			index[0] = ((XqeMetricsDetailEntry)mbean).getXqeMetricsReportIndex().intValue();
			index[1] = ((XqeMetricsDetailEntry)mbean).getXqeMetricsDetailIndex().intValue();
			return index;
		} catch (SnmpException e){
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.agent.SnmpTable#getObjectName(java.lang.Object)
	 */
	@Override
	public String getObjectName(Object mbean) {
		try {
			// E.g. report 2 and detail 5 give the detail base name followed by
			// ,XqeMetricsReportIndex=2,XqeMetricsDetailIndex=5.
			return XqeMetrics.DETAIL_BASE_NAME +
					XqeMetrics.REPORT_INDEX + 
					((XqeMetricsDetailEntry)mbean).getXqeMetricsReportIndex() +
					XqeMetrics.DETAIL_INDEX +
					((XqeMetricsDetailEntry)mbean).getXqeMetricsDetailIndex().intValue();
		} catch(SnmpException e){
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
	}

	public XqeMetricsDetailTable(MBeanServer server) {
		super(server);	
	}
	
	public synchronized void reset(){
		try {
			// The trailing ,* makes a property-list pattern that matches any name carrying the
			// base keys plus further keys, so every detail row matches.
			ObjectName allEntries = 
				new ObjectName(XqeMetrics.DETAIL_BASE_NAME + ",*");
			Set<ObjectInstance> mbeans = mbeanServer.queryMBeans(allEntries, null);
			Iterator<ObjectInstance> iter = mbeans.iterator();
			while (iter.hasNext()) {
				ObjectInstance bean = iter.next();
				// Rows are removed straight from the server; any failure is rethrown as a runtime
				// exception and ends the loop, leaving later rows registered.
				mbeanServer.unregisterMBean(bean.getObjectName());				
			}					
		} catch (Exception e) {
			throw new XQERuntimeException(e);
		}
	}

}
