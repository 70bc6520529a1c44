/*
 * Holds the identity and role of one column in a row: its row set id, its data item ordinal, id
 * and name, header/footer/non-detail flags and an alias. Instances are plain mutable values.
 * Equality and hashing use the identity fields and the header/footer flags, and toString builds a
 * backslash-separated key once and then reuses it.
 */
package com.norbevia.xqe.util.rowInfo;

public class ColumnInfo {
	private static final String SLASH = "\\";
	private static final String EMPTY_STRING = "";
	/**
	 * The -1 and null defaults are overwritten by the constructor, which is the only one, so they
	 * are never seen after construction.
	 */
	private int rowSetId = -1;
	private int dataItemOrdinal = -1;
	private String dataItemId = null;
	private String name = null;
	private boolean isHeader = false;
	private boolean isFooter = false;
	private boolean isNonDetail = false;
	/**
	 * Starts empty rather than null, so toString adds nothing for it until it is set; setting it
	 * to null would make toString print "null".
	 */
	private String moserAlias = EMPTY_STRING;

	public ColumnInfo(int aRowSetId, int aDataItemOrdinal, String aDataItemId, String aName) {
		rowSetId = aRowSetId;
		dataItemOrdinal = aDataItemOrdinal;
		dataItemId = aDataItemId;
		name = aName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param aName
	 *            the name to set
	 */
	public void setName(String aName) {
		this.name = aName;
	}

	/**
	 * @return the rowSetId
	 */
	public int getRowSetId() {
		return rowSetId;
	}

	/**
	 * @param aRowSetId
	 *            the rowSetId to set
	 */
	public void setRowSetId(int aRowSetId) {
		this.rowSetId = aRowSetId;
	}

	/**
	 * @return the dataItemOrdinal
	 */
	public int getDataItemOrdinal() {
		return dataItemOrdinal;
	}

	/**
	 * @param aDataItemOrdinal
	 *            the dataItemOrdinal to set
	 */
	public void setDataItemOrdinal(int aDataItemOrdinal) {
		this.dataItemOrdinal = aDataItemOrdinal;
	}

	/**
	 * @return the dataItemId
	 */
	public String getDataItemId() {
		return dataItemId;
	}

	/**
	 * @param aDataItemId
	 *            the dataItemId to set
	 */
	public void setDataItemId(String aDataItemId) {
		this.dataItemId = aDataItemId;
	}

	/**
	 * Cache for toString, filled on the first call and never cleared.
	 */
	String sRepresentation = null;

	@Override
	public String toString() {
		// The text is built only once, so setter calls made after the first toString leave it
		// unchanged. Example: row set 2, ordinal 5, id "a", name "b", an empty alias and the
		// header flag set give 2\5\a\b\\isHeader; isNonDetail never appears.
		if (this.sRepresentation == null) {
			StringBuilder sb = new StringBuilder().append(rowSetId).append(SLASH).append(dataItemOrdinal).append(SLASH).append(dataItemId).append(SLASH).append(name).append(SLASH)
					.append(this.moserAlias);
			if (this.isHeader)
				sb.append(SLASH).append("isHeader");
			if (this.isFooter)
				sb.append(SLASH).append("isFooter");
			this.sRepresentation = sb.toString();
		}
		return this.sRepresentation;
	}

	@Override
	public int hashCode() {
		// Mixes the same six fields that equals compares, so equal objects hash alike; isNonDetail
		// and the alias are left out of both. 1231 and 1237 are the values Boolean.hashCode gives
		// for true and false. Changing any of these fields while the object is a hash key moves it
		// to another bucket.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataItemId == null) ? 0 : dataItemId.hashCode());
		result = prime * result + dataItemOrdinal;
		result = prime * result + (isFooter ? 1231 : 1237);
		result = prime * result + (isHeader ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + rowSetId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof, rather than a class comparison, lets a subclass instance compare equal to a
		// ColumnInfo.
		if (!(obj instanceof ColumnInfo))
			return false;
		ColumnInfo other = (ColumnInfo) obj;
		if (this.dataItemId == null) {
			if (other.dataItemId != null)
				return false;
		} else if (!dataItemId.equals(other.dataItemId))
			return false;
		if (this.dataItemOrdinal != other.dataItemOrdinal)
			return false;
		if (this.isFooter != other.isFooter)
			return false;
		if (this.isHeader != other.isHeader)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (rowSetId != other.rowSetId)
			return false;
		return true;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean aValue) {
		this.isHeader = aValue;
	}

	public boolean isFooter() {
		return isFooter;
	}

	public void setFooter(boolean aValue) {
		this.isFooter = aValue;
	}

	public boolean isNonDetail() {
		return isNonDetail;
	}

	public void setNonDetail(boolean nonDetail) {
		this.isNonDetail = nonDetail;
	}

	public String getMoserAlias() {
		return moserAlias;
	}

	public void setMoserAlias(String alias) {
		this.moserAlias = alias;
	}
}
