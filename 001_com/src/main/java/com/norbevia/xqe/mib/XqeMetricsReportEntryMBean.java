/*
 * Read-only attributes of a metrics report row: summed time, count, last status, report name and
 * index.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqeMetricsReportEntryMBean {
	public Long getXqeMetricsReportTime() throws SnmpException;
	public Long getXqeMetricsReportCount() throws SnmpException;	
	public String getXqeMetricsReportStatus() throws SnmpException;	
	public String getXqeMetricsReportName() throws SnmpException;	
	public Integer getXqeMetricsReportIndex() throws SnmpException;
}
