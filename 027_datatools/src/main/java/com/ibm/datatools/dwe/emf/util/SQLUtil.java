package com.ibm.datatools.dwe.emf.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * JDBC helpers of the EMF to relational mapping: collecting the details of a failed statement,
 * binding a value to a parameter of a given SQL type, and turning a column value into the Java
 * type of the EMF feature it fills.
 */
public class SQLUtil {

	/**
	 * Collects the messages (into <code>errMsgs</code>), SQL states (into <code>sqlStates</code>,
	 * when given) and a one-line summary per exception (into <code>sqlExceptionInfo</code>, when
	 * given) of the exception and every SQLException chained to it, and returns the exception.
	 *
	 * @param numExecuted update count of the failed statement
	 * @param rowsUpdated rows changed before the failure
	 */
	public static Exception handleJDBCExceptions(Exception e, int numExecuted, int rowsUpdated,
			List errMsgs, List sqlStates, List sqlExceptionInfo) {
		// A null exception gives null and adds nothing to the lists.
		if (e == null)
			return null;
		// A non-SQL exception adds only its toString to errMsgs. States and summaries are left
		// untouched.
		if (!(e instanceof SQLException)) {
			if (errMsgs != null)
				errMsgs.add(e.toString());
			return e;
		}
		// The counts line is added only when something ran before the failure. Both counts zero
		// adds nothing.
		if (errMsgs != null && (numExecuted > 0 || rowsUpdated > 0))
			errMsgs.add("statements executed: " + numExecuted + ", rows updated: " + rowsUpdated); //$NON-NLS-1$ //$NON-NLS-2$
		// Walks the whole getNextException chain, so each list gets one entry per chained
		// exception, in chain order.
		for (SQLException sqle = (SQLException) e; sqle != null; sqle = sqle.getNextException()) {
			if (errMsgs != null)
				errMsgs.add(sqle.getMessage());
			if (sqlStates != null)
				sqlStates.add(sqle.getSQLState());
			if (sqlExceptionInfo != null)
				sqlExceptionInfo.add("SQLSTATE=" + sqle.getSQLState() + ", SQLCODE=" + sqle.getErrorCode() //$NON-NLS-1$ //$NON-NLS-2$
						+ ": " + sqle.getMessage()); //$NON-NLS-1$
		}
		return e;
	}

	/**
	 * Binds <code>val</code> to parameter <code>idx</code>, whose SQL type is
	 * <code>jdbcType</code> (a java.sql.Types constant) with the given scale; null binds SQL NULL.
	 */
	public static void setParamObject(PreparedStatement stmt, int idx, int jdbcType, int scale, Object val)
			throws SQLException {
		if (val == null) {
			stmt.setNull(idx, jdbcType);
			return;
		}
		// Enumerators become their int value for numeric columns and their literal otherwise,
		// before the type switch sees them.
		if (val instanceof Enumerator)
			val = isNumeric(jdbcType) ? (Object) Integer.valueOf(((Enumerator) val).getValue()) : ((Enumerator) val).getLiteral();
		switch (jdbcType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CLOB:
				stmt.setString(idx, val.toString());
				return;
			case Types.DECIMAL:
			case Types.NUMERIC:
				BigDecimal bd = (BigDecimal) castToJavaType(val, BigDecimal.class);
				// Rescales only for a positive scale that differs, rounding half up. For example,
				// 2.345 at scale 2 binds as 2.35, and 7 binds as 7.00. A scale of 0 or less binds
				// the value as is.
				stmt.setBigDecimal(idx, scale > 0 && bd.scale() != scale ? bd.setScale(scale, BigDecimal.ROUND_HALF_UP) : bd);
				return;
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.TINYINT:
				// The conversion drops fractions, so "12.9" binds as 12.
				stmt.setInt(idx, ((Integer) castToJavaType(val, Integer.class)).intValue());
				return;
			case Types.BIGINT:
				stmt.setLong(idx, ((Long) castToJavaType(val, Long.class)).longValue());
				return;
			// A java.util.Date is bound through its milliseconds. Any other value falls through to
			// setObject.
			case Types.TIMESTAMP:
				if (val instanceof java.util.Date) {
					stmt.setTimestamp(idx, new java.sql.Timestamp(((java.util.Date) val).getTime()));
					return;
				}
				break;
			case Types.DATE:
				if (val instanceof java.util.Date) {
					stmt.setDate(idx, new java.sql.Date(((java.util.Date) val).getTime()));
					return;
				}
				break;
		}
		// Types not matched above, and non-Date values for DATE and TIMESTAMP, are left to the
		// driver.
		stmt.setObject(idx, val, jdbcType);
	}

	/**
	 * Turns a column value into an instance of <code>type</code> (numbers, booleans, strings,
	 * dates and EMF enumerators); a value already of that type, or of a type not handled, is
	 * returned as is.
	 */
	public static Object castToJavaType(Object value, Class type) {
		if (value == null || type == null || type.isInstance(value))
			return value;
		try {
			// A Clob is read whole as a String, from position 1 where JDBC positions start. It is
			// then converted like any other string.
			if (value instanceof Clob) {
				Clob c = (Clob) value;
				value = c.getSubString(1, (int) c.length());
				if (type.isInstance(value))
					return value;
			}
			if (type == String.class)
				return value.toString();
			if (type == Boolean.class || type == boolean.class) {
				// Any non-zero int part is true, so 0.5 gives false.
				if (value instanceof Number)
					return Boolean.valueOf(((Number) value).intValue() != 0);
				String s = value.toString().trim();
				// Only "true" and "Y" (case ignored) and "1" mean true. "yes" and "0" give false.
				return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s) || "Y".equalsIgnoreCase(s)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (Enumerator.class.isAssignableFrom(type)) {
				if (value instanceof Number) {
					// Looks up a static get(int) or get(String) on the enumerator class. If the
					// method is missing, the catch is reached and the value comes back unchanged.
					Method get = type.getMethod("get", int.class); //$NON-NLS-1$
					return get.invoke(null, Integer.valueOf(((Number) value).intValue()));
				}
				Method get = type.getMethod("get", String.class); //$NON-NLS-1$
				return get.invoke(null, value.toString());
			}
			if (java.util.Date.class.isAssignableFrom(type) && value instanceof java.util.Date)
				return new java.util.Date(((java.util.Date) value).getTime());
			// Every numeric target goes through BigDecimal. Booleans become 1 or 0, and other
			// values are parsed from their trimmed text, so " 42 " works and "abc" ends in the
			// catch.
			BigDecimal num = value instanceof BigDecimal ? (BigDecimal) value
					: value instanceof Boolean ? (((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO)
					: new BigDecimal(value.toString().trim());
			if (type == BigDecimal.class) return num;
			if (type == BigInteger.class) return num.toBigInteger();
			// Narrowing drops fractions and keeps only the low-order bits, so 3.9 gives 3.
			if (type == Integer.class || type == int.class) return Integer.valueOf(num.intValue());
			if (type == Long.class || type == long.class) return Long.valueOf(num.longValue());
			if (type == Short.class || type == short.class) return Short.valueOf(num.shortValue());
			if (type == Byte.class || type == byte.class) return Byte.valueOf(num.byteValue());
			if (type == Double.class || type == double.class) return Double.valueOf(num.doubleValue());
			if (type == Float.class || type == float.class) return Float.valueOf(num.floatValue());
		} catch (Exception e) {
			// not convertible: the value is handed on unchanged
		}
		return value;
	}

	private static boolean isNumeric(int jdbcType) {
		switch (jdbcType) {
			case Types.SMALLINT: case Types.INTEGER: case Types.TINYINT: case Types.BIGINT:
			case Types.DECIMAL: case Types.NUMERIC:
				return true;
		}
		return false;
	}
}
