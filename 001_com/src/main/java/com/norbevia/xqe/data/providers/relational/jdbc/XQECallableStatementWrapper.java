/*
 * Puts a CallableStatement in front of a JDBC driver's callable statement and forwards each JDBC
 * method to it unchanged, on the caller's thread. The only state is the two final fields set in
 * the constructor, and every forwarding method casts the statement field back to CallableStatement
 * before calling it. Arguments, return values and SQLExceptions pass straight through, so the
 * driver's rules apply exactly as on its own object: bind IN parameters and register OUT
 * parameters before execute, then read OUT values after it. getConnection, unwrap and isWrapperFor
 * are the only methods that look at the wrapper rather than just forwarding.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A CallableStatement that hands every call to the driver's statement; vendor connections extend
 * it to change how a stored procedure's results are read (see OracleConnection). getConnection
 * returns the connection the statement was prepared on, not the driver's own.
 */
public class XQECallableStatementWrapper implements CallableStatement
{
    /**
     * Handed back by getConnection and used for nothing else here, so it can be any Connection
     * object the caller chose, independent of the driver statement's own connection.
     */
    protected final Connection connection;
    /**
     * Declared as Statement but only ever assigned the CallableStatement the constructor receives,
     * which is why each forwarding method casts it back. Being final, with this the only
     * constructor, a subclass can read it but never replace it, so the cast cannot fail on a
     * non-null value.
     */
    protected final Statement statement;

    /**
     * Neither argument is checked. A null statement makes every forwarding method throw
     * NullPointerException at the call after the cast, while a null connection is simply returned
     * by getConnection.
     */
    public XQECallableStatementWrapper(Connection connection, CallableStatement callableStatement)
    {
        this.connection = connection;
        this.statement = callableStatement;
    }

    /**
     * Never consults the driver statement, so it still returns the stored connection after close,
     * where the forwarding methods would report whatever the closed driver statement does.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return this.connection;
    }

    /**
     * Checks the wrapper first. unwrap(CallableStatement.class) and unwrap(Statement.class) both
     * return this wrapper, since it implements both. Only an interface the wrapper lacks, such as
     * a driver-specific one, reaches the driver statement's own unwrap, which decides whether to
     * return itself or throw.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return iface.isInstance(this) ? iface.cast(this) : this.statement.unwrap(iface);
    }

    /**
     * Follows the same order as unwrap, so it is true for any interface the wrapper implements and
     * otherwise gives the driver statement's answer. That keeps the pair consistent for callers
     * that test before unwrapping.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this) || this.statement.isWrapperFor(iface);
    }

    /**
     * Registers an OUT parameter by 1-based position and java.sql.Types code. This has to happen
     * before execute, or the getters below have no value to read for that position.
     */
    @Override
    public void registerOutParameter(int a0, int a1) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1);
    }


    /**
     * The third argument is the scale, the number of digits after the decimal point, which the
     * driver uses for NUMERIC and DECIMAL OUT parameters.
     */
    @Override
    public void registerOutParameter(int a0, int a1, int a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    /**
     * Reports on the last OUT parameter read through any getter here. All getters go to the same
     * driver statement, so the driver's record of that read is what this returns. Call it straight
     * after the getter: getInt(2) returning 0 followed by wasNull() tells a SQL NULL from a stored
     * zero.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return ((CallableStatement) statement).wasNull();
    }


    /**
     * The index getters read OUT parameters by 1-based position after execute. Object-returning
     * ones such as this give null for SQL NULL, while the primitive ones that follow give false or
     * 0.
     */
    @Override
    public String getString(int a0) throws SQLException {
        return ((CallableStatement) statement).getString(a0);
    }


    /**
     * Returns false both for SQL NULL and for a stored false, so only wasNull tells them apart.
     */
    @Override
    public boolean getBoolean(int a0) throws SQLException {
        return ((CallableStatement) statement).getBoolean(a0);
    }


    @Override
    public byte getByte(int a0) throws SQLException {
        return ((CallableStatement) statement).getByte(a0);
    }


    @Override
    public short getShort(int a0) throws SQLException {
        return ((CallableStatement) statement).getShort(a0);
    }


    /**
     * Returns 0 for SQL NULL as well as for a real zero, with wasNull deciding which it was.
     */
    @Override
    public int getInt(int a0) throws SQLException {
        return ((CallableStatement) statement).getInt(a0);
    }


    @Override
    public long getLong(int a0) throws SQLException {
        return ((CallableStatement) statement).getLong(a0);
    }


    @Override
    public float getFloat(int a0) throws SQLException {
        return ((CallableStatement) statement).getFloat(a0);
    }


    @Override
    public double getDouble(int a0) throws SQLException {
        return ((CallableStatement) statement).getDouble(a0);
    }


    /**
     * The second argument fixes the scale of the returned value. JDBC marks this two-argument form
     * deprecated, and the one-argument overload further down keeps the scale the driver reports.
     */
    @Override
    public BigDecimal getBigDecimal(int a0, int a1) throws SQLException {
        return ((CallableStatement) statement).getBigDecimal(a0, a1);
    }


    @Override
    public byte[] getBytes(int a0) throws SQLException {
        return ((CallableStatement) statement).getBytes(a0);
    }


    /**
     * The date and time getters without a Calendar leave the time zone to the driver. The Calendar
     * overloads further down supply one.
     */
    @Override
    public Date getDate(int a0) throws SQLException {
        return ((CallableStatement) statement).getDate(a0);
    }


    @Override
    public Time getTime(int a0) throws SQLException {
        return ((CallableStatement) statement).getTime(a0);
    }


    @Override
    public Timestamp getTimestamp(int a0) throws SQLException {
        return ((CallableStatement) statement).getTimestamp(a0);
    }


    /**
     * The driver chooses the Java type from the SQL type registered for that parameter. The Map
     * overload below maps user-defined SQL types to chosen Java classes instead.
     */
    @Override
    public Object getObject(int a0) throws SQLException {
        return ((CallableStatement) statement).getObject(a0);
    }


    @Override
    public BigDecimal getBigDecimal(int a0) throws SQLException {
        return ((CallableStatement) statement).getBigDecimal(a0);
    }


    @Override
    public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException {
        return ((CallableStatement) statement).getObject(a0, a1);
    }


    @Override
    public Ref getRef(int a0) throws SQLException {
        return ((CallableStatement) statement).getRef(a0);
    }


    @Override
    public Blob getBlob(int a0) throws SQLException {
        return ((CallableStatement) statement).getBlob(a0);
    }


    @Override
    public Clob getClob(int a0) throws SQLException {
        return ((CallableStatement) statement).getClob(a0);
    }


    @Override
    public Array getArray(int a0) throws SQLException {
        return ((CallableStatement) statement).getArray(a0);
    }


    /**
     * The calendar's time zone is used to build the value when the database stores none. A UTC
     * calendar and the JVM's default zone can give dates a day apart for times near midnight.
     */
    @Override
    public Date getDate(int a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getDate(a0, a1);
    }


    @Override
    public Time getTime(int a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getTime(a0, a1);
    }


    @Override
    public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getTimestamp(a0, a1);
    }


    /**
     * The third argument is the SQL type name, which the driver needs for user-defined and REF OUT
     * parameters.
     */
    @Override
    public void registerOutParameter(int a0, int a1, String a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    /**
     * The String-named forms identify a parameter by the procedure's parameter name rather than
     * its position. The driver decides whether named and positional forms can be mixed on one
     * statement.
     */
    @Override
    public void registerOutParameter(String a0, int a1) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1);
    }


    @Override
    public void registerOutParameter(String a0, int a1, int a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    @Override
    public void registerOutParameter(String a0, int a1, String a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    @Override
    public URL getURL(int a0) throws SQLException {
        return ((CallableStatement) statement).getURL(a0);
    }


    /**
     * The setters taking a name bind IN parameters on the same driver statement. A bound value
     * stays in place across executions until it is bound again or clearParameters runs.
     */
    @Override
    public void setURL(String a0, URL a1) throws SQLException {
        ((CallableStatement) statement).setURL(a0, a1);
    }


    /**
     * The second argument is the java.sql.Types code; the driver needs it because a null carries
     * no type of its own.
     */
    @Override
    public void setNull(String a0, int a1) throws SQLException {
        ((CallableStatement) statement).setNull(a0, a1);
    }


    @Override
    public void setBoolean(String a0, boolean a1) throws SQLException {
        ((CallableStatement) statement).setBoolean(a0, a1);
    }


    @Override
    public void setByte(String a0, byte a1) throws SQLException {
        ((CallableStatement) statement).setByte(a0, a1);
    }


    @Override
    public void setShort(String a0, short a1) throws SQLException {
        ((CallableStatement) statement).setShort(a0, a1);
    }


    @Override
    public void setInt(String a0, int a1) throws SQLException {
        ((CallableStatement) statement).setInt(a0, a1);
    }


    @Override
    public void setLong(String a0, long a1) throws SQLException {
        ((CallableStatement) statement).setLong(a0, a1);
    }


    @Override
    public void setFloat(String a0, float a1) throws SQLException {
        ((CallableStatement) statement).setFloat(a0, a1);
    }


    @Override
    public void setDouble(String a0, double a1) throws SQLException {
        ((CallableStatement) statement).setDouble(a0, a1);
    }


    @Override
    public void setBigDecimal(String a0, BigDecimal a1) throws SQLException {
        ((CallableStatement) statement).setBigDecimal(a0, a1);
    }


    @Override
    public void setString(String a0, String a1) throws SQLException {
        ((CallableStatement) statement).setString(a0, a1);
    }


    @Override
    public void setBytes(String a0, byte[] a1) throws SQLException {
        ((CallableStatement) statement).setBytes(a0, a1);
    }


    @Override
    public void setDate(String a0, Date a1) throws SQLException {
        ((CallableStatement) statement).setDate(a0, a1);
    }


    @Override
    public void setTime(String a0, Time a1) throws SQLException {
        ((CallableStatement) statement).setTime(a0, a1);
    }


    @Override
    public void setTimestamp(String a0, Timestamp a1) throws SQLException {
        ((CallableStatement) statement).setTimestamp(a0, a1);
    }


    /**
     * The int length is the number of bytes the driver reads from the stream. The long-length and
     * length-free overloads further down cover larger or unknown sizes.
     */
    @Override
    public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1, a2);
    }


    @Override
    public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1, a2);
    }


    /**
     * The last argument is the scale for decimal target types, or the length for stream and reader
     * values.
     */
    @Override
    public void setObject(String a0, Object a1, int a2, int a3) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2, a3);
    }


    @Override
    public void setObject(String a0, Object a1, int a2) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2);
    }


    /**
     * With no target type given, the driver picks the SQL type from the object's Java class.
     */
    @Override
    public void setObject(String a0, Object a1) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1);
    }


    /**
     * Unlike the byte-stream setters, this length counts characters from the Reader.
     */
    @Override
    public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1, a2);
    }


    @Override
    public void setDate(String a0, Date a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setDate(a0, a1, a2);
    }


    @Override
    public void setTime(String a0, Time a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setTime(a0, a1, a2);
    }


    @Override
    public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setTimestamp(a0, a1, a2);
    }


    /**
     * The third argument names a user-defined or REF type for the SQL NULL being bound.
     */
    @Override
    public void setNull(String a0, int a1, String a2) throws SQLException {
        ((CallableStatement) statement).setNull(a0, a1, a2);
    }


    /**
     * The name-based getters behave like the index ones above, including null versus 0 or false
     * for SQL NULL and the need for wasNull after primitive reads.
     */
    @Override
    public String getString(String a0) throws SQLException {
        return ((CallableStatement) statement).getString(a0);
    }


    @Override
    public boolean getBoolean(String a0) throws SQLException {
        return ((CallableStatement) statement).getBoolean(a0);
    }


    @Override
    public byte getByte(String a0) throws SQLException {
        return ((CallableStatement) statement).getByte(a0);
    }


    @Override
    public short getShort(String a0) throws SQLException {
        return ((CallableStatement) statement).getShort(a0);
    }


    @Override
    public int getInt(String a0) throws SQLException {
        return ((CallableStatement) statement).getInt(a0);
    }


    @Override
    public long getLong(String a0) throws SQLException {
        return ((CallableStatement) statement).getLong(a0);
    }


    @Override
    public float getFloat(String a0) throws SQLException {
        return ((CallableStatement) statement).getFloat(a0);
    }


    @Override
    public double getDouble(String a0) throws SQLException {
        return ((CallableStatement) statement).getDouble(a0);
    }


    @Override
    public byte[] getBytes(String a0) throws SQLException {
        return ((CallableStatement) statement).getBytes(a0);
    }


    @Override
    public Date getDate(String a0) throws SQLException {
        return ((CallableStatement) statement).getDate(a0);
    }


    @Override
    public Time getTime(String a0) throws SQLException {
        return ((CallableStatement) statement).getTime(a0);
    }


    @Override
    public Timestamp getTimestamp(String a0) throws SQLException {
        return ((CallableStatement) statement).getTimestamp(a0);
    }


    @Override
    public Object getObject(String a0) throws SQLException {
        return ((CallableStatement) statement).getObject(a0);
    }


    @Override
    public BigDecimal getBigDecimal(String a0) throws SQLException {
        return ((CallableStatement) statement).getBigDecimal(a0);
    }


    @Override
    public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException {
        return ((CallableStatement) statement).getObject(a0, a1);
    }


    @Override
    public Ref getRef(String a0) throws SQLException {
        return ((CallableStatement) statement).getRef(a0);
    }


    @Override
    public Blob getBlob(String a0) throws SQLException {
        return ((CallableStatement) statement).getBlob(a0);
    }


    @Override
    public Clob getClob(String a0) throws SQLException {
        return ((CallableStatement) statement).getClob(a0);
    }


    @Override
    public Array getArray(String a0) throws SQLException {
        return ((CallableStatement) statement).getArray(a0);
    }


    @Override
    public Date getDate(String a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getDate(a0, a1);
    }


    @Override
    public Time getTime(String a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getTime(a0, a1);
    }


    @Override
    public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException {
        return ((CallableStatement) statement).getTimestamp(a0, a1);
    }


    @Override
    public URL getURL(String a0) throws SQLException {
        return ((CallableStatement) statement).getURL(a0);
    }


    @Override
    public RowId getRowId(int a0) throws SQLException {
        return ((CallableStatement) statement).getRowId(a0);
    }


    @Override
    public RowId getRowId(String a0) throws SQLException {
        return ((CallableStatement) statement).getRowId(a0);
    }


    @Override
    public void setRowId(String a0, RowId a1) throws SQLException {
        ((CallableStatement) statement).setRowId(a0, a1);
    }


    /**
     * Binds the value as a national character string, which the driver sends in the database's
     * national character set rather than the default one.
     */
    @Override
    public void setNString(String a0, String a1) throws SQLException {
        ((CallableStatement) statement).setNString(a0, a1);
    }


    @Override
    public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setNCharacterStream(a0, a1, a2);
    }


    @Override
    public void setNClob(String a0, NClob a1) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1);
    }


    /**
     * The length tells the driver how many characters to take from the reader. What happens if the
     * reader holds a different number is up to the driver.
     */
    @Override
    public void setClob(String a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1, a2);
    }


    @Override
    public void setBlob(String a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1, a2);
    }


    @Override
    public void setNClob(String a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1, a2);
    }


    @Override
    public NClob getNClob(int a0) throws SQLException {
        return ((CallableStatement) statement).getNClob(a0);
    }


    @Override
    public NClob getNClob(String a0) throws SQLException {
        return ((CallableStatement) statement).getNClob(a0);
    }


    @Override
    public void setSQLXML(String a0, SQLXML a1) throws SQLException {
        ((CallableStatement) statement).setSQLXML(a0, a1);
    }


    @Override
    public SQLXML getSQLXML(int a0) throws SQLException {
        return ((CallableStatement) statement).getSQLXML(a0);
    }


    @Override
    public SQLXML getSQLXML(String a0) throws SQLException {
        return ((CallableStatement) statement).getSQLXML(a0);
    }


    /**
     * The national-character counterparts of getString; they are forwarded the same way, with null
     * for SQL NULL.
     */
    @Override
    public String getNString(int a0) throws SQLException {
        return ((CallableStatement) statement).getNString(a0);
    }


    @Override
    public String getNString(String a0) throws SQLException {
        return ((CallableStatement) statement).getNString(a0);
    }


    @Override
    public Reader getNCharacterStream(int a0) throws SQLException {
        return ((CallableStatement) statement).getNCharacterStream(a0);
    }


    @Override
    public Reader getNCharacterStream(String a0) throws SQLException {
        return ((CallableStatement) statement).getNCharacterStream(a0);
    }


    @Override
    public Reader getCharacterStream(int a0) throws SQLException {
        return ((CallableStatement) statement).getCharacterStream(a0);
    }


    @Override
    public Reader getCharacterStream(String a0) throws SQLException {
        return ((CallableStatement) statement).getCharacterStream(a0);
    }


    @Override
    public void setBlob(String a0, Blob a1) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1);
    }


    @Override
    public void setClob(String a0, Clob a1) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1);
    }


    /**
     * The long length lets a stream larger than Integer.MAX_VALUE bytes be sent, which the int
     * overload above cannot describe.
     */
    @Override
    public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1, a2);
    }


    @Override
    public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1, a2);
    }


    @Override
    public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1, a2);
    }


    /**
     * Without a length, the driver reads the stream as needed until its end. The stream therefore
     * has to stay open until the statement has executed.
     */
    @Override
    public void setAsciiStream(String a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1);
    }


    @Override
    public void setBinaryStream(String a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1);
    }


    @Override
    public void setCharacterStream(String a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1);
    }


    @Override
    public void setNCharacterStream(String a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setNCharacterStream(a0, a1);
    }


    @Override
    public void setClob(String a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1);
    }


    @Override
    public void setBlob(String a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1);
    }


    @Override
    public void setNClob(String a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1);
    }


    /**
     * Asks the driver to convert the OUT value to the given class, for example getObject(1,
     * java.time.LocalDate.class) for a DATE parameter. The driver decides which conversions it
     * supports.
     */
    @Override
    public <T> T getObject(int a0, Class<T> a1) throws SQLException {
        return ((CallableStatement) statement).getObject(a0, a1);
    }


    @Override
    public <T> T getObject(String a0, Class<T> a1) throws SQLException {
        return ((CallableStatement) statement).getObject(a0, a1);
    }


    /**
     * Takes the target type as a SQLType, such as java.sql.JDBCType.DECIMAL, instead of an int
     * code; the last argument is the scale or length as in the int overloads.
     */
    @Override
    public void setObject(String a0, Object a1, SQLType a2, int a3) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2, a3);
    }


    @Override
    public void setObject(String a0, Object a1, SQLType a2) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2);
    }


    /**
     * The SQLType overloads of registerOutParameter mirror the int-code ones above, for example
     * JDBCType.INTEGER in place of Types.INTEGER.
     */
    @Override
    public void registerOutParameter(int a0, SQLType a1) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1);
    }


    @Override
    public void registerOutParameter(int a0, SQLType a1, int a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    @Override
    public void registerOutParameter(int a0, SQLType a1, String a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    @Override
    public void registerOutParameter(String a0, SQLType a1) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1);
    }


    @Override
    public void registerOutParameter(String a0, SQLType a1, int a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    @Override
    public void registerOutParameter(String a0, SQLType a1, String a2) throws SQLException {
        ((CallableStatement) statement).registerOutParameter(a0, a1, a2);
    }


    /**
     * Runs the bound call once and returns the driver's ResultSet unchanged. Nothing here wraps
     * it, so any statement reference that result set keeps is the driver's, not this wrapper.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return ((CallableStatement) statement).executeQuery();
    }


    /**
     * Returns the row count as an int. executeLargeUpdate further down returns a long for counts
     * past Integer.MAX_VALUE.
     */
    @Override
    public int executeUpdate() throws SQLException {
        return ((CallableStatement) statement).executeUpdate();
    }


    /**
     * The index-based setters bind IN parameters by 1-based position, the same slots the OUT
     * registrations above use for INOUT parameters.
     */
    @Override
    public void setNull(int a0, int a1) throws SQLException {
        ((CallableStatement) statement).setNull(a0, a1);
    }


    @Override
    public void setBoolean(int a0, boolean a1) throws SQLException {
        ((CallableStatement) statement).setBoolean(a0, a1);
    }


    @Override
    public void setByte(int a0, byte a1) throws SQLException {
        ((CallableStatement) statement).setByte(a0, a1);
    }


    @Override
    public void setShort(int a0, short a1) throws SQLException {
        ((CallableStatement) statement).setShort(a0, a1);
    }


    @Override
    public void setInt(int a0, int a1) throws SQLException {
        ((CallableStatement) statement).setInt(a0, a1);
    }


    @Override
    public void setLong(int a0, long a1) throws SQLException {
        ((CallableStatement) statement).setLong(a0, a1);
    }


    @Override
    public void setFloat(int a0, float a1) throws SQLException {
        ((CallableStatement) statement).setFloat(a0, a1);
    }


    @Override
    public void setDouble(int a0, double a1) throws SQLException {
        ((CallableStatement) statement).setDouble(a0, a1);
    }


    @Override
    public void setBigDecimal(int a0, BigDecimal a1) throws SQLException {
        ((CallableStatement) statement).setBigDecimal(a0, a1);
    }


    @Override
    public void setString(int a0, String a1) throws SQLException {
        ((CallableStatement) statement).setString(a0, a1);
    }


    @Override
    public void setBytes(int a0, byte[] a1) throws SQLException {
        ((CallableStatement) statement).setBytes(a0, a1);
    }


    @Override
    public void setDate(int a0, Date a1) throws SQLException {
        ((CallableStatement) statement).setDate(a0, a1);
    }


    @Override
    public void setTime(int a0, Time a1) throws SQLException {
        ((CallableStatement) statement).setTime(a0, a1);
    }


    @Override
    public void setTimestamp(int a0, Timestamp a1) throws SQLException {
        ((CallableStatement) statement).setTimestamp(a0, a1);
    }


    @Override
    public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1, a2);
    }


    /**
     * JDBC marks this method deprecated, and it is forwarded like the rest, so whether it works is
     * up to the driver.
     */
    @Override
    public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException {
        ((CallableStatement) statement).setUnicodeStream(a0, a1, a2);
    }


    @Override
    public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1, a2);
    }


    /**
     * Drops every bound parameter value on the driver statement at once, both those set by name
     * and by position.
     */
    @Override
    public void clearParameters() throws SQLException {
        ((CallableStatement) statement).clearParameters();
    }


    @Override
    public void setObject(int a0, Object a1, int a2) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2);
    }


    @Override
    public void setObject(int a0, Object a1) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1);
    }


    /**
     * Returns true when the first result is a ResultSet and false for an update count or no
     * result. Further results are walked with getResultSet, getUpdateCount and getMoreResults, all
     * on the same driver statement.
     */
    @Override
    public boolean execute() throws SQLException {
        return ((CallableStatement) statement).execute();
    }


    /**
     * Adds the current parameter values to the driver's batch as one entry. executeBatch below
     * runs the entries in the order they were added.
     */
    @Override
    public void addBatch() throws SQLException {
        ((CallableStatement) statement).addBatch();
    }


    @Override
    public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1, a2);
    }


    @Override
    public void setRef(int a0, Ref a1) throws SQLException {
        ((CallableStatement) statement).setRef(a0, a1);
    }


    @Override
    public void setBlob(int a0, Blob a1) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1);
    }


    @Override
    public void setClob(int a0, Clob a1) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1);
    }


    @Override
    public void setArray(int a0, Array a1) throws SQLException {
        ((CallableStatement) statement).setArray(a0, a1);
    }


    /**
     * Describes the result columns as the driver knows them. JDBC lets a driver return null when
     * it cannot tell before the statement has executed.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return ((CallableStatement) statement).getMetaData();
    }


    @Override
    public void setDate(int a0, Date a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setDate(a0, a1, a2);
    }


    @Override
    public void setTime(int a0, Time a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setTime(a0, a1, a2);
    }


    @Override
    public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException {
        ((CallableStatement) statement).setTimestamp(a0, a1, a2);
    }


    @Override
    public void setNull(int a0, int a1, String a2) throws SQLException {
        ((CallableStatement) statement).setNull(a0, a1, a2);
    }


    @Override
    public void setURL(int a0, URL a1) throws SQLException {
        ((CallableStatement) statement).setURL(a0, a1);
    }


    /**
     * Reports the count and types of parameter markers as the driver sees them, which depends on
     * the driver's support for parameter metadata.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ((CallableStatement) statement).getParameterMetaData();
    }


    @Override
    public void setRowId(int a0, RowId a1) throws SQLException {
        ((CallableStatement) statement).setRowId(a0, a1);
    }


    @Override
    public void setNString(int a0, String a1) throws SQLException {
        ((CallableStatement) statement).setNString(a0, a1);
    }


    @Override
    public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setNCharacterStream(a0, a1, a2);
    }


    @Override
    public void setNClob(int a0, NClob a1) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1);
    }


    @Override
    public void setClob(int a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1, a2);
    }


    @Override
    public void setBlob(int a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1, a2);
    }


    @Override
    public void setNClob(int a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1, a2);
    }


    @Override
    public void setSQLXML(int a0, SQLXML a1) throws SQLException {
        ((CallableStatement) statement).setSQLXML(a0, a1);
    }


    /**
     * The fourth argument is the scale or length, as in the name-based overload above.
     */
    @Override
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2, a3);
    }


    @Override
    public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1, a2);
    }


    @Override
    public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1, a2);
    }


    @Override
    public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1, a2);
    }


    @Override
    public void setAsciiStream(int a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setAsciiStream(a0, a1);
    }


    @Override
    public void setBinaryStream(int a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setBinaryStream(a0, a1);
    }


    @Override
    public void setCharacterStream(int a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setCharacterStream(a0, a1);
    }


    @Override
    public void setNCharacterStream(int a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setNCharacterStream(a0, a1);
    }


    @Override
    public void setClob(int a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setClob(a0, a1);
    }


    @Override
    public void setBlob(int a0, InputStream a1) throws SQLException {
        ((CallableStatement) statement).setBlob(a0, a1);
    }


    @Override
    public void setNClob(int a0, Reader a1) throws SQLException {
        ((CallableStatement) statement).setNClob(a0, a1);
    }


    @Override
    public void setObject(int a0, Object a1, SQLType a2, int a3) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2, a3);
    }


    @Override
    public void setObject(int a0, Object a1, SQLType a2) throws SQLException {
        ((CallableStatement) statement).setObject(a0, a1, a2);
    }


    /**
     * Returns the update count as a long, so counts above Integer.MAX_VALUE survive. executeUpdate
     * above returns an int.
     */
    @Override
    public long executeLargeUpdate() throws SQLException {
        return ((CallableStatement) statement).executeLargeUpdate();
    }


    /**
     * The SQL-string methods inherited from Statement pass the given SQL to the driver's callable
     * statement as is. JDBC does not allow them on prepared or callable statements, so the
     * driver's SQLException reaches the caller unchanged.
     */
    @Override
    public ResultSet executeQuery(String a0) throws SQLException {
        return ((CallableStatement) statement).executeQuery(a0);
    }


    @Override
    public int executeUpdate(String a0) throws SQLException {
        return ((CallableStatement) statement).executeUpdate(a0);
    }


    /**
     * Closes only the driver statement; the stored connection is left open. Afterwards, forwarding
     * methods see a closed statement, while getConnection, unwrap on the wrapper's own interfaces
     * and isWrapperFor still answer.
     */
    @Override
    public void close() throws SQLException {
        ((CallableStatement) statement).close();
    }


    /**
     * A value of 0 from the driver means there is no limit on the bytes returned for character and
     * binary columns.
     */
    @Override
    public int getMaxFieldSize() throws SQLException {
        return ((CallableStatement) statement).getMaxFieldSize();
    }


    @Override
    public void setMaxFieldSize(int a0) throws SQLException {
        ((CallableStatement) statement).setMaxFieldSize(a0);
    }


    /**
     * 0 means no row limit; with a limit set, rows beyond it are dropped without any error.
     */
    @Override
    public int getMaxRows() throws SQLException {
        return ((CallableStatement) statement).getMaxRows();
    }


    @Override
    public void setMaxRows(int a0) throws SQLException {
        ((CallableStatement) statement).setMaxRows(a0);
    }


    @Override
    public void setEscapeProcessing(boolean a0) throws SQLException {
        ((CallableStatement) statement).setEscapeProcessing(a0);
    }


    @Override
    public int getQueryTimeout() throws SQLException {
        return ((CallableStatement) statement).getQueryTimeout();
    }


    /**
     * The timeout is in seconds, and 0 means no limit. A query that runs past it makes the driver
     * throw from the execute call.
     */
    @Override
    public void setQueryTimeout(int a0) throws SQLException {
        ((CallableStatement) statement).setQueryTimeout(a0);
    }


    /**
     * Can be called from another thread while an execute runs on this one. The wrapper holds no
     * lock, so the request reaches the driver straight away.
     */
    @Override
    public void cancel() throws SQLException {
        ((CallableStatement) statement).cancel();
    }


    /**
     * Returns the driver statement's warning chain, or null when there is none; clearWarnings
     * below empties it.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return ((CallableStatement) statement).getWarnings();
    }


    @Override
    public void clearWarnings() throws SQLException {
        ((CallableStatement) statement).clearWarnings();
    }


    @Override
    public void setCursorName(String a0) throws SQLException {
        ((CallableStatement) statement).setCursorName(a0);
    }


    @Override
    public boolean execute(String a0) throws SQLException {
        return ((CallableStatement) statement).execute(a0);
    }


    @Override
    public ResultSet getResultSet() throws SQLException {
        return ((CallableStatement) statement).getResultSet();
    }


    @Override
    public int getUpdateCount() throws SQLException {
        return ((CallableStatement) statement).getUpdateCount();
    }


    /**
     * Closes the current ResultSet and moves to the next result. It returns false for an update
     * count or for no more results, so loop until it returns false and getUpdateCount() returns
     * -1.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        return ((CallableStatement) statement).getMoreResults();
    }


    @Override
    public void setFetchDirection(int a0) throws SQLException {
        ((CallableStatement) statement).setFetchDirection(a0);
    }


    @Override
    public int getFetchDirection() throws SQLException {
        return ((CallableStatement) statement).getFetchDirection();
    }


    /**
     * Only a hint for how many rows the driver fetches per round trip; 0 lets the driver choose.
     */
    @Override
    public void setFetchSize(int a0) throws SQLException {
        ((CallableStatement) statement).setFetchSize(a0);
    }


    @Override
    public int getFetchSize() throws SQLException {
        return ((CallableStatement) statement).getFetchSize();
    }


    @Override
    public int getResultSetConcurrency() throws SQLException {
        return ((CallableStatement) statement).getResultSetConcurrency();
    }


    @Override
    public int getResultSetType() throws SQLException {
        return ((CallableStatement) statement).getResultSetType();
    }


    @Override
    public void addBatch(String a0) throws SQLException {
        ((CallableStatement) statement).addBatch(a0);
    }


    @Override
    public void clearBatch() throws SQLException {
        ((CallableStatement) statement).clearBatch();
    }


    /**
     * Returns one count per batch entry, in the order added; an entry can be
     * Statement.SUCCESS_NO_INFO (-2). If an entry fails, the driver's BatchUpdateException passes
     * through as is.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        return ((CallableStatement) statement).executeBatch();
    }


    /**
     * The argument is Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS,
     * and it decides whether ResultSets already obtained stay open.
     */
    @Override
    public boolean getMoreResults(int a0) throws SQLException {
        return ((CallableStatement) statement).getMoreResults(a0);
    }


    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return ((CallableStatement) statement).getGeneratedKeys();
    }


    /**
     * The int argument is Statement.RETURN_GENERATED_KEYS or NO_GENERATED_KEYS; the array
     * overloads below name the key columns by position or by name.
     */
    @Override
    public int executeUpdate(String a0, int a1) throws SQLException {
        return ((CallableStatement) statement).executeUpdate(a0, a1);
    }


    @Override
    public int executeUpdate(String a0, int[] a1) throws SQLException {
        return ((CallableStatement) statement).executeUpdate(a0, a1);
    }


    @Override
    public int executeUpdate(String a0, String[] a1) throws SQLException {
        return ((CallableStatement) statement).executeUpdate(a0, a1);
    }


    @Override
    public boolean execute(String a0, int a1) throws SQLException {
        return ((CallableStatement) statement).execute(a0, a1);
    }


    @Override
    public boolean execute(String a0, int[] a1) throws SQLException {
        return ((CallableStatement) statement).execute(a0, a1);
    }


    @Override
    public boolean execute(String a0, String[] a1) throws SQLException {
        return ((CallableStatement) statement).execute(a0, a1);
    }


    @Override
    public int getResultSetHoldability() throws SQLException {
        return ((CallableStatement) statement).getResultSetHoldability();
    }


    /**
     * Reflects only the driver statement, so it turns true after close here or after
     * closeOnCompletion takes effect in the driver.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return ((CallableStatement) statement).isClosed();
    }


    /**
     * Only a hint to the driver's statement pool; the wrapper keeps no pool of its own.
     */
    @Override
    public void setPoolable(boolean a0) throws SQLException {
        ((CallableStatement) statement).setPoolable(a0);
    }


    @Override
    public boolean isPoolable() throws SQLException {
        return ((CallableStatement) statement).isPoolable();
    }


    /**
     * Once set, the driver closes its statement when all the result sets it produced are closed,
     * and isClosed then reports true through this wrapper.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        ((CallableStatement) statement).closeOnCompletion();
    }


    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return ((CallableStatement) statement).isCloseOnCompletion();
    }


    /**
     * The long form of getUpdateCount, returning -1 when the current result is a ResultSet or
     * there are no more results.
     */
    @Override
    public long getLargeUpdateCount() throws SQLException {
        return ((CallableStatement) statement).getLargeUpdateCount();
    }


    @Override
    public void setLargeMaxRows(long a0) throws SQLException {
        ((CallableStatement) statement).setLargeMaxRows(a0);
    }


    @Override
    public long getLargeMaxRows() throws SQLException {
        return ((CallableStatement) statement).getLargeMaxRows();
    }


    /**
     * The long counterpart of executeBatch, with the same order and per-entry meaning.
     */
    @Override
    public long[] executeLargeBatch() throws SQLException {
        return ((CallableStatement) statement).executeLargeBatch();
    }


    @Override
    public long executeLargeUpdate(String a0) throws SQLException {
        return ((CallableStatement) statement).executeLargeUpdate(a0);
    }


    @Override
    public long executeLargeUpdate(String a0, int a1) throws SQLException {
        return ((CallableStatement) statement).executeLargeUpdate(a0, a1);
    }


    @Override
    public long executeLargeUpdate(String a0, int[] a1) throws SQLException {
        return ((CallableStatement) statement).executeLargeUpdate(a0, a1);
    }


    @Override
    public long executeLargeUpdate(String a0, String[] a1) throws SQLException {
        return ((CallableStatement) statement).executeLargeUpdate(a0, a1);
    }


    /**
     * The JDK's default on Statement doubles single quotes and wraps the text, so O'Neil becomes
     * 'O''Neil'. A driver may override this, and its version is the one used here.
     */
    @Override
    public String enquoteLiteral(String a0) throws SQLException {
        return ((CallableStatement) statement).enquoteLiteral(a0);
    }


    /**
     * With the flag false, the JDK default returns a simple identifier such as Sales unchanged and
     * wraps others in double quotes, so my table becomes "my table"; with true it always quotes.
     */
    @Override
    public String enquoteIdentifier(String a0, boolean a1) throws SQLException {
        return ((CallableStatement) statement).enquoteIdentifier(a0, a1);
    }


    /**
     * Under the JDK default, Sales_2 counts as simple and 2Sales does not, because a simple
     * identifier must start with a letter.
     */
    @Override
    public boolean isSimpleIdentifier(String a0) throws SQLException {
        return ((CallableStatement) statement).isSimpleIdentifier(a0);
    }


    /**
     * Like enquoteLiteral but prefixed with N for a national character literal, so O'Neil becomes
     * N'O''Neil' under the JDK default.
     */
    @Override
    public String enquoteNCharLiteral(String a0) throws SQLException {
        return ((CallableStatement) statement).enquoteNCharLiteral(a0);
    }

}
