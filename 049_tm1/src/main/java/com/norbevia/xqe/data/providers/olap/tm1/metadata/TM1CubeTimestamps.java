/*
 * Holds a cube's last schema-update and last data-update dates; the cube cache compares freshly
 * read timestamps with cached ones through compareLastSchemaUpdate and treats any nonzero result
 * as stale. Equality and hashing use both dates.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import java.util.Date;

public final class TM1CubeTimestamps {

	private Date mLastSchemaUpdate;
	private Date mLastDataUpdate;

	public TM1CubeTimestamps(Date lastSchemaUpdate, Date lastDataUpdate) {
		mLastSchemaUpdate = lastSchemaUpdate;
		mLastDataUpdate = lastDataUpdate;
	}

	public Date getLastSchemaUpdate() {
		return mLastSchemaUpdate;
	}

	public void setLastSchemaUpdate(Date lastSchemaUpdate) {
		mLastSchemaUpdate = lastSchemaUpdate;
	}

	public Date getLastDataUpdate() {
		return mLastDataUpdate;
	}

	public void setLastDataUpdate(Date lastDataUpdate) {
		mLastDataUpdate = lastDataUpdate;
	}

	/**
	 * Returns Date.compareTo's result, so 0 means both schema dates hold the same millisecond;
	 * both dates must be non-null, or a NullPointerException is thrown.
	 */
	public int compareLastSchemaUpdate(TM1CubeTimestamps other) {
		return mLastSchemaUpdate.compareTo(other.mLastSchemaUpdate);
	}

	public int compareLastDataUpdate(TM1CubeTimestamps other) {
		return mLastDataUpdate.compareTo(other.mLastDataUpdate);
	}

	@Override
	public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof TM1CubeTimestamps)) return false;
		TM1CubeTimestamps other = (TM1CubeTimestamps)o;
		return mLastSchemaUpdate.equals(other.mLastSchemaUpdate)
				&& mLastDataUpdate.equals(other.mLastDataUpdate);
	}

	@Override
	public int hashCode() {
		// Sums the two dates' hashes, which agrees with equals because equal dates give equal
		// hashes.
		return mLastSchemaUpdate.hashCode()+mLastDataUpdate.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[lastSchemaUpdate=").append(mLastSchemaUpdate);
		sb.append(", lastDataUpdate=").append(mLastDataUpdate).append("]");
		return sb.toString();
	}

}
