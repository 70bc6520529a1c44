/*
 * Base class for the reuse information of a data source or model connection: a clone of its
 * metadata source plus creation and last-access times. Subclasses decide reuse, cache freshness
 * and the persistent path. This class renders the information as XML and stores or reloads it in a
 * PMC store at a fixed layout.
 */
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.framework.implPersistence.MFWStringPoolPrst;
import com.norbevia.mfw4j.framework.log.MFWLog;
import com.norbevia.mfw4j.persistence.MFWPStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Data Source and Model reuse information
 *
 */

public abstract class MFWConnectionReuseInfo {
	public static final String PERSTSTENT_CLUSTER_EXTENSION = ".pmc";
	/**
	 * Accepts directories as well as .pmc files, so a directory walk that uses this filter can
	 * descend into subfolders.
	 */
	public static final FileFilter PMCFileFilter = new FileFilter() { 
		public boolean accept(File anEntry) {
			if (anEntry.isDirectory()) {
				return true;
			} else {
				return anEntry.getName().endsWith(PERSTSTENT_CLUSTER_EXTENSION);
			}	
		}
	};
	
	private MFWMetadataSource mMetadataSrc = null;
	private long mLastAccessedTime;
	private long mInceptionTime;
	
	protected MFWConnectionReuseInfo(MFWMetadataSource aSource) {
		// Keeps the clone() result instead of the caller's object; both timestamps start from the
		// current time.
		mMetadataSrc = (MFWMetadataSource) aSource.clone();
		mLastAccessedTime = System.currentTimeMillis();
		mInceptionTime = System.currentTimeMillis();
	}	
	
	/**
	 * Leaves the metadata source null; load() fills all three fields afterwards.
	 */
	protected MFWConnectionReuseInfo() {}
	
	public void destroy(){};
	
	public MFWMetadataSource getMetadataSource() { 
		return mMetadataSrc; 
	}
		
	/**
	 * 
	 * Checks if the connection could be reused for anotherInfo. Reuse means that both could point to the same data
	 */
	protected abstract boolean isReusableFor(MFWConnectionReuseInfo anotherInfo);

	public abstract StringBuffer getPersistentPath();
	/**
	 * @return true if the metadata information is up to date
	 */
	protected abstract boolean isCacheUpToDate(MFWRequestContextUser user, MFWConnectionReuseInfo aConnectionInfo);
	
	public final long getInceptionTime() { return mInceptionTime; }
	public final long getLastAccessedTime() { return mLastAccessedTime; }

	final void setLastAccessedTime(long lastAccessedTime) {mLastAccessedTime = lastAccessedTime; }
		
	public final String getPersistentClusterFilePath() {
		StringBuffer aPath = this.getPersistentPath();
		// Appends to the buffer that getPersistentPath() returns, so a path "a/b" gives "a/b.pmc".
		aPath.append(PERSTSTENT_CLUSTER_EXTENSION); 
		return aPath.toString();
	}
	
	public String toString() {
		StringWriter osw = new StringWriter();
		try {
			this.asXML(osw);
		} catch (java.io.IOException e) {
			// Returns an error text instead of throwing, so toString() never fails.
			return "toString Failed:" + e.getMessage();
		}		
		return osw.toString();
	};	

	public void asXML(Writer osw) throws IOException {
		osw.write("<reuseInfo>");
		osw.write("<inceptionTime>");
		osw.write(MFWLog.formatDateTime(mInceptionTime));
		osw.write("</inceptionTime>");
		osw.write("<lastAccessTime>");
		osw.write(MFWLog.formatDateTime(mLastAccessedTime));
		osw.write("</lastAccessTime>");
		mMetadataSrc.asXML(osw);
		osw.write("</reuseInfo>");
	};	
	
	/**
	 * persistently saves this information and returns the offset where it was saved
	 */
	public final int persist(MFWPersistentMetadataCluster aPMC) { 
		MFWPStore aStore = aPMC.getPMCStore();
		MFWStringPoolPrst aPoolString = aPMC.getStringPool();		
		// Layout at outPos: last-accessed time (8 bytes), inception time at outPos+8, then the
		// metadata source from outPos+16. load() reads the same offsets, so the two methods must
		// change together.
		int outPos = aStore.putLong(mLastAccessedTime);
		aStore.putLong(mInceptionTime);
		mMetadataSrc.doPersist(aStore, aPoolString, outPos + 16);
		return outPos;
	}
		
	public final void load(MFWPersistentMetadataCluster aPMC, int aPosition) {
		MFWPStore aStore = aPMC.getPMCStore();
		MFWStringPoolPrst aPoolString = aPMC.getStringPool();
		mLastAccessedTime = aStore.getLong(aPosition);
		mInceptionTime = aStore.getLong(aPosition+8);		
		mMetadataSrc = MFWMetadataSource.doLoad(aStore, aPoolString, aPosition + 16);		
	}
	
	public static void refreshLastAccessTime(MFWPStore aStore, int aPosition) {
		// aPosition must be an offset returned by persist(), because the last-accessed time is the
		// first long stored there.
		aStore.updateLong(aPosition, System.currentTimeMillis());
	}
}
