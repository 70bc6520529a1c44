/*
 * Starts an H2 TCP server on a free loopback port and runs ordered tests that share its databases,
 * the temp home folder, the spawned cube server process and its port. Test 1 builds the repository
 * tables by running RepositoryTable in a child JVM. Test 2 drives a naming context over those
 * tables. Test 3 fills the repository through AdminServices and the security utility, then
 * launches CubeServer and waits for Ping to report it online. Tests 4 and 5 query that running
 * server with MDXCommandLine as different users. The order matters: later tests depend on the
 * tables, the process and the port that earlier tests leave behind.
 */
package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.support.SecurityMetadataUtility;
import com.ibm.datatools.dwe.jndiprovider.util.RepositoryTable;
import com.zalnenex.util.PropertyMap;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database repository in the DB2 stand-in (an H2 TCP server on loopback): its tables made by
 * RepositoryTable from the shipped SQL command file, a repository opened over them, and the cube
 * server whose cube and security rules (secsys_level 1) are kept there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseRepositoryTest {

	/**
	 * Class-path folder of the SQL command files that test 3 copies into the repository home.
	 */
	private static final String SQL_DIR = "/com/ibm/datatools/dwe/jndiprovider/dmlsqlfiles/";

	/**
	 * JUnit fills this static folder once for the whole class. It is the cubingservices_home of
	 * every child process and holds the database files under db.
	 */
	@TempDir
	static Path home;

	/**
	 * Started in startDatabase and stopped in stop, after the cube server is killed.
	 */
	private static Server db2;

	/**
	 * JDBC URL of REPODB. Tests replace REPODB with SALESDB to reach the star schema database on
	 * the same server.
	 */
	private static String repoUrl;

	/**
	 * Null until test 3 starts the cube server, which is why stop checks it first.
	 */
	private static Process server;

	/**
	 * Base port chosen by freePorts in test 3. The mdx helper writes it into each client's data
	 * source file, so mdx only works after test 3.
	 */
	private static int port;

	@BeforeAll
	static void startDatabase() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back. The -ifNotExists flag
		// lets the first connection create REPODB or SALESDB under home/db.
		db2 = Server.createTcpServer("-tcpPort", "0", "-baseDir", home.resolve("db").toString(), "-ifNotExists").start();
		repoUrl = "jdbc:db2://localhost:" + db2.getPort() + "/REPODB";
		// Loads the driver class so that DriverManager can serve the jdbc:db2 URLs used by count
		// and by the tests.
		Class.forName("com.ibm.db2.jcc.DB2Driver");
	}

	@AfterAll
	static void stop() throws Exception {
		// Kills the server and waits up to ten seconds before the database goes down, and only if
		// test 3 got far enough to start it.
		if (server != null) server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		db2.stop();
	}

	/**
	 * Builds a child JVM command with the test's own java binary and class path, then
	 * cubingservices_home, the main class and the args, in that order. For example, one arg gives
	 * six entries, with the main class at index 4.
	 */
	private static List<String> java(Path csHome, Class<?> main, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dcubingservices_home=" + csHome, main.getName()));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Runs a program to its end with the given input; its output. */
	private static String run(Path dir, String input, List<String> cmd) throws Exception {
		// The input goes through in.txt so that a program reading stdin gets the given lines and
		// then end of file. Calls made in the same folder overwrite each other's in.txt and
		// out.txt.
		Files.write(dir.resolve("in.txt"), input.getBytes(StandardCharsets.UTF_8));
		// Standard error is merged into standard output, so the returned text holds both.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectInput(dir.resolve("in.txt").toFile()).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Fails the test if the program has not ended within 90 seconds. The output is read only
		// after the program ends.
		assertTrue(p.waitFor(90, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	/**
	 * Opens a new connection on each call and returns the first column of the first row as a long,
	 * so the query must return at least one row.
	 */
	private static long count(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection(repoUrl, "db2admin", "db2pw");
				Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	@Order(1)
	void repositoryTableMakesTheTablesAgainOnEachRun() throws Exception {
		// The properties are written as key=value lines. RepositoryTable gets the file name
		// relative to its working folder, home.
		String props = "url=" + repoUrl + "\nuser=db2admin\npassword=db2pw\nschema=CSREPO\ntablespace=USERSPACE1\n";
		Files.write(home.resolve("conn.properties"), props.getBytes(StandardCharsets.UTF_8));
		run(home, "", java(home, RepositoryTable.class, "conn.properties"));
		// After a fresh build, the lookup values table holds a LOOKUP_ID row whose value is 1.
		assertEquals(1, count("SELECT VALUE FROM CSREPO.ABX_LOOKUP_VALUES WHERE DESCRIPTION = 'LOOKUP_ID'"));
		try (Connection con = DriverManager.getConnection(repoUrl, "db2admin", "db2pw"); Statement st = con.createStatement()) {
			// This row must be gone once the second run makes the tables again.
			st.executeUpdate("INSERT INTO CSREPO.ABX_LOOKUP VALUES (7, NULL, 'x', 2)");
		}
		// the second run drops the tables (with their rows) and makes them again
		run(home, "", java(home, RepositoryTable.class, "conn.properties"));
		assertEquals(0, count("SELECT COUNT(*) FROM CSREPO.ABX_LOOKUP"));
		// After the rebuild, schema CSREPO holds exactly five tables.
		assertEquals(5, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'CSREPO'"));

		// The schema line is removed, so the program reports the missing parameter. The test
		// checks the merged output text, not an exit code.
		Files.write(home.resolve("bad.properties"), props.replace("schema=CSREPO\n", "").getBytes(StandardCharsets.UTF_8));
		String out = run(home, "", java(home, RepositoryTable.class, "bad.properties"));
		assertTrue(out.contains("One or more of the parameters user, password, schema or url was not specified"), out);
	}

	@Test
	@Order(2)
	void aRepositoryOverTheTablesBindsLooksUpListsRenamesAndUnbinds() throws Exception {
		// The name is fully qualified because test 3 uses a different DatabaseServiceProvider
		// class from the repository api package.
		com.ibm.datatools.dwe.jndiprovider.api.DatabaseServiceProvider repo =
				new com.ibm.datatools.dwe.jndiprovider.api.DatabaseServiceProvider(repoUrl, "db2admin", "db2pw", "CSREPO");
		// start must come before getContext. The finally block closes the provider even when an
		// assertion fails.
		repo.start();
		try {
			Context ctx = repo.getContext();
			// The servers subcontext has to exist before servers/cs1 can be bound.
			ctx.createSubcontext("servers");
			PropertyMap props = new PropertyMap();
			props.put("port", "30100");
			ctx.bind("servers/cs1", props);
			// The bound object comes back as a Map, and its port entry is the string that was put
			// in.
			assertEquals("30100", ((Map<?, ?>) ctx.lookup("servers/cs1")).get("port"));
			// After the rename, listing servers yields only cs2, which shows that cs1 is gone.
			ctx.rename("servers/cs1", "servers/cs2");
			NamingEnumeration<NameClassPair> list = ctx.list("servers");
			assertEquals("cs2", list.next().getName());
			assertFalse(list.hasMore());
			ctx.unbind("servers/cs2");
			// Once unbound, the name is unknown to lookup and the listing is empty. The empty
			// subcontext is then destroyed so the repository ends without it.
			assertThrows(NameNotFoundException.class, () -> ctx.lookup("servers/cs2"));
			assertFalse(ctx.list("servers").hasMore());
			ctx.destroySubcontext("servers");
		} finally {
			repo.close();
		}
	}

	/** MDXCommandLine's answer to the statement for the user, once its catalog lists the cube. */
	private static String mdx(String user, String password, String statement) throws Exception {
		// Each user gets a separate client folder, so users' data source files and in/out files
		// never clash.
		Path client = Files.createDirectories(home.resolve("client-" + user));
		// The data source named cs1 points at localhost, the server's base port and this user's
		// credentials.
		Files.write(client.resolve("csdatasources.xml"), ("<csdatasources><DataSource name=\"cs1\" host=\"localhost\" port=\""
				+ port + "\" user=\"" + user + "\" pwd=\"" + password + "\"/></csdatasources>").getBytes(StandardCharsets.UTF_8));
		// The call is retried for up to 60 seconds because the server may not list the cube yet.
		// It stops early once the catalog line for Sales appears, or on an AUTH_ERROR that no
		// retry would change. The last output is returned either way and the caller asserts on it.
		long end = System.currentTimeMillis() + 60000;
		String out;
		do {
			// The statement plus a newline becomes stdin, and cs1 is the data source name
			// argument.
			out = run(client, statement + "\n", java(client, com.ibm.cubeservices.mdx.api.MDXCommandLine.class, "cs1"));
		} while (!out.contains("Cube[0] Name: Sales => Number of Dimensions/Hierarchies: 3") && !out.contains("AUTH_ERROR")
				&& System.currentTimeMillis() < end);
		return out;
	}

	@Test
	@Order(3)
	void cubeServerRunsTheCubeOfTheDatabaseRepository() throws Exception {
		// the DB2 catalog of the star schema, the users the database knows, the repository's SQL command files
		try (Connection con = DriverManager.getConnection(repoUrl.replace("REPODB", "SALESDB"), "db2admin", "db2pw");
				Reader sql = new InputStreamReader(DatabaseRepositoryTest.class.getResourceAsStream("sales.sql"), StandardCharsets.UTF_8);
				Statement st = con.createStatement()) {
			// sales.sql is loaded from the test class's package into SALESDB, which is created on
			// this first connection. ALICE becomes a database user whose password tests 4 and 5
			// pass to mdx.
			RunScript.execute(con, sql);
			st.execute("CREATE USER ALICE PASSWORD 'alicepw'");
		}
		// Both command files are copied under home/repository/dmlsqlfiles. The provider below is
		// given db2v9.dmlsql.
		Path sqlDir = Files.createDirectories(home.resolve("repository/dmlsqlfiles"));
		for (String file : new String[] { "db2v9.dmlsql", "db2_zos.dmlsql" })
			Files.copy(DatabaseRepositoryTest.class.getResourceAsStream(SQL_DIR + file), sqlDir.resolve(file));
		Files.copy(DatabaseRepositoryTest.class.getResourceAsStream("sales.xml"), home.resolve("sales.xml"));
		// Points the server's repository at REPODB with schema CSREPO and enables the DB2 driver,
		// so the child server reads the tables filled below.
		Files.write(home.resolve("cubeserver.xml"), ("<cubeserver><repository type=\"db\" enabled=\"true\" db_url=\"" + repoUrl
				+ "\" db_id=\"db2v9\" db_username=\"db2admin\" db_password=\"db2pw\" db_schema=\"CSREPO\""
				+ " db_jdbc_driver=\"com.ibm.db2.jcc.DB2Driver\"/><JDBCDriver classname=\"com.ibm.db2.jcc.DB2Driver\" enabled=\"true\"/>"
				+ "</cubeserver>").getBytes(StandardCharsets.UTF_8));
		// a user of the rules kept in the repository: limited to the North stores (and their total)
		Files.write(home.resolve("security.xml"), ("<securityMetadata><cube name=\"Sales\"><role name=\"NorthOnly\">"
				+ "<hierarchy name=\"[Sales].[Store].[Store]\" access=\"allowed\" set=\"{[Store].[All Stores], [Store].[North]}\"/>"
				+ "</role></cube></securityMetadata>").getBytes(StandardCharsets.UTF_8));

		// The port must be known before createServerParams stores it, and mdx later reads the same
		// field.
		port = freePorts();
		// Gives the in-process repository calls below the same home that java() passes to child
		// processes.
		System.setProperty("cubingservices_home", home.toString());
		com.ibm.cubeservices.repository.api.DatabaseServiceProvider repo = new com.ibm.cubeservices.repository.api.DatabaseServiceProvider(
				repoUrl, "db2admin", "db2pw", "CSREPO", "com.ibm.db2.jcc.DB2Driver", "db2v9.dmlsql");
		repo.start();
		// Order of setup: server parameters for cs1 with the port, security level 1 and XMLA off;
		// then data source SALESDB; then import sales.xml against it; then deploy Sales to cs1 and
		// enable it.
		AdminServices admin = new AdminServices(repo);
		admin.createServerParams("cs1", "localhost", String.valueOf(port));
		admin.updateServerParams("cs1", "secsys_level", "1");
		admin.updateServerParams("cs1", "start_xmla_provider", "false");
		admin.createRelDataSources("SALESDB", repoUrl.replace("REPODB", "SALESDB"), "db2admin", "db2pw");
		admin.importXMLAndLoadCubes(home.resolve("sales.xml").toString(), "SALESDB");
		admin.deployCubeToServer("Sales", "cs1");
		admin.setCubeTuningParamForServer("Sales", "cs1", "CubeEnabled", "true");
		// The rules file is imported before ALICE is mapped to the NorthOnly role it defines. The
		// provider is closed before the server starts.
		SecurityMetadataUtility.importFile(repo, home.resolve("security.xml").toString(), 1);
		SecurityMetadataUtility.addUserToRoles(repo, "ALICE", Arrays.asList("NorthOnly"));
		repo.close();

		List<String> cmd = java(home, CubeServer.class, "cs1");
		// java() gives java, -cp, path, -D home, CubeServer, cs1. Inserting at size minus 2, which
		// is index 4, puts the flag before the main class name, where it becomes a system property
		// and not a program argument.
		cmd.add(cmd.size() - 2, "-DrunHTTP=true");
		// Server output goes to server.out, which serverErrors reads.
		server = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("server.out").toFile()).start();
		// Polls Ping every half second for up to 60 seconds. It fails early if the server process
		// has died.
		long end = System.currentTimeMillis() + 60000;
		while (!run(home, "", java(home, Ping.class, "cs1")).contains("is online")) {
			assertTrue(server.isAlive() && System.currentTimeMillis() < end, "server did not come up");
			Thread.sleep(500);
		}
		// the repository's administrator (the database user) sees every store
		String answer = mdx("db2admin", "db2pw", "SELECT {[Measures].[Amount]} ON COLUMNS, {[Store].[North], [Store].[South]} ON ROWS FROM [Sales];");
		// Both rows come back, North with 35.5 and South with 109.25, in the exact printed layout
		// with a blank line after the axis.
		assertTrue(answer.contains("Axis[1] = {(North), (South)}\n\nCell[0]: 35.5\nCell[1]: 109.25"), answer);
	}

	@Test
	@Order(4)
	void securityFromTheRepositoryLimitsAUserAndRefusesAnUnknownOne() throws Exception {
		// SecCommon.initialized: security started with the cube secured, its two roles and one user
		String log = new String(Files.readAllBytes(home.resolve("cs1/Logs/cs1.InfoLog.txt")), StandardCharsets.UTF_8);
		assertTrue(log.contains("MDX01067: cs1 1 1 2 1 1"), log);
		// ALICE's role allows only All Stores and North, so only the North row returns, with the
		// same 35.5 the admin sees.
		String answer = mdx("ALICE", "alicepw", "SELECT {[Measures].[Amount]} ON COLUMNS, {[Store].[North], [Store].[South]} ON ROWS FROM [Sales];");
		assertTrue(answer.contains("Axis[1] = {(North)}\n\nCell[0]: 35.5\n"), answer);
		// BOB is not a database user and is refused with an error naming him. mdx stops retrying
		// as soon as it sees AUTH_ERROR.
		answer = mdx("BOB", "bobpw", "SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales];");
		assertTrue(answer.contains("MDXAPI_AUTH_ERROR: BOB"), answer);
	}

	@Test
	@Order(5)
	void aLevelsMembersFollowTheRules() throws Exception {
		// a restricted level, then a level of the hierarchy no role restricts
		String q = "SELECT {[Measures].[Amount]} ON COLUMNS, [Store].[Region].MEMBERS ON ROWS FROM [Sales];\n"
				+ "SELECT {[Measures].[Amount]} ON COLUMNS, [Product].[Category].MEMBERS ON ROWS FROM [Sales];";
		// No role restricts Product, so both users must get these same Fruit and Vegetable cells.
		String all = "Axis[1] = {(Fruit), (Vegetable)}\n\nCell[0]: 137.5\nCell[1]: 7.25";
		String answer = mdx("db2admin", "db2pw", q);
		// serverErrors is evaluated on every call but only shows up in a failure message.
		assertTrue(answer.contains("Axis[1] = {(North), (South)}\n\nCell[0]: 35.5\nCell[1]: 109.25") && answer.contains(all), answer + serverErrors());
		answer = mdx("ALICE", "alicepw", q);
		assertTrue(answer.contains("Axis[1] = {(North)}\n\nCell[0]: 35.5\n") && answer.contains(all), answer + serverErrors());
	}

	/** The failures that the cube server logged (a message and its cause), to tell why a query failed. */
	private static String serverErrors() throws Exception {
		// Collects log lines with either message code, followed by the last 40 lines of the
		// server's console output.
		List<String> errors = new ArrayList<String>();
		for (String line : Files.readAllLines(home.resolve("cs1/Logs/cs1.InfoLog.txt"), StandardCharsets.UTF_8)) {
			if (line.contains("MDX99009") || line.contains("MDX99012")) {
				errors.add(line);
			}
		}
		// ISO-8859-1 maps every byte to a character, so reading cannot fail on bytes that are not
		// valid UTF-8.
		List<String> out = Files.readAllLines(home.resolve("server.out"), StandardCharsets.ISO_8859_1);
		// Math.max keeps the start at 0 when the output has fewer than 40 lines.
		return "\nserver log:\n" + String.join("\n", errors) + "\nserver output:\n"
				+ String.join("\n", out.subList(Math.max(0, out.size() - 40), out.size()));
	}

	/** A base port whose next three ports (admin, XMLA http and ssl) are free as well. */
	private static int freePorts() throws Exception {
		// The system picks a free base port, then the next three are bound to test them. For
		// example, base 40000 checks 40001 to 40003. Returning from inside the try closes all
		// three sockets before the caller uses them. Any bind failure, including a port past
		// 65535, throws, and the loop picks a new base.
		while (true) {
			int base;
			try (ServerSocket s = new ServerSocket(0)) {
				base = s.getLocalPort();
			}
			try (ServerSocket a = new ServerSocket(base + 1); ServerSocket b = new ServerSocket(base + 2); ServerSocket c = new ServerSocket(base + 3)) {
				return base;
			} catch (Exception e) {
				// taken: try another
			}
		}
	}
}
