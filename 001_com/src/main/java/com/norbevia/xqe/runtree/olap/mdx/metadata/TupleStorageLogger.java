/*
 * Tracks tuple storage files as a process-wide singleton, logging each creation, deletion, reuse
 * and failed deletion to the XQE TupleStorage log. create and delete update a list of open paths
 * and two counters under a write lock. release reads the same state under the read lock and logs a
 * summary listing the paths still open. getLogger returns the shared instance, and releaseInstance
 * hands it back to the singleton helper, whose release hook calls release.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TupleStorageLogger {

	/**
	 * Paths registered by create and not yet removed by delete; a path created twice appears
	 * twice.
	 */
	private List<String> tupleStorageFiles;
	/**
	 * Running totals whose difference must equal the list size when release runs.
	 */
	private int numFileCreated, numFileDeleted;
	
	private static final String NEWLINE = "\n";
	private static Lock readLock;
	private static Lock writeLock;
	
	// Static singleton pattern
	private static SingletonHelper<TupleStorageLogger> singletonHelper =
		new SingletonHelper<TupleStorageLogger>() {

		@Override
		protected TupleStorageLogger newInstance() {
			return new TupleStorageLogger();
		}
		@Override
		protected void initializeImpl(TupleStorageLogger theInstance) {
		}
		@Override
		protected void releaseImpl(TupleStorageLogger theInstance) {
			theInstance.release();
		}
	};
	
	private TupleStorageLogger() {
	    tupleStorageFiles = new ArrayList<String>();
	    numFileCreated = 0;
	    numFileDeleted = 0;
	    
	    //Initialize the lock.
	    ReentrantReadWriteLock dimensionsLock = new ReentrantReadWriteLock();
	    // Both locks come from one read-write lock, so create and delete exclude each other and
	    // exclude release.
	    readLock = dimensionsLock.readLock();
	    writeLock = dimensionsLock.writeLock();
	}
	
	public static TupleStorageLogger getLogger() {
	    return singletonHelper.getInstance();
	}
	
	// Logs a summary of created, deleted and still open tuple storage files
	protected void release() {
	    readLock.lock();
	    try{
		    // The list and counters must agree: 5 created and 3 deleted needs exactly 2 listed
		    // paths, otherwise no summary is logged and an exception is thrown, with finally still
		    // unlocking.
		    if(tupleStorageFiles.size()!=numFileCreated-numFileDeleted){
			      throw new XQERuntimeException();
		    }
		    StringBuilder sb = new StringBuilder();
		    sb.append("Number of files created: ").append(numFileCreated);
		    sb.append(NEWLINE);
		    sb.append("Number of files deleted: ").append(numFileDeleted);
		    sb.append(NEWLINE);
		    sb.append("Number of files not closed: ").append(numFileCreated-numFileDeleted);
		    sb.append(NEWLINE);
		    for (String file: tupleStorageFiles) {
		        sb.append(file);
		        sb.append(NEWLINE);
		    }
		    getTupleStorageLogger().log(sb.toString());		    
	    }finally{
	    	readLock.unlock();
	    }
	}
	
	public static void releaseInstance() {
	    singletonHelper.releaseInstance();
	}
	
	
	public void create(String filePath) {
	    writeLock.lock();
	    try{
		    getTupleStorageLogger().log("Creating tuple storage: " + filePath);
		    tupleStorageFiles.add(filePath);
		    numFileCreated++;
	    }finally{
	    	writeLock.unlock();
	    }
	}
	
	public void delete(String filePath) {
	    writeLock.lock();
	    try{
		    // An unregistered path is reported at ERROR level and leaves the list and counters
		    // unchanged.
		    if (!tupleStorageFiles.contains(filePath)) {
		        // The file is being deleted but has not been registered
		        XQELogger logger = getTupleStorageLoggerError(); 
		        logger.log("File " + filePath + "is being deleted but has not been registered as opened.");
		    } else {
		    	StringBuilder sb = new StringBuilder();
		    	sb.append("Deleting tuple storage: ");
		    	sb.append(filePath);
		        getTupleStorageLogger().log(sb.toString());
		        // Removes only the first matching entry, so one delete balances one create of the
		        // same path.
		        tupleStorageFiles.remove(filePath);
		        numFileDeleted++;
		    }
	    }finally{
	    	writeLock.unlock();
	    }
	}
	
	public void reuse(String filePath) {
	    // Only logs; the list and counters are untouched and no lock is taken.
	    getTupleStorageLogger().log("Reusing tuple storage: " + filePath);
	}
	
	public void errorDeleting(String filePath) {
	    getTupleStorageLogger().log("Error deleting: " + filePath);
	}
	
	private XQELogger getTupleStorageLogger() {
	    // Looked up on every call instead of being kept in a field.
	    return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "TupleStorage", LogLevel.INFO);
	}
	
	private XQELogger getTupleStorageLoggerError() {
	    return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "TupleStorage", LogLevel.ERROR);
	} 
	
}
