/*
 * Records a cube's entity tags together with its timestamps and locales, so that a later set of
 * tags can be compared to tell whether the cube changed. needToCheck limits that check to once per
 * five seconds.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TM1CubeSnapshot {
	private final static long DEFAULT_STALE_CHECK_INTERVAL = 5000;
	private final TM1CubeTimestamps mTimestamps;
	private Set<String> mETags = null;
	private volatile long mLastStaleCheckTime = 0;
	private final List<String> mCubeLocales;

	public TM1CubeSnapshot(TM1CubeTimestamps timestamps, List<String> cubeLocales) {
		mLastStaleCheckTime = System.currentTimeMillis();
		mTimestamps = timestamps;
		mCubeLocales = cubeLocales;
	}

	/**
	 * Stores the tags on this instance and returns it, rather than creating a new snapshot.
	 */
	public TM1CubeSnapshot create(Set<String> eTags) {
		mETags = eTags;
		return this;
	}

	public boolean isSame(Set<String> eTags) {
		// Until create is called no comparison matches, so the cube counts as changed.
		if (null == mETags) {
			return false;
		}
		return mETags.equals(eTags);
	}

	public TM1CubeTimestamps getCubeTimestamps() {
		return mTimestamps;
	}

	public Set<String> getSnapshot() {
		return mETags;
	}

	public long getLastStaleCheckTime() {
		return mLastStaleCheckTime;
	}

	public synchronized void resetLastStaleCheckTime() {
		mLastStaleCheckTime = System.currentTimeMillis();
	}

	public boolean needToCheck() {
		// True once more than 5000 ms have passed since construction or the last reset.
		return (System.currentTimeMillis() - mLastStaleCheckTime) > DEFAULT_STALE_CHECK_INTERVAL;
	}
	
	public final List<String> getCubeLocales() {
		if (null == mCubeLocales) {
			return Collections.emptyList();
		}
		return mCubeLocales;
	}
}
