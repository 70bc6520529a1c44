package com.ibm.datatools.dwe.security.api;

import com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider;
import com.ibm.datatools.dwe.security.impl.Columns;
import com.ibm.datatools.dwe.security.impl.Tables;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;

/**
 * Connects security metadata requests to the tables of the common repository, a JDBC database.
 * The factory made last by {@link #getInstance} or {@link SecRepository} is the shared one that
 * {@link #getRequest()} serves.
 */
public class CSSecRepoFactory {

	/** Factory status: ready. */
	public static final int FACTORY_OK = 0;
	/** Factory status: no connection settings. */
	public static final int FACTORY_NO_SETTINGS = 1;
	/** Factory status: the repository could not be reached. */
	public static final int FACTORY_NO_CONNECTION = 2;

	/** The provider URL of a file repository, before its folder. */
	private static final String FILE_REPOSITORY = "alphabloxfile:";

	/**
	 * Holds the factory constructed last, by either constructor; getRequest serves it, and destroy
	 * clears it only while it is still this one.
	 */
	private static CSSecRepoFactory shared;

	private String driver;
	private String url;
	private String user;
	private String password;
	private String schema;
	private final String auditUID;
	private int factoryStatus;
	private boolean locked;

	CSSecRepoFactory(String driver, String url, String user, String password, String schema, String auditUID) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
		this.schema = schema;
		this.auditUID = auditUID;
		// init runs before the factory becomes shared. A factory that failed still replaces the
		// previous one, and getRequest then returns null.
		init();
		shared = this;
	}

	CSSecRepoFactory(JNDIProvider provider, String auditUID) {
		this.auditUID = auditUID;
		Context ctx = provider == null ? null : provider.getContext();
		if (ctx != null) {
			try {
				// Settings come from the context environment; a missing entry leaves its field
				// null.
				Hashtable<?, ?> env = ctx.getEnvironment();
				driver = (String) env.get("database_driver");
				url = (String) env.get(Context.PROVIDER_URL);
				user = (String) env.get("user");
				password = (String) env.get("password");
				schema = (String) env.get("schema");
				// a file repository keeps its security tables in a database of its own folder
				if (url != null && url.startsWith(FILE_REPOSITORY))
					url = "jdbc:h2:" + new File(url.substring(FILE_REPOSITORY.length()), "security").getPath() + ";AUTO_SERVER=TRUE";
			} catch (Exception e) {
				// Any failure here leaves no URL, so init reports FACTORY_NO_SETTINGS.
				url = null;
			}
		}
		init();
		shared = this;
	}

	/** Makes the factory of the given repository the shared one, and returns it. */
	public static synchronized CSSecRepoFactory getInstance(JNDIProvider provider, String auditUID) {
		return new CSSecRepoFactory(provider, auditUID);
	}

	/** A new global request on the shared factory, or null if there is none. */
	public static synchronized SecMdRequest getRequest() {
		// A factory that could not reach the repository serves no requests.
		if (shared == null || !shared.isFactoryOk())
			return null;
		return new SecMdRequest(shared);
	}

	/** Checks that the repository can be reached and holds the security tables. */
	public synchronized void init() {
		if (url == null || url.length() == 0) {
			factoryStatus = FACTORY_NO_SETTINGS;
			return;
		}
		if (driver != null && driver.length() > 0) {
			try {
				// Loading the class registers drivers that do not register themselves; any failure
				// is ignored.
				Class.forName(driver);
			} catch (Throwable t) {
				// JDBC 4 drivers on the class path register themselves
			}
		}
		// This connection only probes the repository and is closed at once; connect opens a new
		// one on every call.
		try (Connection con = connect()) {
			createMissingTables(con);
			factoryStatus = FACTORY_OK;
		} catch (SQLException e) {
			// Also covers a failure while creating tables; the status stays FACTORY_NO_CONNECTION
			// until init runs again.
			factoryStatus = FACTORY_NO_CONNECTION;
		}
	}

	public boolean isFactoryOk() {
		return factoryStatus == FACTORY_OK;
	}

	public int getFactoryStatus() {
		return factoryStatus;
	}

	public synchronized void destroy() {
		if (shared == this)
			shared = null;
		// Releases the lock flag as well, so a later user is not shut out.
		locked = false;
	}

	String getAuditUID() {
		return auditUID;
	}

	/**
	 * Does not wait: returns false at once if the lock is held, true if this call took it. It is
	 * not re-entrant, so a second lock by the same holder fails.
	 */
	synchronized boolean lock() {
		if (locked)
			return false;
		locked = true;
		return true;
	}

	synchronized boolean unlock() {
		// Reports whether the lock was held, so a caller can detect an unlock that matched no
		// lock.
		boolean was = locked;
		locked = false;
		return was;
	}

	Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	String sqlName(Tables table) {
		// Schema " SEC " and table T give SEC.T; a blank schema leaves the name unqualified.
		return schema == null || schema.trim().length() == 0 ? table.getSqlName() : schema.trim() + "."
				+ table.getSqlName();
	}

	/** Reads every row of the table. */
	List<String[]> load(Connection con, Tables table) throws SQLException {
		List<Columns> cols = table.getColumns();
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.size(); i++)
			sql.append(i == 0 ? "" : ", ").append(cols.get(i).getName());
		sql.append(" FROM ").append(sqlName(table));
		List<String[]> rows = new ArrayList<String[]>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql.toString())) {
			while (rs.next()) {
				String[] row = new String[cols.size()];
				for (int i = 0; i < row.length; i++) {
					String v = rs.getString(i + 1);
					// SQL NULL is read as "", so a load followed by a store turns NULLs into empty
					// strings.
					row[i] = v == null ? "" : v;
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Replaces the rows of the table with the given ones; the caller commits. */
	void store(Connection con, Tables table, List<String[]> rows) throws SQLException {
		List<Columns> cols = table.getColumns();
		try (Statement st = con.createStatement()) {
			// Delete and inserts share the caller's transaction. With auto-commit on, a failure
			// between them leaves the table emptied.
			st.executeUpdate("DELETE FROM " + sqlName(table));
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(sqlName(table)).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(cols.get(i).getName());
			marks.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			for (String[] row : rows) {
				// Each row must hold exactly the column count, in getColumns order.
				for (int i = 0; i < row.length; i++)
					ps.setString(i + 1, row[i]);
				ps.addBatch();
			}
			// An empty list skips the batch, so the table is just left empty.
			if (!rows.isEmpty())
				ps.executeBatch();
		}
	}

	private void createMissingTables(Connection con) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		for (Tables table : Tables.values()) {
			// Existence is checked by the bare name in the configured schema, while creation uses
			// the qualified name.
			if (exists(md, table.getSqlName()))
				continue;
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(sqlName(table)).append(" (");
			List<Columns> cols = table.getColumns();
			for (int i = 0; i < cols.size(); i++) {
				Columns c = cols.get(i);
				// Every column is VARCHAR, with its width taken from its name.
				sql.append(i == 0 ? "" : ", ").append(c.getName()).append(" VARCHAR(").append(width(c)).append(")");
			}
			sql.append(")");
			try (Statement st = con.createStatement()) {
				st.executeUpdate(sql.toString());
			}
		}
	}

	private boolean exists(DatabaseMetaData md, String name) throws SQLException {
		// Tries the name as given and lower-cased, and the schema as given, lower-cased and
		// upper-cased, since databases differ in how they store unquoted names. With no schema
		// set, every schema is searched.
		String[] forms = { name, name.toLowerCase() };
		String sch = schema == null || schema.trim().length() == 0 ? null : schema.trim();
		for (String form : forms) {
			for (String s : sch == null ? new String[] { null } : new String[] { sch, sch.toLowerCase(), sch.toUpperCase() }) {
				try (ResultSet rs = md.getTables(null, s, form, null)) {
					if (rs.next())
						return true;
				}
			}
		}
		return false;
	}

	private static int width(Columns c) {
		String n = c.getName();
		// name and any *_id column get 2560; descr, parameters, pwd_txt and parms_enum get 1000;
		// every other column gets 64.
		if (n.equals("name") || n.endsWith("_id"))
			return 2560;
		if (n.equals("descr") || n.equals("parameters") || n.equals("pwd_txt") || n.equals("parms_enum"))
			return 1000;
		return 64;
	}
}
