/*
 * A subclass supplies getColumnCount, getColumnName and getColumnType. The column label and the
 * type name are derived from those three, and every other column fact is a fixed default that
 * ignores the column index.
 */
package com.norbevia.xqe.function.udf.sdk;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of the column descriptions of a {@link Table}: a user-defined table function describes
 * its columns by giving their count, names and JDBC types; the other facts have read-only
 * defaults.
 */
public abstract class Metadata implements ResultSetMetaData
{
    public String getCatalogName(int p0) throws SQLException
    {
        return "";
    }

    public String getColumnClassName(int p0) throws SQLException
    {
        return Object.class.getName();
    }

    public abstract int getColumnCount() throws SQLException;

    public int getColumnDisplaySize(int p0) throws SQLException
    {
        return 0;
    }

    public String getColumnLabel(int p0) throws SQLException
    {
        // The label is the name, so a subclass that overrides only getColumnName changes both.
        return getColumnName(p0);
    }

    public abstract String getColumnName(int p0) throws SQLException;

    public abstract int getColumnType(int p0) throws SQLException;

    public String getColumnTypeName(int p0) throws SQLException
    {
        // The type code must be a java.sql.Types constant: Types.VARCHAR gives "VARCHAR", and
        // JDBCType.valueOf throws IllegalArgumentException for any other code.
        return java.sql.JDBCType.valueOf(getColumnType(p0)).getName();
    }

    public int getPrecision(int p0) throws SQLException
    {
        return 0;
    }

    public int getScale(int p0) throws SQLException
    {
        return 0;
    }

    public String getSchemaName(int p0) throws SQLException
    {
        return "";
    }

    public String getTableName(int p0) throws SQLException
    {
        return "";
    }

    public boolean isAutoIncrement(int p0) throws SQLException
    {
        return false;
    }

    public boolean isCaseSensitive(int p0) throws SQLException
    {
        return true;
    }

    public boolean isCurrency(int p0) throws SQLException
    {
        return false;
    }

    public boolean isDefinitelyWritable(int p0) throws SQLException
    {
        return false;
    }

    public int isNullable(int p0) throws SQLException
    {
        // Reported as unknown for every column.
        return columnNullableUnknown;
    }

    public boolean isReadOnly(int p0) throws SQLException
    {
        // Columns are reported read-only and not writable, in line with the read-only Table.
        return true;
    }

    public boolean isSearchable(int p0) throws SQLException
    {
        return false;
    }

    public boolean isSigned(int p0) throws SQLException
    {
        return true;
    }

    public boolean isWrapperFor(Class<?> p0) throws SQLException
    {
        // Only the classes and interfaces of this object itself count; there is no inner object to
        // unwrap to.
        return p0.isInstance(this);
    }

    public boolean isWritable(int p0) throws SQLException
    {
        return false;
    }

    public <T> T unwrap(Class<T> p0) throws SQLException
    {
        // Gives back this same object cast to the requested type, or an SQLException that names
        // that type.
        if (p0.isInstance(this)) { return p0.cast(this); } throw new SQLException("Not a " + p0.getName());
    }

}
