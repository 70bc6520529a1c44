/*
 * Adapts a DQResultSetMetaData to the JDBC ResultSetMetaData interface so JDBC callers can read
 * column counts, names and types. Each delegating method takes the 1-based JDBC column index,
 * subtracts one and passes it to the wrapped object. Any exception from the wrapped object is
 * rethrown as a SQLException that keeps its message and cause. Methods the wrapped metadata is not
 * asked about throw a SQLException unconditionally.
 */
package com.norbevia.xqeapi.jdbc;

import com.norbevia.xqeapi.DQResultSetMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DQJDBCResultSetMetaData implements ResultSetMetaData {

	/**
	 * Set once by the constructor; if it is null, every delegating method throws a SQLException,
	 * because the resulting NullPointerException is caught and wrapped like any other failure.
	 */
	private DQResultSetMetaData dqResultSetMetaData = null;

	public DQJDBCResultSetMetaData(DQResultSetMetaData rsMetaData) {
		dqResultSetMetaData = rsMetaData;
	}

	/**
	 * Wrapping is not supported, so both wrapper methods throw instead of answering.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public String getCatalogName(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public String getColumnClassName(int column) throws SQLException {
		try{
		// Returns the string form of the runtime class of the column type object, for example text
		// starting with "class ".
		return dqResultSetMetaData.getColumnType(column-1).getClass().toString();
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}

	@Override
	public int getColumnCount() throws SQLException {
		try {
			return dqResultSetMetaData.getColumnCount();
		} catch (Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		try{
			// Display size is taken straight from the column type's precision, so it always equals
			// getPrecision for the same column.
			return dqResultSetMetaData.getColumnType(column-1).getPrecision();
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	
	
	/**
	 * The label is the column name itself, so getColumnLabel and getColumnName give the same
	 * result.
	 */
	public String getColumnLabel(int column) throws SQLException{
		try{
			return dqResultSetMetaData.getColumnName(column-1);
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	@Override
	public String getColumnName(int column) throws SQLException {
		try{
			return dqResultSetMetaData.getColumnName(column-1);
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	@Override
	public int getColumnType(int column) throws SQLException {
		try {
			// Treat the integer types as decimal, if decimal places are defined
			int colType = dqResultSetMetaData.getColumnType(column - 1).getJDBCType();
			// Integer columns that carry decimal places are reported as DECIMAL so callers do not
			// drop the fraction. For example, INTEGER with scale 2 gives DECIMAL, while INTEGER
			// with scale 0 keeps INTEGER.
			if ((colType == Types.SMALLINT || colType == Types.INTEGER|| colType == Types.BIGINT)
					&& dqResultSetMetaData.getColumnType(column - 1).getScale() != 0) {
				return Types.DECIMAL;
			} else {
				return dqResultSetMetaData.getColumnType(column - 1).getJDBCType();
			}
		} catch (Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	@Override
	public String getColumnTypeName(int column) throws SQLException {
		try{
			// Treat the integer types as decimal, if decimal places are defined
			int colType = dqResultSetMetaData.getColumnType(column - 1).getJDBCType();
			// Applies the same rule as getColumnType, so the type name agrees with the type code.
			// An integer column with a nonzero scale is named "decimal" rather than by the wrapped
			// type name.
			if ((colType == Types.SMALLINT || colType == Types.INTEGER|| colType == Types.BIGINT)
					&& dqResultSetMetaData.getColumnType(column - 1).getScale() != 0) {
				return "decimal";
			} else {
				return dqResultSetMetaData.getColumnType(column - 1).getTypeName();
			}
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	@Override
	public int getPrecision(int column) throws SQLException {
		try{
		return dqResultSetMetaData.getColumnType(column-1).getPrecision();
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	@Override
	public int getScale(int column) throws SQLException {
		try{
		return dqResultSetMetaData.getColumnType(column-1).getScale();
		}catch(Exception exc) {
			throw new SQLException(exc.getMessage(), exc);
		}
	}
	/**
	 * Schema, table and the per-column flags from here to the end are not read from the wrapped
	 * metadata. They throw a SQLException for every column index.
	 */
	@Override
	public String getSchemaName(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public String getTableName(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isAutoIncrement(int column) throws SQLException {		
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isCaseSensitive(int column) throws SQLException {		
		throw new SQLException("Method not supported by DQM JDBC Driver");	
	}
	@Override
	public boolean isCurrency(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public int isNullable(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");

	}
	
	
	@Override
	public boolean isReadOnly(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isSearchable(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isSigned(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	@Override
	public boolean isWritable(int column) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
}
