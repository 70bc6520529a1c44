/*
 * Management interface that exposes the report table and the detail table of metrics.
 */
package com.norbevia.xqe.mib;

public interface XqeMetricsMBean {
	public XqeMetricsDetailTable accessXqeMetricsReportDetailTable();
	public XqeMetricsReportTable accessXqeMetricsReportTable();
	
}
