/*
 * Holds one report row of the metrics tables: its name, last status, call count and summed time,
 * indexed by a single report index. XqeMetrics sets the index and name once. Each recorded metric
 * then sets the status and bumps count and time under the write lock from getRwLock. Detail rows
 * read this entry's name and index field.
 */
package com.norbevia.xqe.mib;

import com.norbevia.xqe.mib.util.IXqeIndexedTableEntry;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class XqeMetricsReportEntry implements XqeMetricsReportEntryMBean, IXqeIndexedTableEntry {

	/**
	 * Starts with index zero and zero count and time; the name and status stay null until they are
	 * set.
	 */
	public XqeMetricsReportEntry(){
		init();
	}
	
	protected Long reportTime = null;
	protected Long reportCount = null;
	protected String reportStatus = null;
	protected String reportName = null;
	protected Integer reportIndex = null;

	private void init(){
		reportIndex = XQEIntegerPool.getInteger(0);
		reportTime = new Long(0);
		reportCount = new Long(0);
	}	
	
	public void setIndex(int index){
		reportIndex = XQEIntegerPool.getInteger(index);
	}

	public void setIndex(Integer index){
		reportIndex = XQEIntegerPool.getInteger(index.intValue());
	}

	public void setName(String name){
		reportName = name;
	}

	public void setStatus(String status){
		reportStatus = status;
	}
	public void incrementCount(){
		// Callers hold the write lock; the field is replaced with a new Long, e.g. 7 becomes 8.
		reportCount = new Long(reportCount.longValue() + 1);
	}
	public void incrementTime(long time){
		// Adds the elapsed time to the total, e.g. 200 plus 50 gives 250; the sum can wrap past
		// Long.MAX_VALUE.
		reportTime = new Long(reportTime.longValue() + time);
	}
	public int index(){       
		return reportIndex.intValue();
	}

	private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

	public ReadWriteLock getRwLock(){
		return rwLock;
	}

	public Long getXqeMetricsReportCount() throws SnmpException {
		return reportCount;
	}

	public Integer getXqeMetricsReportIndex() throws SnmpException {
		return reportIndex;
	}

	public String getXqeMetricsReportName() throws SnmpException {
		return reportName;
	}

	public String getXqeMetricsReportStatus() throws SnmpException {
		return reportStatus;
	}

	public Long getXqeMetricsReportTime() throws SnmpException {
		return reportTime;
	}
}
