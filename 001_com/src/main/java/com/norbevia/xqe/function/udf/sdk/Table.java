/*
 * Rows come from two abstract methods, next and getObject(int). Every typed getter reads through
 * value(), which calls getObject and records whether it returned null so that wasNull can answer;
 * the numeric getters then go through number() to turn the object into a Number before narrowing
 * it. A getter by name first maps the name to an index with findColumn, which needs getMetaData,
 * and that method throws here, so a subclass that wants access by name must override it.
 * Positioning, updating, streams and large objects all throw SQLFeatureNotSupportedException.
 */
package com.norbevia.xqe.function.udf.sdk;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of the result of a user-defined table function: a read-only, forward-only result set.
 * A function's table gives {@link #next()} and {@link #getObject(int)}; the typed getters convert
 * what getObject returns (and record whether it was null), the getters by column name find the
 * column through {@link #getMetaData()}. What a read-only cursor cannot do is not supported.
 */
public abstract class Table implements ResultSet
{
    /**
     * Set on each read through value(), which covers the typed getters and getObject(int, Class).
     * Calling getObject(int) or getObject(String) goes straight to the subclass and leaves this
     * flag unchanged, so wasNull then still answers for the earlier read.
     */
    private boolean lastNull;
    /**
     * Set by close and reported by isClosed; no other method here reads it.
     */
    private boolean closed;
    /**
     * Starts at 0, is stored by setFetchSize and is returned by getFetchSize; no other method here
     * uses it.
     */
    private int fetchSize;

    private Object value(int column) throws SQLException
    {
        Object v = getObject(column);
        // Recorded before returning, so the next call to wasNull reports this read, whatever the
        // getter then does with the object.
        lastNull = v == null;
        return v;
    }

    private Number number(int column) throws SQLException
    {
        Object v = value(column);
        // A Number, or null, is passed on as it is; the callers turn null into 0 and narrow the
        // Number themselves.
        if (v == null || v instanceof Number)
        {
            return (Number) v;
        }
        try
        {
            // Any other object is read from its trimmed string, so " 42 " becomes 42 and "1e3"
            // becomes 1E+3; a Boolean fails, because its string is "true".
            return new java.math.BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException e)
        {
            // The message names the column index and the object that failed, and the
            // NumberFormatException is kept as the cause.
            throw new SQLException("Column " + column + " is not a number: " + v, e);
        }
    }

    /**
     * Only forward movement is supported, as getType reports TYPE_FORWARD_ONLY; absolute,
     * afterLast, beforeFirst, first, last, previous and relative all throw.
     */
    public boolean absolute(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("absolute");
    }

    public void afterLast() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("afterLast");
    }

    public void beforeFirst() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("beforeFirst");
    }

    /**
     * Throws like the update methods, since an update that could be cancelled is never made.
     */
    public void cancelRowUpdates() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("cancelRowUpdates");
    }

    public void clearWarnings() throws SQLException
    {
        // There are no warnings to clear, because getWarnings always returns null.
        ;
    }

    public void close() throws SQLException
    {
        // Only sets the flag that isClosed reports.
        closed = true;
    }

    public void deleteRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("deleteRow");
    }

    public int findColumn(String p0) throws SQLException
    {
        // Checks each index from 1 up to the column count and compares names ignoring case, so
        // "Amount" finds a column named AMOUNT. With duplicate names the lowest index wins, and a
        // name that is not found raises an SQLException. The count and names come from
        // getMetaData, which throws unless a subclass overrides it.
        ResultSetMetaData md = getMetaData(); for (int i = 1; i <= md.getColumnCount(); i++) { if (md.getColumnName(i).equalsIgnoreCase(p0)) { return i; } } throw new SQLException("No column " + p0);
    }

    public boolean first() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("first");
    }

    /**
     * Array, stream, byte array and large object getters are not supported; a column that holds
     * such data can still be read as an object through getObject.
     */
    public java.sql.Array getArray(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public java.sql.Array getArray(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    public java.io.InputStream getAsciiStream(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public java.io.InputStream getAsciiStream(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException
    {
        // The forms that take a scale are not supported; the plain getBigDecimal keeps whatever
        // scale the column's object has.
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public java.math.BigDecimal getBigDecimal(String p0) throws SQLException
    {
        // Lookup by name needs getMetaData; with the default one this throws
        // SQLFeatureNotSupportedException before any value is read.
        return getBigDecimal(findColumn(p0));
    }

    public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    public java.math.BigDecimal getBigDecimal(int p0) throws SQLException
    {
        // A BigDecimal comes back as it is, and anything else goes through its untrimmed string,
        // so a Double 0.1 gives 0.1. Because number() is not used here, " 42" or "abc" throws
        // NumberFormatException rather than SQLException.
        Object v = value(p0); return v == null ? null : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v : new java.math.BigDecimal(v.toString());
    }

    public java.io.InputStream getBinaryStream(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public java.io.InputStream getBinaryStream(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    public java.sql.Blob getBlob(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public java.sql.Blob getBlob(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    public boolean getBoolean(String p0) throws SQLException
    {
        return getBoolean(findColumn(p0));
    }

    public boolean getBoolean(int p0) throws SQLException
    {
        // A Boolean is returned as it is. A Number is true when its int value is not zero, so 2
        // gives true but 0.5 gives false. Any other object is true only for the string "true" in
        // any letter case, and null gives false.
        Object v = value(p0); return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : v != null && Boolean.parseBoolean(v.toString());
    }

    public byte getByte(String p0) throws SQLException
    {
        return getByte(findColumn(p0));
    }

    public byte getByte(int p0) throws SQLException
    {
        // Narrowing keeps the low eight bits, so 300 reads as 44; null reads as 0 and sets
        // wasNull.
        Number v = number(p0); return v == null ? 0 : v.byteValue();
    }

    public byte[] getBytes(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public byte[] getBytes(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    public java.io.Reader getCharacterStream(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public java.io.Reader getCharacterStream(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    public java.sql.Clob getClob(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public java.sql.Clob getClob(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    public int getConcurrency() throws SQLException
    {
        // Reports fixed properties of this cursor: read-only here, forward-only from getType and
        // closed at commit from getHoldability.
        return CONCUR_READ_ONLY;
    }

    public String getCursorName() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getCursorName");
    }

    /**
     * The date, time and timestamp getters that take a Calendar are not supported; the plain ones
     * return the column object as it is stored.
     */
    public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public java.sql.Date getDate(String p0) throws SQLException
    {
        return getDate(findColumn(p0));
    }

    public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    public java.sql.Date getDate(int p0) throws SQLException
    {
        // A plain cast with no conversion: the column object must already be a java.sql.Date, so a
        // Timestamp or a String throws ClassCastException, while null gives null.
        return (java.sql.Date) value(p0);
    }

    public double getDouble(String p0) throws SQLException
    {
        return getDouble(findColumn(p0));
    }

    public double getDouble(int p0) throws SQLException
    {
        // Goes through number(), so a Long, a BigDecimal or the string "2.5" all give their double
        // value. Null gives 0 and sets wasNull, which is how a caller tells it apart from a stored
        // 0.
        Number v = number(p0); return v == null ? 0d : v.doubleValue();
    }

    public int getFetchDirection() throws SQLException
    {
        // Fixed at forward; setFetchDirection refuses every other direction.
        return FETCH_FORWARD;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    public float getFloat(String p0) throws SQLException
    {
        return getFloat(findColumn(p0));
    }

    public float getFloat(int p0) throws SQLException
    {
        // A value past the float range, such as 1e39, becomes Infinity.
        Number v = number(p0); return v == null ? 0f : v.floatValue();
    }

    public int getHoldability() throws SQLException
    {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    public int getInt(String p0) throws SQLException
    {
        // The index is resolved on every call, so reading many values by name repeats the metadata
        // scan for each one.
        return getInt(findColumn(p0));
    }

    public int getInt(int p0) throws SQLException
    {
        // Fractions are cut toward zero and wider values wrap around, so 3.9 gives 3 and the long
        // 3000000000 gives -1294967296.
        Number v = number(p0); return v == null ? 0 : v.intValue();
    }

    public long getLong(String p0) throws SQLException
    {
        return getLong(findColumn(p0));
    }

    public long getLong(int p0) throws SQLException
    {
        // As in getInt, a fraction is cut toward zero, so -2.7 gives -2.
        Number v = number(p0); return v == null ? 0L : v.longValue();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException
    {
        // Must be overridden before any column can be accessed by name, since findColumn takes the
        // names and the count from here.
        throw new SQLFeatureNotSupportedException("getMetaData");
    }

    public java.io.Reader getNCharacterStream(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public java.io.Reader getNCharacterStream(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    public java.sql.NClob getNClob(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public java.sql.NClob getNClob(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    /**
     * NString getters are not supported; getString reads the same object through toString.
     */
    public String getNString(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public String getNString(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    public <T> T getObject(String p0, Class<T> p1) throws SQLException
    {
        // The name is resolved first, then the object is cast as in getObject(int, Class), which
        // does update wasNull.
        return getObject(findColumn(p0), p1);
    }

    public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException
    {
        // Type maps are not supported; getObject with a Class does the typing instead.
        throw new SQLFeatureNotSupportedException("getObject");
    }

    public Object getObject(String p0) throws SQLException
    {
        // Goes straight to getObject(int) after findColumn, so this read does not update wasNull.
        return getObject(findColumn(p0));
    }

    public <T> T getObject(int p0, Class<T> p1) throws SQLException
    {
        // The class only casts and does not convert: an Integer requested as Long.class throws
        // ClassCastException.
        Object v = value(p0); return v == null ? null : p1.cast(v);
    }

    public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    /**
     * Returns the object in the 1-based column of the current row, or null; every read in this
     * class ends up here.
     */
    public abstract Object getObject(int p0) throws SQLException;

    public java.sql.Ref getRef(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    public java.sql.Ref getRef(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    /**
     * Row positions are not tracked, so getRow, isFirst, isLast, isBeforeFirst and isAfterLast all
     * throw.
     */
    public int getRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getRow");
    }

    public java.sql.RowId getRowId(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public java.sql.RowId getRowId(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public java.sql.SQLXML getSQLXML(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    /**
     * SQLXML, RowId, Ref and URL columns have no typed getter here either.
     */
    public java.sql.SQLXML getSQLXML(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public short getShort(String p0) throws SQLException
    {
        return getShort(findColumn(p0));
    }

    public short getShort(int p0) throws SQLException
    {
        // As in getByte, narrowing keeps the low bits, so 70000 reads as 4464.
        Number v = number(p0); return v == null ? 0 : v.shortValue();
    }

    public java.sql.Statement getStatement() throws SQLException
    {
        // Returns null, as no Statement is linked to this table.
        return null;
    }

    public String getString(String p0) throws SQLException
    {
        return getString(findColumn(p0));
    }

    public String getString(int p0) throws SQLException
    {
        // The object's own toString is used, so a BigDecimal of 1000 with scale -3 reads as "1E+3"
        // and a Boolean reads as "true"; null stays null.
        Object v = value(p0); return v == null ? null : v.toString();
    }

    public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public java.sql.Time getTime(String p0) throws SQLException
    {
        return getTime(findColumn(p0));
    }

    public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    public java.sql.Time getTime(int p0) throws SQLException
    {
        // A cast as in getDate: the column object must already be a java.sql.Time.
        return (java.sql.Time) value(p0);
    }

    public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public java.sql.Timestamp getTimestamp(String p0) throws SQLException
    {
        return getTimestamp(findColumn(p0));
    }

    public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    public java.sql.Timestamp getTimestamp(int p0) throws SQLException
    {
        // A cast as in getDate: the object must be a java.sql.Timestamp, and a java.sql.Date does
        // not qualify.
        return (java.sql.Timestamp) value(p0);
    }

    public int getType() throws SQLException
    {
        return TYPE_FORWARD_ONLY;
    }

    public java.net.URL getURL(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public java.net.URL getURL(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public java.io.InputStream getUnicodeStream(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public java.io.InputStream getUnicodeStream(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    public java.sql.SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    public void insertRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("insertRow");
    }

    public boolean isAfterLast() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("isAfterLast");
    }

    public boolean isBeforeFirst() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("isBeforeFirst");
    }

    public boolean isClosed() throws SQLException
    {
        // True only after close; a new table starts open.
        return closed;
    }

    public boolean isFirst() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("isFirst");
    }

    public boolean isLast() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("isLast");
    }

    public boolean isWrapperFor(Class<?> p0) throws SQLException
    {
        // True only for types that this object itself is, since unwrap can only cast this object.
        return p0.isInstance(this);
    }

    public boolean last() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("last");
    }

    public void moveToCurrentRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("moveToCurrentRow");
    }

    public void moveToInsertRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("moveToInsertRow");
    }

    /**
     * Advances to the next row and returns false once no row is left; getObject reads from the row
     * it has moved to.
     */
    public abstract boolean next() throws SQLException;

    public boolean previous() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("previous");
    }

    public void refreshRow() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("refreshRow");
    }

    public boolean relative(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("relative");
    }

    public boolean rowDeleted() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("rowDeleted");
    }

    public boolean rowInserted() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("rowInserted");
    }

    public boolean rowUpdated() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("rowUpdated");
    }

    public void setFetchDirection(int p0) throws SQLException
    {
        // Forward is accepted and ignored, being the only direction; any other value throws.
        if (p0 != FETCH_FORWARD) { throw new SQLFeatureNotSupportedException("setFetchDirection"); }
    }

    public void setFetchSize(int p0) throws SQLException
    {
        // There is no range check: a negative size is stored and returned as given, and nothing in
        // this class fetches by it.
        fetchSize = p0;
    }

    public <T> T unwrap(Class<T> p0) throws SQLException
    {
        // Casts this object when it is of the requested type; otherwise an SQLException names that
        // type.
        if (p0.isInstance(this)) { return p0.cast(this); } throw new SQLException("Not a " + p0.getName());
    }

    /**
     * Column updates by index or by name throw for every value type, matching CONCUR_READ_ONLY
     * from getConcurrency.
     */
    public void updateArray(String p0, java.sql.Array p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateArray(int p0, java.sql.Array p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(String p0, java.sql.Blob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, java.io.InputStream p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBlob(int p0, java.sql.Blob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    public void updateBoolean(String p0, boolean p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateBoolean(int p0, boolean p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    public void updateByte(String p0, byte p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateByte(int p0, byte p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    public void updateBytes(String p0, byte[] p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateBytes(int p0, byte[] p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(String p0, java.sql.Clob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateClob(int p0, java.sql.Clob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    public void updateDate(String p0, java.sql.Date p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDate(int p0, java.sql.Date p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    public void updateDouble(String p0, double p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateDouble(int p0, double p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    public void updateFloat(String p0, float p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateFloat(int p0, float p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    public void updateInt(String p0, int p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateInt(int p0, int p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    public void updateLong(String p0, long p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateLong(int p0, long p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(String p0, java.sql.NClob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, java.io.Reader p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNClob(int p0, java.sql.NClob p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    public void updateNString(String p0, String p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    public void updateNString(int p0, String p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    /**
     * Setting a column to null is refused as well.
     */
    public void updateNull(String p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateNull(int p0) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    public void updateObject(String p0, Object p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(String p0, Object p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int p0, Object p1, int p2) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateObject(int p0, Object p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    public void updateRef(String p0, java.sql.Ref p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRef(int p0, java.sql.Ref p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    public void updateRow() throws SQLException
    {
        // Row-level writes all throw, including insertRow, updateRow, deleteRow, refreshRow and
        // the moves to the insert row and the current row, so no change ever reaches the subclass.
        throw new SQLFeatureNotSupportedException("updateRow");
    }

    public void updateRowId(String p0, java.sql.RowId p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateRowId(int p0, java.sql.RowId p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateShort(String p0, short p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateShort(int p0, short p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    public void updateString(String p0, String p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateString");
    }

    public void updateString(int p0, String p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateString");
    }

    public void updateTime(String p0, java.sql.Time p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTime(int p0, java.sql.Time p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException
    {
        // As with every update method here, neither the column nor the value is looked at before
        // the exception.
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    public boolean wasNull() throws SQLException
    {
        // Answers for the last read made through value(); before any such read it is false.
        return lastNull;
    }

}
