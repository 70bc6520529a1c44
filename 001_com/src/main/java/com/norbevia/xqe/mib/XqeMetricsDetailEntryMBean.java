/*
 * Read-only attributes of a metrics detail row: summed time, count, metric name, parent report
 * name, and the two-part report and detail index.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqeMetricsDetailEntryMBean {
	public Long getXqeMetricsDetailTime() throws SnmpException;
	public Long getXqeMetricsDetailCount() throws SnmpException;	
	public String getXqeMetricsDetailName() throws SnmpException;	
	public String getXqeMetricsDetailReport() throws SnmpException;		
	public Integer getXqeMetricsDetailIndex() throws SnmpException;
	public Integer getXqeMetricsReportIndex() throws SnmpException;
}
