package com.norbevia.standin.monetdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

/**
 * Stands in for MonetDB's database server {@code mserver5}, which is native and served by neither
 * Debian nor Maven Central. It takes the command line the aurora storage gives {@code mserver5}
 * ({@code --set "mapi_port=N"} with {@code --dbpath=DIR}, or {@code --dbfarm=DIR --dbname=NAME}),
 * keeps the database in H2 files under that folder and serves it on the MAPI port of this
 * machine's loopback through H2's TCP server; the {@code jdbc:monetdb} driver stand-in
 * ({@code nl.cwi.monetdb.jdbc.MonetDriver}) connects there. Like {@code mserver5} it prints its
 * banner and the {@code >} prompt once it listens, and ends when its standard input closes.
 * <p>
 * The database folds unquoted names to lower case, as MonetDB does, and has MonetDB's schema
 * {@code sys} with its catalog table {@code tables} (a view over H2's own catalog); the user is
 * MonetDB's default one, {@code monetdb} with password {@code monetdb}.
 * <p>
 * {@code java -cp CP com.norbevia.standin.monetdb.MServer5StandIn install DIR} writes
 * {@code DIR/bin/mserver5}, a script that starts this class with the current Java and class path:
 * DIR is then the MonetDB install folder ({@code aurora.qls.monetdb.install_dir}).
 */
public final class MServer5StandIn {

	/** H2 settings every connection to a stand-in database uses. */
	public static final String H2_SETTINGS = ";DATABASE_TO_LOWER=TRUE;SCHEMA=sys";
	static final String USER = "monetdb";
	static final String PASSWORD = "monetdb";

	private MServer5StandIn() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && "install".equals(args[0])) {
			System.out.println(install(new File(args[1])));
			return;
		}
		int port = -1;
		String dbPath = null;
		String dbFarm = null;
		String dbName = null;
		for (int i = 0; i < args.length; i++) {
			String arg = unquote(args[i]);
			if ("--set".equals(arg) && i + 1 < args.length) {
				String setting = unquote(args[++i]);
				if (setting.startsWith("mapi_port=")) {
					// Other --set settings are read and dropped, though mserver5 acts on them.
					port = Integer.parseInt(setting.substring("mapi_port=".length()));
				}
			} else if (arg.startsWith("--dbpath=")) {
				dbPath = arg.substring("--dbpath=".length());
			} else if (arg.startsWith("--dbfarm=")) {
				dbFarm = arg.substring("--dbfarm=".length());
			} else if (arg.startsWith("--dbname=")) {
				dbName = arg.substring("--dbname=".length());
			}
		}
		File dbDir;
		if (null != dbPath) {
			dbDir = new File(dbPath);
		} else if (null != dbFarm && null != dbName) {
			dbDir = new File(dbFarm, dbName);
		} else {
			System.err.println("!FATAL: no database given (--dbpath, or --dbfarm with --dbname)");
			System.exit(1);
			return;
		}
		if (port <= 0) {
			System.err.println("!FATAL: no mapi_port set");
			System.exit(1);
			return;
		}
		if (!dbDir.isDirectory() && !dbDir.mkdirs()) {
			System.err.println("!FATAL: cannot create database folder " + dbDir);
			System.exit(1);
			return;
		}
		String name = dbDir.getName();

		// loopback only: read by H2 when its network classes load
		System.setProperty("h2.bindAddress", "127.0.0.1");
		Server server = Server.createTcpServer("-tcpPort", Integer.toString(port),
				"-baseDir", dbDir.getAbsolutePath(), "-ifNotExists").start();
		try {
			createCatalog(port, name);
		} catch (SQLException ex) {
			server.stop();
			System.err.println("!FATAL: " + ex.getMessage());
			System.exit(1);
			return;
		}

		System.out.println("# MonetDB stand-in (SQL served by H2 " + org.h2.engine.Constants.FULL_VERSION + ")");
		System.out.println("# Serving database '" + name + "'");
		System.out.println("# Listens on mapi:monetdb://127.0.0.1:" + port + "/");
		System.out.print(">");
		System.out.flush();

		// runs until the console (standard input) is closed
		InputStream in = System.in;
		byte[] buf = new byte[256];
		while (in.read(buf) >= 0) {
			// console commands are not taken
		}
		server.stop();
		System.exit(0);
	}

	/** The URL of H2's TCP server for the database of the given name on the given port. */
	public static String h2Url(String host, int port, String dbName) {
		return "jdbc:h2:tcp://" + host + ":" + port + "/" + dbName + H2_SETTINGS;
	}

	/** Creates MonetDB's schema sys and its catalog table {@code tables}, if the database lacks them. */
	private static void createCatalog(int port, String dbName) throws SQLException {
		String url = "jdbc:h2:tcp://127.0.0.1:" + port + "/" + dbName + ";DATABASE_TO_LOWER=TRUE";
		try (Connection conn = DriverManager.getConnection(url, USER, PASSWORD);
				Statement st = conn.createStatement()) {
			st.executeUpdate("CREATE SCHEMA IF NOT EXISTS sys");
			// The view has only name, schema_name and type, with H2's type text. MonetDB's
			// sys.tables has more columns, a schema_id in place of schema_name, and a numeric
			// type.
			st.executeUpdate("CREATE VIEW IF NOT EXISTS sys.tables AS SELECT table_name AS name,"
					+ " table_schema AS schema_name, table_type AS type FROM information_schema.tables");
		}
	}

	/** Writes {@code dir/bin/mserver5} starting this class with this Java and class path; returns its path. */
	public static File install(File dir) throws IOException {
		File bin = new File(dir, "bin");
		Files.createDirectories(bin.toPath());
		File script = new File(bin, "mserver5");
		String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
		// absolute entries: the server runs in the install folder
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (classPath.length() > 0) {
				classPath.append(File.pathSeparatorChar);
			}
			classPath.append(new File(entry).getAbsolutePath());
		}
		String text = "#!/bin/sh\n"
				+ "exec " + shellQuote(java) + " -cp " + shellQuote(classPath.toString())
				+ " " + MServer5StandIn.class.getName() + " \"$@\"\n";
		Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
		if (!script.setExecutable(true)) {
			throw new IOException("cannot make " + script + " executable");
		}
		return script;
	}

	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** The aurora storage passes settings wrapped in double quotes ("mapi_port=N"). */
	private static String unquote(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
