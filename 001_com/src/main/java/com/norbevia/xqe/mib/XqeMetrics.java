package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;

/**
 * Keeps per-report totals and per-metric totals under each report. Reports are indexed from 0 in
 * creation order; metrics are indexed from 0 within each report.
 */
public class XqeMetrics implements XqeMetricsMBean {	
	
	private MBeanServer mbeanServer = null;

	public MBeanServer getServer() {
		return mbeanServer;
	}

	/**
	 * Constructor.  Callback for instantiation.
	 * @param server the current server bound to jmx beans
	 */
	public XqeMetrics(MBeanServer server) {
		mbeanServer = server;
		init();		
	}

	/**
	 * Creates fresh tables and lookup maps.
	 */
	private void init(){
		detailTable = new XqeMetricsDetailTable(mbeanServer);
		reportTable = new XqeMetricsReportTable(mbeanServer);
		indexMap = new HashMap<Integer, Integer>();
		reportMapByName = new HashMap<String, XqeMetricsReportEntry>();
		metricMap = new HashMap<Object, Map<String, Object>>();
		reportMapByIndex = new HashMap<Integer, XqeMetricsReportEntry>();		
	}	
	
	private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	
	private XqeMetricsDetailTable detailTable;
	private XqeMetricsReportTable reportTable;
	
	protected static final String DETAIL_BASE_NAME =
		"com.norbevia.xqe:type=Management,group=Metrics,table=XqeMetricsDetailTable,name=XqeMetricsDetailEntry";
		
	protected static final String REPORT_BASE_NAME =
		"com.norbevia.xqe:type=Management,group=Metrics,table=XqeMetricsReportTable,name=XqeMetricsReportEntry";
		
	protected static final String REPORT_INDEX =  
		",XqeMetricsReportIndex=";
		
	protected static final String DETAIL_INDEX =  
		",XqeMetricsDetailIndex=";
	
	// Map of report entry MBean index to index of next MBean 
	//detail to be assigned.
	private Map<Integer,Integer> indexMap = null;
	
	// Map of report entry MBean name to report entry MBean.
	private Map<String, XqeMetricsReportEntry> reportMapByName = null;
	
	// Map of report entry MBean index to report entry MBean.
	private Map<Integer, XqeMetricsReportEntry> reportMapByIndex = null;		

	// Map of report entry MBean objects to maps of metric name to detail entry MBean.
	private Map<Object, Map<String, Object>> metricMap = null; 	

	/**
	 * Add a metric entry under the passed in report MBean entry.	 
	 */
	private void addDetailMetric(XqeMetricsReportEntry reportEntry, String metricName, long time){
		try {	
			int reportIndex = reportEntry.reportIndex.intValue();
		
			// Present for every report made by createReportMBean, so it is not null here.
			Map<String,Object> reportMetricMap = metricMap.get(reportEntry);
		
			// Looked up before the write lock; the structural maps are plain HashMaps guarded by
			// rwLock.
			XqeMetricsDetailEntry entry = (XqeMetricsDetailEntry)reportMetricMap.get(metricName);  	
		
			if (entry == null){
			rwLock.writeLock().lockInterruptibly();
			try {
				entry = (XqeMetricsDetailEntry)reportMetricMap.get(metricName);
				if (entry != null) {
					entry.getRwLock().writeLock().lockInterruptibly();
					try {
						entry.incrementCount();
						entry.incrementTime(time);
					} finally {
						entry.getRwLock().writeLock().unlock();
					}
					return;
				}
				// The next free detail index for this report; it is incremented before use, so
				// with 2 metrics the third gets 2.
				int detailIndex = indexMap.get(XQEIntegerPool.getInteger(reportIndex)).intValue();
			
				// Update Metric index.....			
				indexMap.put(XQEIntegerPool.getInteger(reportIndex), XQEIntegerPool.getInteger(detailIndex+1));
			
				// Add as detail mib.
			
				entry = new XqeMetricsDetailEntry(reportEntry);
				reportMetricMap.put(metricName, entry);
				// Detail entries also get a map of their own, though they are never looked up as
				// reports.
				metricMap.put(entry, new HashMap<String, Object>());
				
				entry.setDetailIndex(detailIndex);							
				entry.setDetailName(metricName);								
				entry.incrementTime(time);			
				entry.incrementCount();
			
				detailTable.addEntry(entry);
				
			} finally {
				rwLock.writeLock().unlock();
			}
			
		} else { 
 			// Existing metrics take only the entry's own lock, so updates to different metrics
 			// don't contend.
 			entry.getRwLock().writeLock().lockInterruptibly();
			try {
			    entry.incrementCount();
			    entry.incrementTime(time);			
			} finally {
				entry.getRwLock().writeLock().unlock();
			}
		}
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		}			
	}

	/**
	 * Add a metric (MBean entry) under the XQE Report entry tree
	 */
	private void addReportMetric(XqeMetricsReportEntry entry, String status, long time){
		try {
			entry.getRwLock().writeLock().lockInterruptibly();
		try {
			entry.setStatus(status);
			entry.incrementCount();
			entry.incrementTime(time);
		} finally {
			entry.getRwLock().writeLock().unlock();
		}
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		}	
	}
	
	/**
	 * Lookup Report entry MBean from Report entry MBean instance name.
	 * @param reportName
	 * @return report MBean
	 */
	private XqeMetricsReportEntry getReportMBean(String reportName){
		XqeMetricsReportEntry reportEntry = null;
		try {
		rwLock.readLock().lockInterruptibly();
		try {
			reportEntry = reportMapByName.get(reportName);							
		} finally {
			rwLock.readLock().unlock();
		}	
			return reportEntry;
		} catch (InterruptedException e){
			throw new RequestCanceledException();
		}		
	}
	
	/**
	 * Create and register a new Report entry MBean under the table write lock.
	 * @param reportName
	 * @return the new report MBean
	 */
	private XqeMetricsReportEntry createReportMBean(String reportName){
		XqeMetricsReportEntry reportEntry = null;
		try {
		rwLock.writeLock().lockInterruptibly();
		try {
			reportEntry = reportMapByName.get(reportName);
			if (reportEntry != null) {
				return reportEntry;
			}
			// Report indices are dense: the count of reports so far, so the first is 0.
			int index = indexMap.size();
			// Detail numbering for the new report starts at 0.
			indexMap.put(XQEIntegerPool.getInteger(index), XQEIntegerPool.getInteger(0));
			reportEntry = new XqeMetricsReportEntry();		
			reportEntry.setIndex(index);			
			reportEntry.setName(reportName);
			
			reportTable.addEntry(reportEntry);
			
			reportMapByName.put(reportName, reportEntry);
			reportMapByIndex.put(XQEIntegerPool.getInteger(index), reportEntry);
			metricMap.put(reportEntry, new HashMap<String, Object>());			
		} finally {
			rwLock.writeLock().unlock();
		}
			return reportEntry;
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		}					
	}
	
	
	/**
	 * Record a metric for a report, creating the report entry if needed.
	 */
	public void addMetric(String reportName, String metricName, String status, long time){
	
		// A status makes a distinct metric, e.g. "fetch" with status "ok" is counted as
		// "fetch=ok".
		String metricStatus;
		
		if (status != null){
			metricStatus = metricName + "=" + status;
		} else {
			metricStatus = metricName;			
		}
				
		// Lookup and creation take separate locks; creation rechecks the name under the write
		// lock, so only one entry is made per name.
		XqeMetricsReportEntry reportEntry = getReportMBean(reportName);						
		if (reportEntry == null){
			reportEntry = createReportMBean(reportName);							
		}		
		addReportMetric(reportEntry, metricStatus, time);
		addDetailMetric(reportEntry, metricStatus, time);	

	}
	
	/**
	 * Drops all maps and unregisters every report and detail MBean; later metrics start again from
	 * index 0.
	 */
	public void reset() throws SnmpException {
		try {
			rwLock.writeLock().lockInterruptibly();
			try {					
				init();
				reportTable.reset();
				detailTable.reset();
			} finally {
				rwLock.writeLock().unlock();
			}
		} catch(InterruptedException ie) {
			// Interruption is reported to the SNMP layer as error code 13.
			throw new SnmpException(13);
		}
	}

	public XqeMetricsDetailTable accessXqeMetricsReportDetailTable() {
		return detailTable;
	}

	public XqeMetricsReportTable accessXqeMetricsReportTable() {
		return reportTable;
	}
	
}
