package nl.cwi.monetdb.jdbc;

import com.norbevia.standin.monetdb.MServer5StandIn;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.Csv;

/**
 * Stands in for MonetDB's JDBC driver (not served by Maven Central). It takes
 * {@code jdbc:monetdb://HOST:PORT/DATABASE} URLs and hands the SQL on to the H2 database that the
 * {@code mserver5} stand-in ({@link MServer5StandIn}) serves on that port. MonetDB's bulk load,
 * {@code COPY [N RECORDS] INTO table FROM 'file' USING DELIMITERS 'field', 'record'[, 'quote']
 * NULL AS 'null'}, which H2 lacks, is done here: the file is read with H2's CSV reader and its
 * records inserted into the table; date, time and timestamp fields may be in MonetDB's input forms
 * ({@code 2020-Mar-05}, {@code 13:45:07:250 GMT+01:00}). Every other statement goes to H2 as it is.
 */
public class MonetDriver implements Driver {

	private static final String URL_PREFIX = "jdbc:monetdb:";

	private static final Pattern COPY_INTO = Pattern.compile(
			"\\s*COPY\\s+(?:(\\d+)\\s+RECORDS\\s+)?INTO\\s+(\"(?:[^\"]|\"\")+\"|[\\w.]+)\\s+FROM\\s+'((?:[^']|'')*)'"
					+ "\\s+USING\\s+DELIMITERS\\s+'(.)'\\s*,\\s*'(.+?)'(?:\\s*,\\s*'(.)')?"
					+ "(?:\\s+NULL\\s+AS\\s+'((?:[^']|'')*)')?\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** MonetDB's time input: HH:mm:ss:SSS with a GMT offset, optionally after a date. */
	private static final Pattern MONET_TIME = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2}) ?(\\d{2}:\\d{2}:\\d{2})[:.](\\d{1,9}) ?GMT([+-]\\d{2}:?\\d{2})?|(\\d{2}:\\d{2}:\\d{2})[:.](\\d{1,9}) ?GMT([+-]\\d{2}:?\\d{2})?");

	/** A character type's length, in a CREATE TABLE. */
	private static final Pattern CHAR_LENGTH = Pattern.compile("(?i)\\b((?:VAR)?CHAR|CHARACTER(?: VARYING)?)\\s*\\(\\s*(\\d+)\\s*\\)");
	/** The longest character type H2 takes; MonetDB takes lengths up to 2^31-1. */
	private static final long H2_MAX_LENGTH = 1000000000L;

	private static final DateTimeFormatter MONET_DATE = DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.US);

	static {
		try {
			DriverManager.registerDriver(new MonetDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return null != url && url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		URI uri;
		try {
			uri = new URI(url.substring("jdbc:".length()));
		} catch (URISyntaxException ex) {
			throw new SQLException("Invalid URL: " + url, "08001", ex);
		}
		String host = null == uri.getHost() ? "localhost" : uri.getHost();
		int port = -1 == uri.getPort() ? 50000 : uri.getPort();
		String path = null == uri.getPath() ? "" : uri.getPath();
		String dbName = path.startsWith("/") ? path.substring(1) : path;
		if (dbName.isEmpty()) {
			throw new SQLException("No database given in " + url, "08001");
		}
		Connection h2 = DriverManager.getConnection(MServer5StandIn.h2Url(host, port, dbName),
				info.getProperty("user"), info.getProperty("password"));
		return wrapConnection(h2);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 11;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	private static Connection wrapConnection(final Connection h2) {
		final Connection[] self = new Connection[1];
		self[0] = (Connection) Proxy.newProxyInstance(MonetDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Object result = call(h2, method, args);
						if ("createStatement".equals(method.getName())) {
							return wrapStatement(self[0], h2, (Statement) result);
						}
						return result;
					}
				});
		return self[0];
	}

	private static Statement wrapStatement(final Connection conn, final Connection h2, final Statement st) {
		return (Statement) Proxy.newProxyInstance(MonetDriver.class.getClassLoader(), new Class<?>[] { Statement.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if ("getConnection".equals(name)) {
							return conn;
						}
						if (null != args && args.length >= 1 && args[0] instanceof String
								&& (name.equals("execute") || name.equals("executeUpdate") || name.equals("executeLargeUpdate"))) {
							args[0] = fitLengths((String) args[0]);
							Matcher m = COPY_INTO.matcher((String) args[0]);
							if (m.matches()) {
								long count = copyInto(h2, m);
								if (name.equals("execute")) {
									return Boolean.FALSE;
								}
								return name.equals("executeLargeUpdate") ? (Object) Long.valueOf(count) : (Object) Integer.valueOf((int) count);
							}
						}
						Object result = call(st, method, args);
						return result instanceof ResultSet ? wrapResultSet((Statement) proxy, (ResultSet) result) : result;
					}
				});
	}

	/**
	 * MonetDB gives SUM and AVG of a DOUBLE as a DOUBLE, where H2 gives a DECFLOAT: such columns
	 * read as DOUBLE here.
	 */
	private static ResultSet wrapResultSet(final Statement st, final ResultSet rs) throws SQLException {
		final ResultSetMetaData md = rs.getMetaData();
		final boolean[] decfloat = new boolean[md.getColumnCount() + 1];
		boolean any = false;
		for (int i = 1; i < decfloat.length; i++) {
			decfloat[i] = "DECFLOAT".equalsIgnoreCase(md.getColumnTypeName(i));
			any |= decfloat[i];
		}
		if (!any) {
			return rs;
		}
		final ResultSetMetaData mdProxy = (ResultSetMetaData) Proxy.newProxyInstance(MonetDriver.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (null != args && args.length == 1 && args[0] instanceof Integer && decfloat[(Integer) args[0]]) {
							switch (method.getName()) {
								case "getColumnType":
									return Types.DOUBLE;
								case "getColumnTypeName":
									return "DOUBLE";
								case "getColumnClassName":
									return Double.class.getName();
								case "getPrecision":
									return 53;
								case "getScale":
									return 0;
								default:
									break;
							}
						}
						return call(md, method, args);
					}
				});
		return (ResultSet) Proxy.newProxyInstance(MonetDriver.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if ("getMetaData".equals(name)) {
							return mdProxy;
						}
						if ("getStatement".equals(name)) {
							return st;
						}
						if ("getObject".equals(name) && args.length == 1) {
							int column = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
							if (decfloat[column]) {
								double value = rs.getDouble(column);
								return rs.wasNull() ? null : Double.valueOf(value);
							}
						}
						return call(rs, method, args);
					}
				});
	}

	/** In a CREATE TABLE, cuts character lengths that H2 does not take down to its longest. */
	private static String fitLengths(String sql) {
		if (!sql.trim().regionMatches(true, 0, "CREATE", 0, 6)) {
			return sql;
		}
		Matcher m = CHAR_LENGTH.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String length = Long.parseLong(m.group(2)) > H2_MAX_LENGTH ? Long.toString(H2_MAX_LENGTH) : m.group(2);
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "(" + length + ")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	/** Loads the file that a COPY INTO names into its table; returns the number of records loaded. */
	private static long copyInto(Connection h2, Matcher m) throws SQLException {
		long limit = null == m.group(1) ? -1 : Long.parseLong(m.group(1));
		String table = m.group(2);
		String file = m.group(3).replace("''", "'");
		char fieldSeparator = m.group(4).charAt(0);
		String recordSeparator = m.group(5);
		String quote = m.group(6);
		String nullString = null == m.group(7) ? null : m.group(7).replace("''", "'");
		if (!"\n".equals(recordSeparator) && !"\\n".equals(recordSeparator) && !"\r\n".equals(recordSeparator)) {
			throw new SQLFeatureNotSupportedException("Record separators other than a line end are not taken");
		}

		int[] types;
		try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			types = new int[md.getColumnCount()];
			for (int i = 0; i < types.length; i++) {
				types[i] = md.getColumnType(i + 1);
			}
		}
		String[] names = new String[types.length];
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
		for (int i = 0; i < types.length; i++) {
			names[i] = "c" + i;
			insert.append(i == 0 ? "?" : ", ?");
		}
		insert.append(')');

		Csv csv = new Csv();
		csv.setFieldSeparatorRead(fieldSeparator);
		csv.setFieldDelimiter(null == quote ? '\0' : quote.charAt(0));
		csv.setEscapeCharacter(null == quote ? '\0' : quote.charAt(0));
		csv.setNullString(nullString);
		csv.setPreserveWhitespace(true);

		long count = 0;
		try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
				ResultSet rows = csv.read(reader, names);
				PreparedStatement ps = h2.prepareStatement(insert.toString())) {
			while ((limit < 0 || count < limit) && rows.next()) {
				for (int i = 0; i < types.length; i++) {
					ps.setObject(i + 1, toValue(rows.getString(i + 1), types[i]));
				}
				ps.addBatch();
				count++;
			}
			ps.executeBatch();
		} catch (IOException ex) {
			throw new SQLException("Cannot read " + file + ": " + ex.getMessage(), "42000", ex);
		}
		return count;
	}

	/** A field as H2 takes it: MonetDB's date and time input forms become java.time values, the rest stays text. */
	private static Object toValue(String field, int type) {
		if (null == field) {
			return null;
		}
		switch (type) {
			case Types.DATE:
				try {
					return LocalDate.parse(field, MONET_DATE);
				} catch (DateTimeParseException ex) {
					return field;
				}
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE: {
				Matcher m = MONET_TIME.matcher(field);
				if (!m.matches()) {
					return field;
				}
				boolean hasDate = null != m.group(1);
				String date = hasDate ? m.group(1) : "1970-01-01";
				String time = hasDate ? m.group(2) : m.group(5);
				String fraction = hasDate ? m.group(3) : m.group(6);
				String offset = hasDate ? m.group(4) : m.group(7);
				if (null == offset) {
					offset = "+00:00";
				} else if (offset.length() == 5) {
					offset = offset.substring(0, 3) + ":" + offset.substring(3);
				}
				OffsetDateTime value = OffsetDateTime.parse(date + "T" + time + "." + fraction + offset);
				switch (type) {
					case Types.TIME:
						return value.toLocalTime();
					case Types.TIME_WITH_TIMEZONE:
						return value.toOffsetTime();
					case Types.TIMESTAMP:
						return value.toLocalDateTime();
					default:
						return value;
				}
			}
			default:
				return field;
		}
	}
}
