/*
 * Declares one relational column's metadata (owning table, name, data and SQL type, decimal
 * digits, nullability, remarks), plus fetchValues, which reads the column's values, optionally
 * distinct, up to a row count.
 */
package com.ibm.cognos.aurora.api.model.physical.rel;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;

/**
 * Metadata about a relational column.
 */
public interface IRelColumn extends IRelMetadata
{
	IRelTable getTable();

	String getColumnName();

	IDataType getDataType();

	int getSQLType();
	
	String getTypeName();

	int getDecimalDigits();

	ENullable getNullable();

	String getRemarks();
	
	IValueIterator fetchValues(boolean akDistinctVals, long lMaxRows);
}
