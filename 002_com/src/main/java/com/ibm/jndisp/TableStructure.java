package com.ibm.jndisp;

/**
 * The structure of one repository table column as the database metadata reports it (data type,
 * type name and size); DBContextUtil fills a map of them keyed by "TABLE.COLUMN".
 */
public class TableStructure {
	/**
	 * All fields are final and set once, so an instance taken from the "TABLE.COLUMN" map never
	 * changes under its users.
	 */
	private final int dataType;
	private final String columnTypeName;
	private final int columnSize;

	public TableStructure(int dataType, String columnTypeName, int columnSize) {
		this.dataType = dataType;
		this.columnTypeName = columnTypeName;
		this.columnSize = columnSize;
	}

	public int getDataType() {
		return dataType;
	}

	public String getColumnTypeName() {
		return columnTypeName;
	}

	public int getColumnSize() {
		return columnSize;
	}
}
