/*
 * Stand-in for the DB2 JDBC driver (com.ibm.db2.jcc.DB2Driver; IBM's driver is not served by Maven
 * Central, and DB2 can't run here). A DB2 URL jdbc:db2://HOST:PORT/DB (jdbc:db2:DB: a database on
 * localhost:50000) is handed on to the H2 database DB of the H2 TCP server at HOST:PORT, which
 * stands in for the DB2 server (`java -cp h2.jar org.h2.tools.Server -tcp -tcpPort PORT -baseDir DIR
 * -ifNotExists`), in H2's DB2 mode. The connection answers as DB2 LUW (its URL, product name and
 * version, DB2's type names) and the database gets the views of DB2's SYSCAT catalog that the cube
 * server's metadata checks read, over H2's INFORMATION_SCHEMA. As in DB2, VALUE names a column, and
 * a new table's schema is made when it is missing; H2 keeps no table spaces, so the table space
 * a CREATE TABLE names (IN TS) is dropped.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final String PREFIX = "jdbc:db2:";

	/** DB2's name of an H2 type name (the SYSCAT views map the same way). */
	private static final String TYPE_NAME = "CASE %1$s WHEN 'CHARACTER VARYING' THEN 'VARCHAR' WHEN 'NUMERIC' THEN 'DECIMAL'"
			+ " WHEN 'DOUBLE PRECISION' THEN 'DOUBLE' ELSE %1$s END";

	/** The DB2 catalog views, over H2's INFORMATION_SCHEMA. */
	private static final String[] CATALOG = {
			"CREATE SCHEMA IF NOT EXISTS SYSCAT",
			"CREATE VIEW IF NOT EXISTS SYSCAT.SCHEMATA AS SELECT SCHEMA_NAME SCHEMANAME, SCHEMA_OWNER OWNER FROM INFORMATION_SCHEMA.SCHEMATA",
			"CREATE VIEW IF NOT EXISTS SYSCAT.TABLES AS SELECT TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME,"
					+ " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'T' END TYPE,"
					+ " CAST(NULL AS VARCHAR(128)) BASE_TABSCHEMA, CAST(NULL AS VARCHAR(128)) BASE_TABNAME FROM INFORMATION_SCHEMA.TABLES",
			"CREATE VIEW IF NOT EXISTS SYSCAT.COLUMNS AS SELECT TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME, COLUMN_NAME COLNAME,"
					+ " " + String.format(TYPE_NAME, "DATA_TYPE") + " TYPENAME, 'SYSIBM' TYPESCHEMA,"
					+ " CAST(CASE DATA_TYPE WHEN 'SMALLINT' THEN 2 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN 8 WHEN 'DOUBLE PRECISION' THEN 8"
					+ " WHEN 'REAL' THEN 4 WHEN 'DATE' THEN 4 WHEN 'TIMESTAMP' THEN 10"
					+ " ELSE COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, 0) END AS INTEGER) LENGTH,"
					+ " CAST(CASE WHEN DATA_TYPE = 'NUMERIC' THEN NUMERIC_SCALE ELSE 0 END AS SMALLINT) SCALE,"
					+ " CASE WHEN IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END NULLS, ORDINAL_POSITION - 1 COLNO FROM INFORMATION_SCHEMA.COLUMNS",
			"CREATE VIEW IF NOT EXISTS SYSCAT.KEYCOLUSE AS SELECT CONSTRAINT_NAME CONSTNAME, TABLE_SCHEMA TABSCHEMA, TABLE_NAME TABNAME,"
					+ " COLUMN_NAME COLNAME, ORDINAL_POSITION COLSEQ FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
			"CREATE VIEW IF NOT EXISTS SYSCAT.REFERENCES AS SELECT R.CONSTRAINT_NAME CONSTNAME, F.TABLE_SCHEMA TABSCHEMA, F.TABLE_NAME TABNAME,"
					+ " R.UNIQUE_CONSTRAINT_NAME REFKEYNAME, P.TABLE_SCHEMA REFTABSCHEMA, P.TABLE_NAME REFTABNAME"
					+ " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
					+ " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
					+ " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA"
					+ " AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME" };

	/** A CREATE TABLE: the statement without its table space (group 1), the table's schema (group 2). */
	private static final Pattern CREATE_TABLE = Pattern.compile("(?is)\\s*(CREATE\\s+TABLE\\s+(?:([\\w$#@]+)\\.)?.*\\))(?:\\s+IN\\s+[\\w$#@]+)?\\s*");

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// jdbc:db2://host:port/db[:prop=value;...] or jdbc:db2:db; the properties go to the connection
		String rest = url.substring(PREFIX.length());
		// A URL without //host:port goes to the H2 server on localhost:50000 here, whereas the DB2
		// driver opens such a URL as a type 2 connection through the local DB2 client's database
		// catalog.
		String server = "localhost:50000";
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			if (slash < 0) {
				throw new SQLException("Invalid database URL " + url, "08001");
			}
			server = rest.substring(2, slash);
			rest = rest.substring(slash + 1);
		}
		Properties props = new Properties();
		if (info != null) {
			props.putAll(info);
		}
		int colon = rest.indexOf(':');
		if (colon >= 0) {
			for (String setting : rest.substring(colon + 1).split(";")) {
				int eq = setting.indexOf('=');
				if (eq > 0) {
					props.setProperty(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
				}
			}
			rest = rest.substring(0, colon);
		}
		Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + server + "/" + rest + ";MODE=DB2;NON_KEYWORDS=VALUE", props);
		try (Statement stmt = h2.createStatement()) {
			for (String sql : CATALOG) {
				stmt.execute(sql);
			}
		} catch (SQLException e) {
			// a user who may not make the catalog (not an administrator) connects all the same
			if (e.getErrorCode() != org.h2.api.ErrorCode.ADMIN_RIGHTS_REQUIRED) {
				h2.close();
				throw e;
			}
		}
		String db2Url = PREFIX + "//" + server + "/" + rest;
		return (Connection) wrap(h2, DB2Connection.class, new Object[] { null, db2Url });
	}

	/** A view of an H2 object as DB2 shows it; holds[0] is the connection's view, holds[1] the DB2 URL. */
	private static Object wrap(Object target, Class<?> type, Object[] holds) {
		Object view = Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (method.isDefault()) {
					return InvocationHandler.invokeDefault(proxy, method, args);
				}
				if (target instanceof DatabaseMetaData) {
					if (name.equals("getURL")) return holds[1];
					if (name.equals("getDatabaseProductName")) return "DB2/LINUXX8664";
					if (name.equals("getDatabaseProductVersion")) return "SQL11050";
					if (name.equals("getDriverName")) return "DB2 JDBC driver stand-in over H2";
				}
				if (name.equals("getConnection") && holds[0] != null) {
					return holds[0];
				}
				if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
						&& ((String) args[0]).trim().toUpperCase().startsWith("SET CURRENT REFRESH AGE")) {
					// the register picks materialized query tables, which H2 does not hold: nothing to set
					return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
				}
				Matcher create = target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
						? CREATE_TABLE.matcher((String) args[0]) : null;
				if (create != null && create.matches()) {
					if (create.group(2) != null) {
						try (Statement schema = ((Statement) target).getConnection().createStatement()) {
							schema.execute("CREATE SCHEMA IF NOT EXISTS " + create.group(2));
						}
					}
					args = args.clone();
					args[0] = create.group(1);
				}
				Object result;
				try {
					result = method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (target instanceof ResultSetMetaData && name.equals("getColumnTypeName") && result != null) {
					return db2TypeName((String) result);
				}
				Class<?> rt = method.getReturnType();
				if (result != null && (rt == DatabaseMetaData.class || rt == ResultSetMetaData.class || rt == ResultSet.class
						|| Statement.class.isAssignableFrom(rt))) {
					return wrap(result, rt, holds);
				}
				return result;
			}
		});
		if (holds[0] == null) {
			holds[0] = view;
		}
		return view;
	}

	private static String db2TypeName(String h2) {
		switch (h2) {
		case "CHARACTER VARYING": return "VARCHAR";
		case "CHARACTER": return "CHAR";
		case "NUMERIC": return "DECIMAL";
		case "DOUBLE PRECISION": return "DOUBLE";
		default: return h2;
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Only user and password are offered, whatever the URL or info; the DB2 driver lists its
		// other connection properties too.
		return new DriverPropertyInfo[] { new DriverPropertyInfo("user", null), new DriverPropertyInfo("password", null) };
	}

	public int getMajorVersion() {
		return 4;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
