/*
 * Wraps a JDBC PreparedStatement so that each failure of the prepared-statement operations defined
 * here is reported to a listener before it reaches the caller. The constructor hands the statement
 * and listener to StatementWrapper and also keeps the statement with its PreparedStatement type.
 * Each method forwards its arguments unchanged to the wrapped statement and returns its result as
 * is. When that call throws SQLException, the method passes the exception to the listener and then
 * rethrows the same object. The wrapper holds no bindings, batches or results of its own; all of
 * that lives in the wrapped statement.
 */
package com.ibm.norbevia.pogo.zipi.impl.wrappers;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A wrapper around PreparedStatement.  It delegates all function to
 * the wrapped {@link PreparedStatement}, but also includes
 * a listener that can be used to respond to any exceptions that the
 * wrapped {@link PreparedStatement} throws.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {

	/**
	 * This is the same object given to the superclass, held with its PreparedStatement type so the
	 * prepared-only calls below can be forwarded without a cast; it is final and assigned once in
	 * the constructor.
	 */
	private final PreparedStatement preparedStatement;
	
	/**
	 * Constructs a new {@link PreparedStatementWrapper} including
	 * a {@link StatementListener} that can be used to respond to
	 * any {@link SQLException} that the underlying {@link PreparedStatement}
	 * might throw.
	 * 
	 * @param preparedStatement The underlying statement that we want to wrap.
	 * @param listener The statement listener that can respond to any exceptions.
	 */
	public PreparedStatementWrapper(
			PreparedStatement preparedStatement,
			StatementListener listener) {
		// The superclass receives the statement and listener first; the listener field read in
		// every catch block below is not declared in this class but inherited from
		// StatementWrapper.
		super(preparedStatement, listener);
		this.preparedStatement = preparedStatement;
	}

	public void addBatch() throws SQLException {
		// Only SQLException is caught in the methods of this class, so an unchecked exception
		// thrown by the driver goes straight to the caller without reaching the listener.
		try {
			// Adds the parameters bound so far to the wrapped statement's batch; a failure here is
			// reported exactly like an execution failure, so the listener learns which step failed
			// only from the exception itself.
			preparedStatement.addBatch();
		}
		catch (SQLException exception) {
			// The listener runs before the rethrow, so it sees the failure before any caller's
			// catch block does; if handleException itself throws an unchecked exception, that one
			// leaves the method in place of the SQLException.
			listener.handleException(exception);
			// Rethrowing the caught object rather than a new one keeps the driver's SQL state,
			// vendor code, chained exceptions and stack trace intact for the caller.
			throw exception;
		}
	}

	public void clearParameters() throws SQLException {
		try {
			preparedStatement.clearParameters();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public boolean execute() throws SQLException {
		try {
			// The boolean is the wrapped statement's answer unchanged: under JDBC, true means the
			// first result is a ResultSet, and false means an update count or no result.
			return preparedStatement.execute();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		try {
			// The ResultSet returned is the wrapped statement's own object, not wrapped here, so
			// failures while reading its rows are not reported to this listener.
			return preparedStatement.executeQuery();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			// The row count passes through untouched; for example, an UPDATE that changes 3 rows
			// returns 3 here.
			return preparedStatement.executeUpdate();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			// Column metadata comes straight from the driver; under JDBC it may be null when the
			// driver cannot describe the result before execution, and only a thrown SQLException
			// reaches the listener.
			return preparedStatement.getMetaData();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			return preparedStatement.getParameterMetaData();
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Parameter indexes are 1-based under JDBC and are not checked here; for INSERT INTO t VALUES
	 * (?, ?), index 2 binds the second placeholder, while an index such as 0 or 3 is left for the
	 * driver to reject, with that rejection going through the listener.
	 */
	public void setArray(int parameterIndex, Array theArray) throws SQLException {
		try {
			preparedStatement.setArray(parameterIndex, theArray);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * The int-length stream setters here and the long-length ones further down forward to
	 * different driver methods; the wrapper never converts one form into the other, so each
	 * reaches the driver exactly as the caller chose.
	 */
	public void setAsciiStream(int parameterIndex, InputStream theInputStream,
			int length) throws SQLException {
		try {
			preparedStatement.setAsciiStream(parameterIndex, theInputStream,
					length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal theBigDecimal)
			throws SQLException {
		try {
			preparedStatement.setBigDecimal(parameterIndex, theBigDecimal);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream theInputStream,
			int length) throws SQLException {
		try {
			preparedStatement.setBinaryStream(parameterIndex, theInputStream,
					length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBlob(int parameterIndex, Blob theBlob) throws SQLException {
		try {
			preparedStatement.setBlob(parameterIndex, theBlob);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBoolean(int parameterIndex, boolean theBoolean)
			throws SQLException {
		try {
			preparedStatement.setBoolean(parameterIndex, theBoolean);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setByte(int parameterIndex, byte theByte) throws SQLException {
		try {
			preparedStatement.setByte(parameterIndex, theByte);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBytes(int parameterIndex, byte[] theBytes)
			throws SQLException {
		try {
			preparedStatement.setBytes(parameterIndex, theBytes);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		try {
			preparedStatement.setCharacterStream(parameterIndex, reader, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setClob(int parameterIndex, Clob theClob) throws SQLException {
		try {
			preparedStatement.setClob(parameterIndex, theClob);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setDate(int parameterIndex, Date theDate) throws SQLException {
		try {
			preparedStatement.setDate(parameterIndex, theDate);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Unlike the two-argument form, this passes cal through, so the driver builds the date using
	 * that calendar's time zone instead of its default one; the same split applies to setTime and
	 * setTimestamp below.
	 */
	public void setDate(int parameterIndex, Date theDate, Calendar cal)
			throws SQLException {
		try {
			preparedStatement.setDate(parameterIndex, theDate, cal);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setDouble(int parameterIndex, double theDouble)
			throws SQLException {
		try {
			preparedStatement.setDouble(parameterIndex, theDouble);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setFloat(int parameterIndex, float theFloat) throws SQLException {
		try {
			preparedStatement.setFloat(parameterIndex, theFloat);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setInt(int parameterIndex, int theInt) throws SQLException {
		try {
			preparedStatement.setInt(parameterIndex, theInt);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setLong(int parameterIndex, long theLong) throws SQLException {
		try {
			preparedStatement.setLong(parameterIndex, theLong);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * sqlType is a java.sql.Types code and is forwarded without checking; which codes are accepted
	 * is up to the driver.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			preparedStatement.setNull(parameterIndex, sqlType);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * typeName is forwarded unchanged for user-defined and REF parameters, whatever sqlType holds.
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		try {
			preparedStatement.setNull(parameterIndex, sqlType, typeName);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * With no target type given, the driver chooses the SQL type from the Java class of theObject.
	 */
	public void setObject(int parameterIndex, Object theObject)
			throws SQLException {
		try {
			preparedStatement.setObject(parameterIndex, theObject);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setObject(int parameterIndex, Object theObject, int targetSqlType)
			throws SQLException {
		try {
			preparedStatement.setObject(parameterIndex, theObject, targetSqlType);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * For DECIMAL or NUMERIC targets, scale is the count of digits after the decimal point; scale
	 * 2 asks for two digits, and any rounding is left to the driver.
	 */
	public void setObject(int parameterIndex, Object theObject,
			int targetSqlType, int scale) throws SQLException {
		try {
			preparedStatement.setObject(parameterIndex, theObject,
					targetSqlType, scale);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setRef(int parameterIndex, Ref theRef) throws SQLException {
		try {
			preparedStatement.setRef(parameterIndex, theRef);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setShort(int parameterIndex, short theShort) throws SQLException {
		try {
			preparedStatement.setShort(parameterIndex, theShort);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Strings pass through as given; setNString below differs only in forwarding to the driver's
	 * national-character method.
	 */
	public void setString(int parameterIndex, String theString)
			throws SQLException {
		try {
			preparedStatement.setString(parameterIndex, theString);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setTime(int parameterIndex, Time theTime) throws SQLException {
		try {
			preparedStatement.setTime(parameterIndex, theTime);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setTime(int parameterIndex, Time theTime, Calendar cal)
			throws SQLException {
		try {
			preparedStatement.setTime(parameterIndex, theTime, cal);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp theTimestamp)
			throws SQLException {
		try {
			preparedStatement.setTimestamp(parameterIndex, theTimestamp);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp theTimestamp,
			Calendar cal) throws SQLException {
		try {
			preparedStatement.setTimestamp(parameterIndex, theTimestamp, cal);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Forwarded in the same try, report, rethrow shape as the other setters; the wrapper adds no
	 * handling specific to this stream type.
	 */
	public void setUnicodeStream(int parameterIndex,
			InputStream theInputStream, int length) throws SQLException {
		try {
			preparedStatement.setUnicodeStream(parameterIndex, theInputStream,
					length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setURL(int parameterIndex, URL theURL) throws SQLException {
		try {
			preparedStatement.setURL(parameterIndex, theURL);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			preparedStatement.setRowId(parameterIndex, x);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		try {
			preparedStatement.setNString(parameterIndex, value);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * The long length is handed over unchanged, so lengths above the int range reach the driver
	 * intact.
	 */
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		try {
			preparedStatement.setNCharacterStream(parameterIndex, value, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			preparedStatement.setNClob(parameterIndex, value);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			preparedStatement.setClob(parameterIndex, reader, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * length is the number of bytes the driver should read; under JDBC a mismatch with the
	 * stream's actual size is reported by the driver as an SQLException, which then goes through
	 * the listener like any other.
	 */
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		try {
			preparedStatement.setBlob(parameterIndex, inputStream, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}

	}

	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			preparedStatement.setNClob(parameterIndex, reader, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		try {
			preparedStatement.setSQLXML(parameterIndex, xmlObject);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			preparedStatement.setAsciiStream(parameterIndex, x, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			preparedStatement.setBinaryStream(parameterIndex, x, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		try {
			preparedStatement.setCharacterStream(parameterIndex, reader, length);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * The overloads without a length leave the driver to read the stream to its end; the wrapper
	 * only hands the stream over, and when it is consumed depends on the driver.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			preparedStatement.setAsciiStream(parameterIndex, x);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			preparedStatement.setBinaryStream(parameterIndex, x);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		try {
			preparedStatement.setCharacterStream(parameterIndex, reader);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		try {
			preparedStatement.setNCharacterStream(parameterIndex, value);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * The reader is passed through unread, so any failure while reading it comes from the driver
	 * and reaches the listener only if it arrives as an SQLException.
	 */
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			preparedStatement.setClob(parameterIndex, reader);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		try {
			preparedStatement.setBlob(parameterIndex, inputStream);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Last of the forwarders; a method that left out the catch block would let its SQLException
	 * reach callers without the listener ever seeing it, so any new PreparedStatement method
	 * should keep the same shape.
	 */
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			preparedStatement.setNClob(parameterIndex, reader);
		}
		catch (SQLException exception) {
			listener.handleException(exception);
			throw exception;
		}
	}

}
