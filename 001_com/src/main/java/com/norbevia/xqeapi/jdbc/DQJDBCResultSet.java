/*
 * Adapts a result set from the query engine to the JDBC ResultSet interface as a forward-only,
 * read-only cursor addressed by 1-based column index. next() pulls one IRow at a time from the
 * wrapped DQResultSet into aRow. Each converting getter calls getObject(int), which reads the
 * column from aRow and records wasNull, then turns the engine's value classes or a String into the
 * requested Java type. Conversion failures become SQLException whose message names the column and
 * the target type. Scrolling, column labels, updates, warnings and calendar-aware getters throw
 * SQLException, and close() releases the wrapped set.
 */
package com.norbevia.xqeapi.jdbc;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.BinaryValue;
import com.norbevia.xqe.data.values.BlobValue;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.ClobValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqeapi.DQResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no row until next() has been called, so any converting getter used before that fails with
 * 'No row found.' from getObject(int).
 */
public class DQJDBCResultSet implements ResultSet {
	
    /**
     * Prefix of every conversion error message; each getter appends the column index, the target
     * type and the cause's message, e.g. 'Cannot convert column 3 to int. ' followed by the
     * parser's text.
     */
    private static final String CANNOT_CONVERT_COLUMN = "Cannot convert column ";
    /**
     * Thrown inside a getter when the column's value class has no conversion to the requested
     * type; the getter's generic catch wraps it, so the caller sees e.g. 'Cannot convert column 2
     * to date. Illegal conversion'.
     */
    private static final String ILLEGAL_CONVERSION = "Illegal conversion";
	/**
	 * Engine result set being read; assigned by the constructor and set to null by close(), which
	 * is how a second close() knows to skip the release.
	 */
	private DQResultSet dqResultSet;
	/**
	 * True when the last column read through getObject(int) was null; getters that return a fixed
	 * value without calling getObject leave it unchanged.
	 */
	private boolean wasNull=false;;
	/**
	 * Current row: null before the first next() and after next() has returned false; only next()
	 * assigns it, and every getter reads from it.
	 */
	private IRow aRow=null;
		
	/**
	 * Only stores the engine set; nothing is read from it until next() or getMetaData() is called.
	 */
	public DQJDBCResultSet(DQResultSet dResultSet){
		this.dqResultSet=dResultSet;
	}

	/**
	 * Answers false for any interface, so callers cannot reach the engine set through the JDBC
	 * wrapper mechanism.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	/**
	 * Returns null for any interface rather than throwing.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	/**
	 * The cursor moves only forward through next(); absolute, relative, first, last, previous and
	 * the before/after positioning calls all throw.
	 */
	public boolean absolute(int row) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void afterLast() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void beforeFirst() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Both clearWarnings and getWarnings throw, so a caller that polls warnings gets an
	 * SQLException rather than null.
	 */
	public void clearWarnings() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void close() throws SQLException {
		try {
			// The null check makes close() idempotent: the first call releases the engine set and
			// drops the reference, later calls do nothing.
			if (dqResultSet != null) {
				dqResultSet.release();
				dqResultSet=null;
			}
		} catch (Exception e) {
			// Any failure inside release() is rethrown with its message kept and the original
			// exception as cause; dqResultSet is then still set, so close() can be retried.
			throw new SQLException(e.getMessage(),e);
		}
	}

	public void deleteRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * No label-to-index lookup exists, so every String-label getter in this class throws and
	 * columns must be read by their 1-based index.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean first() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}
	
	public Array getArray(int columnIndex) throws SQLException {
		try {
			// Goes through getObject(int) so the row check, the index check and the wasNull update
			// happen the same way as for every other converting getter.
			Object obj = getObject(columnIndex);
			
			// A Java null or an engine NullValue both map to a null Array, as JDBC expects for SQL
			// NULL.
			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			if (!ArrayValue.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);
			// The cast expects the object inside an ArrayValue to be a java.sql.Array; any other
			// object raises ClassCastException, which the generic catch reports with the 'to
			// array' message.
			return (Array) ((ArrayValue) obj).getObject();
		}
		catch(SQLException $e){
			throw $e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to array. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}
	
	public Array getArray(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Stream accessors throw; large values are reached through getBlob, getClob or getBytes
	 * instead.
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			// The null check comes before any type check so a SQL NULL gives null instead of being
			// treated as an illegal conversion.
			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			// Numeric engine values supply their own BigDecimal, so no text formatting or parsing
			// happens on this path.
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getBigDecimal();
			if (String.class.isInstance(obj)) {
				// A US number format with BigDecimal parsing makes parse() return a BigDecimal and
				// read '.' as the decimal point and ',' as a grouping separator whatever the JVM's
				// default locale, so ' +1,234.50 ' becomes 1234.50 after the trim and sign strip
				// below.
				DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
				df.setParseBigDecimal(true); 
				
				String aBigDecimalString = (String)obj;
				// Trimming happens before the sign check; an empty or all-blank string makes
				// charAt(0) throw StringIndexOutOfBoundsException, which surfaces as the 'to
				// bigDecimal' conversion error.
				aBigDecimalString = aBigDecimalString.trim();
				
				// Beware that Java doesn't interpret the leading '+' sign in a number string!!
				if (aBigDecimalString.charAt(0) == '+')
					aBigDecimalString = aBigDecimalString.substring(1);
			
					try {
						// parse(String) stops at the first character it cannot use and fails only
						// when nothing at the start is numeric, so '12abc' yields 12 while 'abc'
						// goes to the catch below.
						BigDecimal bd = (java.math.BigDecimal) df.parse(aBigDecimalString);
						return bd;
					}
					catch(Exception e)
					{
						// Replaces the parser's ParseException, so the caller reads 'Illegal
						// conversion' after the column prefix rather than the parser's own text.
						throw new Exception(ILLEGAL_CONVERSION);
					}
			}
			// Reached by booleans, dates and every other value class that is neither numeric nor a
			// String.
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to bigDecimal. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			BigDecimal bd;
			
			if (obj == null) return null;
			if (NumericValue.class.isInstance(obj)) {
				bd = ((NumericValue) obj).getBigDecimal();
				return bd;
			}
			if (String.class.isInstance(obj)) {
				// Same US-locale parsing as the single-argument getBigDecimal, including the trim
				// and the '+' strip, before the scale is applied.
				DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
				df.setParseBigDecimal(true); 
				
				String aBigDecimalString = (String)obj;
				aBigDecimalString = aBigDecimalString.trim();
				
				// Beware that Java doesn't interpret the leading '+' sign in a number string!!
				if (aBigDecimalString.charAt(0) == '+')
					aBigDecimalString = aBigDecimalString.substring(1);
			
					try {
						bd = (java.math.BigDecimal) df.parse(aBigDecimalString);
					}
					catch(Exception e)
					{
						throw new Exception(ILLEGAL_CONVERSION);
					}
			}
			else
				throw new Exception(ILLEGAL_CONVERSION);
			// ROUND_DOWN truncates toward zero: '12.3456' with scale 2 gives 12.34, '-12.3456'
			// gives -12.34, and scale 3 on '12.3' pads to 12.300.
			return bd.setScale(scale,java.math.BigDecimal.ROUND_DOWN);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to bigDecimal with scale. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			// SQL NULL maps to a null Blob before the type check, so a null column never counts as
			// an illegal conversion.
			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			if (!BlobValue.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);
			// Returns the Blob held inside the BlobValue; an inner object that is not a
			// java.sql.Blob raises ClassCastException and is reported as the 'to blob' error.
			return (Blob) ((BlobValue) obj).getObject();
		}
		catch(SQLException $e){
			throw $e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to blob. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			// return false if null
			if (obj == null || NullValue.class.isInstance(obj))
				return false;

			if (BooleanValue.class.isInstance(obj))
				return ((BooleanValue) obj).getBoolean();

			// A number counts as false only when isZero() reports zero; any other numeric value is
			// true.
			if (NumericValue.class.isInstance(obj)) 
				return !((NumericValue) obj).isZero();

			// Strings are compared exactly with '0' without trimming or parsing: '0' is false,
			// while '1', 'false', ' 0' and '0.0' are all true.
			if (String.class.isInstance(obj)) 
				return !((String) obj).toString().equals("0");
			
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to boolean. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public byte getByte(int columnIndex) throws SQLException {
		return 0;
	}

	public byte getByte(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			if (obj == null || NullValue.class.isInstance(obj))
				return null;

			// Binary columns return their raw bytes; numeric columns fall through to
			// NumericValue's own byte form below, and any other class is an illegal conversion.
			if (BinaryValue.class.isInstance(obj))
				return ((BinaryValue) obj).getByteArray();

			if (!NumericValue.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);

			return ((NumericValue) obj).getByteArray();
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to byte array. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Clob getClob(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			if (!ClobValue.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);

			// The ClobValue itself is returned as the Clob, which compiles only because the class
			// is a Clob; unlike getBlob and getArray, no inner object is unwrapped.
			return (ClobValue) obj;
		}
		catch(SQLException $e){
			throw $e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to clob. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public Clob getClob(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Concurrency, holdability and the cursor name are not reported and throw; the set is
	 * read-only by construction since every update method throws too.
	 */
	public int getConcurrency() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public String getCursorName() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Date getDate(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			// Native date values use the engine's own JDBC conversion; a String must be in the
			// 'yyyy-[m]m-[d]d' form that Date.valueOf accepts, otherwise IllegalArgumentException
			// becomes the 'to date' error.
			if (DateValue.class.isInstance(obj)) 
				return ((DateValue) obj).getJdbcDate();
			if (!String.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);
			
			return java.sql.Date.valueOf((String)obj);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to date. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public Date getDate(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Calendar-aware date, time and timestamp getters all throw; only the plain index forms
	 * convert values.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public double getDouble(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			// A SQL NULL reads as 0, the JDBC default for numeric getters; wasNull() afterwards
			// tells it apart from a stored zero.
			if (obj == null || NullValue.class.isInstance(obj))
				return 0;
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getDouble();
			// Double.valueOf ignores surrounding whitespace and accepts forms such as '1e3'
			// (1000.0) and 'NaN'; a malformed string raises NumberFormatException, reported as
			// 'Cannot convert column N to double.' followed by the parser's message.
			if (String.class.isInstance(obj)) 
				return Double.valueOf((String)obj).doubleValue();
			
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to double. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public double getDouble(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public int getFetchDirection() throws SQLException {
		return 0;
	}

	public int getFetchSize() throws SQLException {
		return 0;
	}

	public float getFloat(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			if (obj == null || NullValue.class.isInstance(obj))
				return 0;
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getFloat();
			// Float.valueOf parses like Double.valueOf but rounds to float precision, so '0.1'
			// yields the float nearest to 0.1, not the double.
			if (String.class.isInstance(obj)) 
				return Float.valueOf((String)obj).floatValue();
			
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to float. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public float getFloat(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public int getHoldability() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public int getInt(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			if (obj == null || NullValue.class.isInstance(obj))
				return 0;
			// Narrowing the engine's number to an int is left to NumericValue.getInteger().
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getInteger();
			// Integer.valueOf accepts an optional sign but no whitespace or decimal point: '+42'
			// gives 42, while '42 ', '4.2' and '3000000000' throw NumberFormatException and come
			// back as the 'to int' error.
			if (String.class.isInstance(obj)) 
				return Integer.valueOf((String)obj).intValue();
			
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to int. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public int getInt(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public long getLong(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			if (obj == null || NullValue.class.isInstance(obj))
				return 0;
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getLong();
			// Same parsing rules as the int case but with a 64-bit range, so '3000000000' succeeds
			// here while it fails in getInt.
			if (String.class.isInstance(obj)) 
				return Long.valueOf((String)obj).longValue();
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to long. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public long getLong(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Builds a new metadata wrapper on each call from the engine set's metadata; it does not
		// touch aRow, so it works before the first next().
		return new DQJDBCResultSetMetaData(dqResultSet.getMetadata());
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public String getNString(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public String getNString(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Reads a column of the row that the last next() call moved to, so every getter on the same
	 * row sees the same row.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		try {
			// The current row is held in aRow, which only next() replaces.

			if(aRow==null){
				// Reached before the first next() and again once next() has returned false.
				throw new SQLException("No row found.");
			}

			// Indexes are 1-based as in JDBC: with 4 columns, index 4 reads getColumn(3), and
			// index 5 is rejected here with 'Invalid columnIndex: 5'.
			if (columnIndex > aRow.getNumColumns())
				throw new SQLException("Invalid columnIndex: " + columnIndex);
			
			// Reset on every read so wasNull() reflects only this column, never an earlier null
			// one.
			wasNull=false;
			if(aRow.getColumn(columnIndex-1).isNull()){
				wasNull=true;
			}
			// Returns the engine's value object itself, not a Java primitive or String; the typed
			// getters branch on its class to convert it.
			return aRow.getColumn(columnIndex-1);
		}
		catch (Exception e) {
			// The two SQLExceptions thrown above land here too and are wrapped again with the same
			// message, so callers see 'No row found.' or 'Invalid columnIndex: N' as the message
			// either way.
			throw new SQLException(e.getMessage(),e);
		}
	}

	public Object getObject(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return null;
	}

	public Ref getRef(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public int getRow() throws SQLException {
		return 0;
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public short getShort(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			if (obj == null || NullValue.class.isInstance(obj))
				return 0;
			if (NumericValue.class.isInstance(obj)) 
				return ((NumericValue) obj).getShort();
			// Short.valueOf accepts only -32768 to 32767, so '40000' throws NumberFormatException
			// and is reported as the 'to short' error.
			if (String.class.isInstance(obj)) 
				return Short.valueOf((String)obj).shortValue();
			throw new Exception(ILLEGAL_CONVERSION);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to short. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public short getShort(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * No owning Statement is kept by this class, so there is nothing to return and the call
	 * throws.
	 */
	public Statement getStatement() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public String getString(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			if (obj == null)
				return null;
			// Engine values render themselves through Value.getString(); only objects that are not
			// a Value fall back to toString().
			if (obj instanceof Value)
				return ((Value) obj).getString();

			return obj.toString();
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to string. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public String getString(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Time getTime(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);
			
			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			// Native time values come straight from TimeValue; any other class except String is
			// rejected before parsing.
			if (TimeValue.class.isInstance(obj)) 
				return ((TimeValue) obj).getTime();
			if (!String.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);
			
			// Time.valueOf needs the 'hh:mm:ss' form; fractions of a second or any other layout
			// throw IllegalArgumentException, reported as the 'to time' error.
			return java.sql.Time.valueOf((String)obj);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to time. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public Time getTime(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		try {
			Object obj = getObject(columnIndex);

			if (obj == null || NullValue.class.isInstance(obj))
				return null;
			if (TimestampValue.class.isInstance(obj)) 
				return ((TimestampValue) obj).getTimestamp();
			if (!String.class.isInstance(obj)) 
				throw new Exception(ILLEGAL_CONVERSION);
			// Timestamp.valueOf needs 'yyyy-[m]m-[d]d hh:mm:ss[.f...]' with up to nine fractional
			// digits; a date without a time part throws IllegalArgumentException, reported as the
			// 'to timestamp' error.
			return java.sql.Timestamp.valueOf((String)obj);
		}
		catch(SQLException e){
			throw e;
		} catch (Exception e) {
			String errorMsg = CANNOT_CONVERT_COLUMN + columnIndex + " to timestamp. ";
			throw new SQLException(errorMsg + e.getMessage(), e);
		}
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public int getType() throws SQLException {
		return 0;
	}

	public URL getURL(int columnIndex) throws SQLException {
		return null;
	}

	public URL getURL(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void insertRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean isAfterLast() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean isBeforeFirst() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public boolean isFirst() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean isLast() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean last() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * next() moves the cursor to the following row, if there is one, and holds it in aRow for
	 * the getters.
	 */
	public boolean next() throws SQLException {
		try {
			// hasNext() is asked first so the end of the data clears aRow, making later getters
			// throw 'No row found.' instead of reading the last row again.
			if (!dqResultSet.hasNext()) {
				aRow = null;
				return false;
			}
			aRow = dqResultSet.next();
			// A null row from the engine is also treated as the end: next() returns false and aRow
			// stays null.
			return aRow != null;
		}
		catch (Exception e) {
			// Engine failures reach the caller as SQLException with the original exception as
			// cause and its message kept.
			throw new SQLException(e.getMessage(),e);
		}
	}

	public boolean previous() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void refreshRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean relative(int rows) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean rowDeleted() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean rowInserted() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean rowUpdated() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Fetch direction and size cannot be changed; their getters return 0.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void setFetchSize(int rows) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Every update method, by index or by label, throws: the set is read-only and has no insert
	 * row to move to.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateRow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public boolean wasNull() throws SQLException {
		// Reports only the most recent getObject(int) read, which each converting getter performs
		// first, so call it right after the getter whose result it should describe.
		return wasNull;
	}

	/**
	 * Typed lookups through a Class argument throw; callers convert through the specific getters
	 * such as getInt or getDate instead.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

}
