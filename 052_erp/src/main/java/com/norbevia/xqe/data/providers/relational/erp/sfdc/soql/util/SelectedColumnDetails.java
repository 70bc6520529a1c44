/*
 * Pairs a column name with its data type as a value key. Equality compares both fields, and the
 * hash is built from the name joined with the type name. Both fields must be non-null before
 * equals or hashCode is called.
 */
package com.norbevia.xqe.data.providers.relational.erp.sfdc.soql.util;

import com.norbevia.xqe.data.types.IDataType;

public class SelectedColumnDetails 
{
	private String columnName = null;
	private IDataType dataType = null;

	public SelectedColumnDetails(String col, IDataType dt)
	{
		columnName = col;
		dataType = dt;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof SelectedColumnDetails) 
		{
			if (columnName.equals(((SelectedColumnDetails) obj).columnName)
					&& dataType.equals(((SelectedColumnDetails) obj).dataType)) 
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() 
	{
		String temp = columnName + dataType.getTypeName();
		return temp.hashCode();
	}
	
	public String getColName()
	{
		return columnName;
	}

	public IDataType getDatatype()
	{
		return dataType;
	}


	

}
