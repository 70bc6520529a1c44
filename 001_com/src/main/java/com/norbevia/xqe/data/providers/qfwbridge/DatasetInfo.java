/*
 * Describes one dataset of a QFWQuery through its native handle. Its name, referenced query name
 * and edge count are read from native code once and cached. Edge and cell rowset descriptors are
 * built new on every call, each with this dataset as parent and this dataset's error locale.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class DatasetInfo extends QFWObject {
	private String name = null;
	private String refQueryName = null;
	/**
	 * A count of -1 means not yet fetched, and a native result of -1 would be fetched again on the
	 * next call.
	 */
	private int numEdges = -1;

	DatasetInfo(QFWQuery parent, long handle, Locale errorLocale) {
		super(parent, QFWHandle.TYPE_NONE, handle, errorLocale);
	}

	public String getName() {
		if (name == null) {
			name = cGetName(getNativeHandle());
		}

		return name;
	}

	public String getRefQueryName() {
		if (refQueryName == null) {
			refQueryName = cGetRefQueryName(getNativeHandle());
		}

		return refQueryName;
	}

	public int getNumEdges() {
		if (numEdges == -1) {
			numEdges = cGetNumEdges(getNativeHandle());
		}

		return numEdges;
	}

	/**
	 * Each call wraps a new EdgeInfo around the handle for this index, so repeated calls give
	 * distinct objects, and no range check is done here.
	 */
	public EdgeInfo getEdgeInfo(int index) {
		return new EdgeInfo(this, cGetEdgeInfo(getNativeHandle(), index),
				getErrorLocale());
	}

	// The rowset info for all of the cell values
	public RowsetInfo getCellRowsetInfo() {
		return new RowsetInfo(this, cGetCellRowsetInfo(getNativeHandle()),
				getErrorLocale());
	}

	private native String cGetName(long handle) throws QFWException;

	private native String cGetRefQueryName(long handle) throws QFWException;

	private native int cGetNumEdges(long handle) throws QFWException;

	private native long cGetEdgeInfo(long handle, int index) throws QFWException;

	private native long cGetCellRowsetInfo(long handle) throws QFWException;
	
}
