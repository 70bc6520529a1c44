package com.norbevia.xqeapi;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRowset;

/**
 * Column metadata of a result set, read from the columns of its rowset. Column indexes start
 * at 0.
 */
public class DQResultSetMetaData
{
	/**
	 * Null only after the protected constructor; a subclass built that way must override every
	 * method that reads it.
	 */
	private RSAPIRowset rowset;

	/**
	 * For subclasses that read their metadata elsewhere.
	 */
	protected DQResultSetMetaData()
	{
	}

	DQResultSetMetaData(RSAPIRowset theRowset)
	{
		rowset = theRowset;
	}

	public int getColumnCount()
	{
		return rowset.getNumColumns();
	}

	public String getColumnName(int columnIndex)
	{
		return column(columnIndex).getName();
	}

	public IDataType getColumnType(int columnIndex)
	{
		return column(columnIndex).getDatatype();
	}

	private RSAPIColumn column(int columnIndex)
	{
		// No bounds check: an index outside 0 to getColumnCount() - 1 throws
		// ArrayIndexOutOfBoundsException.
		return rowset.getColumns()[columnIndex];
	}
}
