/*
 * Keeps an ordered list of ColumnInfo entries that describe one row, plus a row id. Columns can be
 * placed at the front, at the back or at a computed position, and each of these add methods
 * rejects null. Equality and hashing come only from the column list, compared in order, so two
 * rows with different ids but the same columns are equal.
 */
package com.norbevia.xqe.util.rowInfo;

import java.util.ArrayList;
import java.util.List;

public class RowInfo {

	private static final String ERROR_COLUM_INFO_NULL = "aColumInfo == null";
	int rowId;

	List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();

	public RowInfo(int id) {
		this.rowId = id;
	}

	/**
	 * @return the columnInfos
	 */
	public List<ColumnInfo> getColumnInfos() {
		// Returns the live list, not a copy, so adding through it skips the null check.
		return columnInfos;
	}

	public boolean isEmpty() {
		return columnInfos.isEmpty();
	}

	public void addFirstColumnInfo(ColumnInfo aColumInfo) {
		if (aColumInfo == null)
			throw new IllegalStateException(ERROR_COLUM_INFO_NULL);
		columnInfos.add(0, aColumInfo);
	}

	public void addLastColumnInfo(ColumnInfo aColumInfo) {
		if (aColumInfo == null)
			throw new IllegalStateException(ERROR_COLUM_INFO_NULL);
		columnInfos.add(aColumInfo);
	}

	public void addColumnInfo(ColumnInfo aColumInfo, int index, int offset) {
		if (aColumInfo == null)
			throw new IllegalStateException(ERROR_COLUM_INFO_NULL);
		// Inserts at index + offset. For example, with three columns, index 1 and offset 1 place
		// the new column at position 2 and shift the old third column to 3. A sum below 0 or above
		// the size makes ArrayList throw IndexOutOfBoundsException.
		columnInfos.add(index + offset, aColumInfo);
	}

	/**
	 * Cached on the first toString call, so columns added afterwards do not show in later results.
	 */
	String sRepresentation = null;

	@Override
	public String toString() {
		if (this.sRepresentation == null)
			this.sRepresentation = this.columnInfos.toString();

		return this.sRepresentation;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int id) {
		this.rowId = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// rowId is not part of hashCode or equals.
		result = prime * result + ((columnInfos == null) ? 0 : columnInfos.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RowInfo))
			return false;
		RowInfo other = (RowInfo) obj;
		if (this.columnInfos == null) {
			if (other.columnInfos != null)
				return false;
		} else if (!columnInfos.equals(other.columnInfos))
			return false;
		return true;
	}
}
