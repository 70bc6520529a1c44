/*
 * Holds one detail row of the metrics tables: a named metric's call count and summed time under a
 * parent report entry, whose name and index it reads back from that entry. XqeMetrics creates the
 * row, sets its index and name, then adds to the count and time while holding the write lock
 * returned by getRwLock. The getters take no lock. The counters are replaced by new Long objects
 * on each update rather than changed in place.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.mib.util.IXqeIndexedTableEntry;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XqeMetricsDetailEntry implements XqeMetricsDetailEntryMBean, IXqeIndexedTableEntry {

	private Long detailCount = null;
	private Long detailTime = null;
	private String detailName = null;
	private Integer detailIndex = null;
	
	private XqeMetricsReportEntry reportEntry = null;

	public XqeMetricsDetailEntry(XqeMetricsReportEntry reportMBean) {
		detailCount = new Long(0);
		detailTime = new Long(0);		
		detailName = null;
		// The index starts at zero until setDetailIndex assigns the real one.
		detailIndex = XQEIntegerPool.getInteger(0);
		reportEntry = reportMBean;
	}
	
	// Needed for filling in table..
	public void setDetailIndex(int index){
		detailIndex = XQEIntegerPool.getInteger(index);
	}
		
	// Needed for filling in table.
	public void setDetailIndex(Integer index){
		detailIndex = XQEIntegerPool.getInteger(index.intValue());
	}
	
	// Index of this entry in the table
	public int index(){		
		// Serves as the detail half of the table key; the report half comes from the parent entry.
		return detailIndex.intValue();
	}

	/**
	 * Not atomic by itself, so callers hold the write lock from getRwLock; e.g. a count of 4
	 * becomes a new Long of 5.
	 */
	public void incrementCount(){		
		long count = detailCount.longValue();
		count ++;
		detailCount = new Long(count);
	}
	
	public void incrementTime(long time){				
		// Adds the elapsed time to the running total, e.g. 120 plus 30 gives 150; the sum can wrap
		// past Long.MAX_VALUE.
		long total = detailTime.longValue() + time;	
		detailTime = new Long(total);
	}
	
	public void setDetailName(String name){
		detailName = name;
	}

		
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsDetailReport()
	 */
	public String getXqeMetricsDetailReport() throws SnmpException {	
		return reportEntry.getXqeMetricsReportName();
	}
	
	private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	
	public ReadWriteLock getRwLock(){
		return rwLock;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsDetailCount()
	 */
	public Long getXqeMetricsDetailCount() throws SnmpException {
		return detailCount;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsDetailIndex()
	 */
	public Integer getXqeMetricsDetailIndex() throws SnmpException {
		return detailIndex;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsDetailName()
	 */
	public String getXqeMetricsDetailName() throws SnmpException {
		return detailName;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsDetailTime()
	 */
	public Long getXqeMetricsDetailTime() throws SnmpException {		
		return detailTime;		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.mib.XqeMetricsDetailEntryMBean#getXqeMetricsReportIndex()
	 */
	public Integer getXqeMetricsReportIndex() throws SnmpException {
		// Read directly from the parent's field, so it follows any later setIndex on the report
		// entry.
		return reportEntry.reportIndex;
	}
}
