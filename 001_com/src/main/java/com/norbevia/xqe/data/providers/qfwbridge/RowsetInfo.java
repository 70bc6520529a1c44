/*
 * Holds metadata for one native rowset. Its column count is read once at construction, while its
 * name, links to related rowsets, flags and row count are fetched on first request and cached.
 * Column descriptors are built on demand and kept per index, but level descriptors are created
 * anew on every call.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.util.apache.Named;

import java.util.Locale;

public class RowsetInfo extends QFWObject implements Named {

	protected String name = null;

	/**
	 * -1 marks a value not yet fetched. A native result of -1 is therefore not cached, and the
	 * next call fetches it again.
	 */
	protected int rowsetId = -1;
	protected int childRowsetId = -1;
	protected int parentRowsetId = -1;
	protected int nextRowsetId = -1;
	protected int headerRowsetId = -1;
	protected int footerRowsetId = -1;
	/**
	 * These flags are held as ints so that -1 can mean not yet fetched; any other nonzero value
	 * reads as true.
	 */
	protected int isMeasure = -1;
	protected int isTime = -1;

	protected int numColumns = -1;
	protected int numRows = -1;

	/**
	 * One slot per column, filled by getColumnInfo(); the array stays null when the rowset reports
	 * no columns.
	 */
	protected ColumnInfo[] columnInfo = null;

	RowsetInfo(QFWObject myParent, long myHandle, Locale myErrorLocale) {

		super(myParent, (byte) 0, myHandle, myErrorLocale);

		// Read eagerly, so getNumColumns() never calls the native side.
		numColumns = cGetNumColumns(myHandle);

		if (numColumns > 0) {

			columnInfo = new ColumnInfo[numColumns];
		}
	}

	@Override
	public String getName() {

		// A null name from the native side is not cached, so the next call fetches it again.
		if (name == null) {

			name = cGetName(getNativeHandle());
		}

		return name;
	}

	public int getChildRowsetId() {

		if (childRowsetId == -1) {

			childRowsetId = cGetChildRowsetId(getNativeHandle());
		}

		return childRowsetId;
	}

	public int getFooterRowsetId() {

		if (footerRowsetId == -1) {

			footerRowsetId = cGetFooterRowsetId(getNativeHandle());
		}

		return footerRowsetId;
	}

	public int getHeaderRowsetId() {

		if (headerRowsetId == -1) {

			headerRowsetId = cGetHeaderRowsetId(getNativeHandle());
		}

		return headerRowsetId;
	}

	public boolean isMeasure() {

		if (isMeasure == -1) {

			isMeasure = cGetIsMeasureRowset(getNativeHandle());
		}

		return isMeasure != 0;
	}

	public boolean isTime() {

		if (isTime == -1) {

			isTime = cGetIsTimeRowset(getNativeHandle());
		}

		return isTime != 0;
	}

	public int getNextRowsetId() {

		if (nextRowsetId == -1) {

			nextRowsetId = cGetNextRowsetId(getNativeHandle());
		}

		return nextRowsetId;
	}

	public int getParentRowsetId() {

		if (parentRowsetId == -1) {

			parentRowsetId = cGetParentRowsetId(getNativeHandle());
		}

		return parentRowsetId;
	}

	public int getRowsetId() {

		if (rowsetId == -1) {

			rowsetId = cGetRowsetId(getNativeHandle());
		}

		return rowsetId;
	}

	public int getNumColumns() {

		return numColumns;
	}

	public int getNumRows() {

		if (numRows == -1) {

			numRows = cGetNumRows(getNativeHandle());
		}

		return numRows;
	}

	/**
	 * index must lie in 0..numColumns-1. Each ColumnInfo is created once and then reused.
	 */
	public ColumnInfo getColumnInfo(int index) {

		if (columnInfo[index] == null) {

			columnInfo[index] = new ColumnInfo(this, cGetColumnInfo(getNativeHandle(), index), getErrorLocale());
		}

		return columnInfo[index];
	}

	/**
	 * Not cached: each call wraps a fresh native level handle in a new LevelInfo.
	 */
	public LevelInfo getLevelInfo(int index) {

		return new LevelInfo(this, cGetLevelInfo(getNativeHandle(), index), getErrorLocale());
	}

	public int getLevelInfoCount() {

		// Returns 0 whatever the native rowset holds.
		return 0;
	}

	private native String cGetName(long nativeHandle) throws QFWException;

	private native int cGetNumColumns(long nativeHandle) throws QFWException;

	private native int cGetNumRows(long nativeHandle) throws QFWException;

	private native int cGetRowsetId(long nativeHandle) throws QFWException;

	private native int cGetChildRowsetId(long nativeHandle) throws QFWException;

	private native int cGetParentRowsetId(long nativeHandle) throws QFWException;

	private native int cGetNextRowsetId(long nativeHandle) throws QFWException;

	private native int cGetHeaderRowsetId(long nativeHandle) throws QFWException;

	private native int cGetFooterRowsetId(long nativeHandle) throws QFWException;

	private native long cGetColumnInfo(long nativeHandle, int index) throws QFWException;

	private native long cGetLevelInfo(long nativeHandle, int index) throws QFWException;

	// Norbevia-specific
	private native int cGetIsMeasureRowset(long nativeHandle) throws QFWException;

	private native int cGetIsTimeRowset(long nativeHandle) throws QFWException;
}
