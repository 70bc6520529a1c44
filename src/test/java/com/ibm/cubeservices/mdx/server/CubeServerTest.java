/*
 * Starts a cube server as a child JVM and drives its command-line clients against it on loopback,
 * each client its own JVM. Setup starts an H2 TCP server, reached through the DB2 JDBC driver, and
 * loads sales.sql into it. It then writes the configuration files and uses AdminServices on a file
 * repository to define server cs1, its data source and the Sales cube. Only then does it launch
 * the server and poll Ping until it answers online. Tests run in @Order order and share the
 * server, the static home and the out of the last client run. The last test stops the server
 * through AdminClient.
 */
package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.metadata.api.MetadataException;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
 * The cube server started as its scripts start it (a file repository under cubingservices_home,
 * security off), with a cube over a star schema in the DB2 stand-in (an H2 TCP server on loopback)
 * deployed through the administration services, then its clients against it on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CubeServerTest {

	/**
	 * Server name used in the repository, in the clients' data source file, in the stamp file "."
	 * + NAME and as every client's argument.
	 */
	private static final String NAME = "cs1";

	// also set by the tests that deploy the same server (CubeServerMDXCaseTest)
	@TempDir
	static Path home;

	/**
	 * Child JVM of the cube server. It stays null until startServer launches it, which stopServer
	 * checks.
	 */
	private static Process server;

	/**
	 * Base port of the server. The data source file gives port + 2 as the XMLA HTTP port, which
	 * CubeServerXmlaTest also connects to.
	 */
	static int port;

	private static Server db2;

	/**
	 * JDBC URL naming database SALESDB on the TCP port of the H2 server.
	 */
	private static String db2Url;

	@BeforeAll
	static void startServer() throws Exception {
		// the DB2 server: H2's TCP server, holding the star schema
		db2 = Server.createTcpServer("-tcpPort", String.valueOf(freePorts()), "-baseDir", home.resolve("db").toString(), "-ifNotExists").start();
		// With -ifNotExists, the H2 TCP server lets the first remote connection create SALESDB
		// under the db base directory.
		db2Url = "jdbc:db2://localhost:" + db2.getPort() + "/SALESDB";
		// Loads the driver class before DriverManager is asked to resolve the jdbc:db2 URL.
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		try (Connection con = DriverManager.getConnection(db2Url, "db2admin", "db2pw");
				Reader sql = new InputStreamReader(CubeServerTest.class.getResourceAsStream("sales.sql"), StandardCharsets.UTF_8)) {
			// Runs sales.sql from the test resources over that connection. The expected cell
			// values in these tests are sums of its rows.
			RunScript.execute(con, sql);
		}
		// The cube model is copied under home because the import below takes a file path.
		Files.copy(CubeServerTest.class.getResourceAsStream("sales.xml"), home.resolve("sales.xml"));

		// cubeserver.xml turns on the file repository and the DB2 driver class for the server
		// process.
		Files.write(home.resolve("cubeserver.xml"), ("<cubeserver>\n<repository type=\"file\" enabled=\"true\"/>\n"
				+ "<JDBCDriver classname=\"com.ibm.db2.jcc.DB2Driver\" enabled=\"true\"/>\n</cubeserver>\n").getBytes(StandardCharsets.UTF_8));
		// the administrator's credentials of a file repository: user!!password!!connection
		Files.createDirectories(home.resolve("bin"));
		// The user and password written here are the same ones the clients' data source file gives
		// below.
		Files.write(home.resolve("bin/.ibm_support_only"), "admin!!secret!!jdbc:h2:mem:cubeserver".getBytes(StandardCharsets.UTF_8));

		// the server's definition and the cube in the repository, as the administration services make them
		String old = System.setProperty("cubingservices_home", home.toString());
		// cubingservices_home is set only while AdminServices runs in this JVM. The previous
		// value, or its absence, is restored in finally.
		try {
			JNDIProvider repository = new FileServiceProvider(home.resolve("repository").toFile());
			repository.start();
			AdminServices admin = new AdminServices(repository);
			// The server port is chosen while the database server holds its own port, so the new
			// base and the three ports after it cannot include that port.
			port = freePorts();
			admin.createServerParams(NAME, "localhost", String.valueOf(port));
			// secsys_level 0 is what leaves security off for the clients that connect below.
			admin.updateServerParams(NAME, "secsys_level", "0");
			// XMLA served on the server's own port listener (with runHTTP) rather than by Jetty
			admin.updateServerParams(NAME, "start_xmla_provider", "false");
			admin.createRelDataSources("SALESDB", db2Url, "db2admin", "db2pw");
			// The cube is imported, deployed to cs1 and enabled, in that order, all before the
			// server process is launched.
			admin.importXMLAndLoadCubes(home.resolve("sales.xml").toString(), "SALESDB");
			admin.deployCubeToServer("Sales", NAME);
			admin.setCubeTuningParamForServer("Sales", NAME, "CubeEnabled", "true");
			// The provider is closed here, before the server child is started on the same
			// repository directory.
			repository.close();
		} finally {
			if (old == null) System.clearProperty("cubingservices_home"); else System.setProperty("cubingservices_home", old);
		}

		// the clients' data source file
		Files.write(home.resolve("csdatasources.xml"), ("<csdatasources>\n<DataSource name=\"" + NAME + "\" host=\"localhost\" port=\""
				+ port + "\" xmla_http_port=\"" + (port + 2) + "\" user=\"admin\" pwd=\"secret\"/>\n</csdatasources>\n")
				.getBytes(StandardCharsets.UTF_8));

		// java() ends with the class name and NAME. Inserting at size - 2 puts -DrunHTTP=true just
		// before the main class, where it acts as a JVM option and not a program argument.
		List<String> cmd = java(CubeServer.class, NAME);
		cmd.add(cmd.size() - 2, "-DrunHTTP=true");
		server = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("server.out").toFile()).start();
		// Polls Ping every half second for up to 60 seconds. The assertion fails at once if the
		// server process has died.
		long end = System.currentTimeMillis() + 60000;
		while (run(null, Ping.class, NAME) != AdminClientUtil.PING_SERVER_ONLINE) {
			assertTrue(server.isAlive() && System.currentTimeMillis() < end, "server did not come up");
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null && server.isAlive()) {
			// Only a server that still runs is killed. After adminClientStopEndsTheServer it has
			// already exited.
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (db2 != null) {
			// The database server is stopped even if the cube server never started.
			db2.stop();
		}
	}

	/** A base port whose next three ports (admin, XMLA http and ssl) are free as well. */
	private static int freePorts() throws Exception {
		// Up to 50 tries. Each takes a free port chosen by the system as base, then binds and
		// releases base + 1 to base + 3 to see whether they are free too.
		for (int tries = 0; tries < 50; tries++) {
			int base;
			try (ServerSocket s = new ServerSocket(0)) {
				base = s.getLocalPort();
			}
			// Bases above 65000 are skipped, so base + 3 stays within the 65535 port limit.
			if (base > 65000) continue;
			boolean free = true;
			for (int i = 1; i < 4 && free; i++) {
				try (ServerSocket s = new ServerSocket(base + i)) {
				} catch (Exception e) {
					free = false;
				}
			}
			if (free) return base;
		}
		throw new IllegalStateException("no free ports");
	}

	/**
	 * Command for a child JVM on this test's class path, with cubingservices_home set to home. The
	 * main class and its arguments come last, which the insertion in startServer relies on.
	 */
	private static List<String> java(Class<?> main, String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Dcubingservices_home=" + home);
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/**
	 * Combined output of the most recent run. Callers read it right after each call.
	 */
	static String out;

	/** Runs a client to its end, its output in {@link #out}; each line of input is typed a moment after the last. */
	static int run(String[] input, Class<?> main, String... args) throws Exception {
		// Every client writes to the same client.out, truncated on each start, so only one client
		// may run at a time.
		File outFile = home.resolve("client.out").toFile();
		Process p = new ProcessBuilder(java(main, args)).directory(home.toFile()).redirectErrorStream(true).redirectOutput(outFile).start();
		OutputStream in = p.getOutputStream();
		if (input != null) {
			for (String line : input) {
				// The pause comes before every line, the first included, so n lines add n × 1.5
				// seconds to the run.
				Thread.sleep(1500);
				in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
		}
		// Closing standard input gives the client end of input, which ends MDXCommandLine. With
		// null input it is closed at once.
		in.close();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
		return p.exitValue();
	}

	@Test
	@Order(1)
	void pingFindsTheServerOnline() throws Exception {
		// The running server has a stamp file named "." + NAME in home, and the last test checks
		// that stopping removes it.
		assertTrue(Files.exists(home.resolve("." + NAME)), "stamp file");
		assertEquals(AdminClientUtil.PING_SERVER_ONLINE, run(null, Ping.class, NAME));
		assertTrue(out.contains("Cube server " + NAME + " is online"), out);
		// An unknown server name makes Ping exit with the offline code rather than fail.
		assertEquals(AdminClientUtil.PING_SERVER_OFFLINE, run(null, Ping.class, "nosuchserver"));
	}

	@Test
	@Order(2)
	void adminClientReportsJvmAndXmlaStatus() throws Exception {
		assertEquals(0, run(null, AdminClient.class, "jvm", NAME));
		assertTrue(out.contains("Max Memory"), out);
		assertEquals(0, run(null, AdminClient.class, "xmla_status", NAME));
		assertTrue(out.contains("XMLA Service"), out);
		// Exit code 15 goes with the report that the name is not a data source in the repository.
		assertEquals(15, run(null, AdminClient.class, "jvm", "nosuchserver"));
		assertTrue(out.contains("Cannot find data source in repository"), out);
	}

	@Test
	@Order(3)
	void runtimeClientRunsTypedCommands() throws Exception {
		// Two lines are typed, the second ending the session. The console file path is the
		// client's second argument.
		assertEquals(0, run(new String[] { "stat jvm", "quit" }, RuntimeClient.class, NAME,
				home.resolve("console.txt").toString()));
		assertTrue(out.contains("Used Memory"), out);
		assertTrue(out.contains("Goodbye."), out);
	}

	@Test
	@Order(4)
	void rxaCubeServerCheckFindsTheProcess() throws Exception {
		assertEquals(0, run(null, RXACubeServer.class, "check", NAME));
		assertTrue(out.contains("CS server : " + NAME + " runs on host"), out);
		// check exits with 0 once it finds the process, while restart is refused with exit code
		// 100.
		assertEquals(100, run(null, RXACubeServer.class, "restart", NAME));
		assertTrue(out.contains("Invalid command."), out);
	}

	/** MDXCommandLine's answer to the statements, once it lists the cube as loaded (end of input ends the tool). */
	static String mdx(String... statements) throws Exception {
		// A run with no input is repeated for up to 60 seconds until the listing shows Sales with
		// 3 dimensions or hierarchies.
		long end = System.currentTimeMillis() + 60000;
		do {
			assertEquals(0, run(null, com.ibm.cubeservices.mdx.api.MDXCommandLine.class, NAME));
			assertTrue(System.currentTimeMillis() < end, out);
		} while (!out.contains("Cube[0] Name: Sales => Number of Dimensions/Hierarchies: 3"));
		assertTrue(out.contains("====> {Measures, Product, Store}"), out);
		// The second run types the statements one every 1.5 seconds. Its whole output is returned,
		// cube listing before the first prompt included.
		assertEquals(0, run(statements, com.ibm.cubeservices.mdx.api.MDXCommandLine.class, NAME));
		return out;
	}

	/**
	 * Several tests share order 4, and JUnit runs them in no fixed order among themselves. They
	 * only query the server or use a repository of their own.
	 */
	@Test
	@Order(4)
	void mdxCommandLineListsTheCubeAndAnswersItsCells() throws Exception {
		String answer = mdx("SELECT {[Measures].[Amount], [Measures].[Quantity]} ON COLUMNS, {[Product].[Fruit], [Product].[Vegetable]} ON ROWS FROM [Sales];",
				"SELECT {[Measures].[Amount]} ON COLUMNS, CROSSJOIN({[Product].[Fruit].[Apple]}, {[Store].[North], [Store].[South]}) ON ROWS FROM [Sales];");
		// sums of sales.sql by hand: Fruit 137.5 / 15, Vegetable 7.25 / 3; Apple in the North 30, in the South 100
		assertTrue(answer.contains("Axis[1] = {(Fruit), (Vegetable)}"), answer);
		// The four cells come column by column: both Amounts (137.5, 7.25), then both Quantities
		// (15.0, 3.0).
		assertTrue(answer.contains("Cell[0]: 137.5\nCell[1]: 7.25\nCell[2]: 15.0\nCell[3]: 3.0"), answer);
		assertTrue(answer.contains("Axis[1] = {(Apple, North), (Apple, South)}"), answer);
		assertTrue(answer.contains("Cell[0]: 30.0\nCell[1]: 100.0"), answer);
	}

	@Test
	@Order(4)
	void mdxCommandLineReportsAnUnknownMember() throws Exception {
		String answer = mdx("SELECT {[Measures].[Amount]} ON COLUMNS, {[Product].[Nothing]} ON ROWS FROM [Sales];");
		assertTrue(answer.contains("Exception: MDXAPI_SERVER_ERROR"), answer);
		// The unknown member's name follows the code X01427 in the error text.
		assertTrue(answer.contains("X01427: Nothing"), answer);
	}

	@Test
	@Order(4)
	void importRefusesAColumnTheDatabaseLacks() throws Exception {
		// In a copy of the model the column REGION is renamed, so it names a column the database
		// lacks.
		String xml = new String(Files.readAllBytes(home.resolve("sales.xml")), StandardCharsets.UTF_8).replace("\"REGION\" tableSchema", "\"NO_REGION\" tableSchema");
		Files.write(home.resolve("bad.xml"), xml.getBytes(StandardCharsets.UTF_8));
		// A separate repository directory keeps this failed import apart from the running server's
		// repository.
		JNDIProvider repository = new FileServiceProvider(home.resolve("badrepository").toFile());
		repository.start();
		try {
			AdminServices admin = new AdminServices(repository);
			admin.createRelDataSources("SALESDB", db2Url, "db2admin", "db2pw");
			// the column's type is looked up in the DB2 catalog (SYSCAT.COLUMNS)
			assertThrows(MetadataException.ValidationError.class, () -> admin.importXMLAndLoadCubes(home.resolve("bad.xml").toString(), "SALESDB"));
		} finally {
			repository.close();
		}
	}

	@Test
	@Order(5)
	void mdxDriverConcTestConnectsConcurrently() throws Exception {
		// Given 2 and 3 in these arguments, the output must report 6 executions out of 6 and no
		// timeouts.
		assertEquals(0, run(null, com.ibm.cubeservices.mdx.api.MDXDriverConcTest.class, "localhost", String.valueOf(port),
				"admin", "secret", "2", "3", "10"));
		assertTrue(out.contains("Executed: 6 out of: 6"), out);
		assertTrue(out.contains("Timeouts: 0 "), out);
	}

	@Test
	@Order(6)
	void xmlaSampleDiscoversOverXmla() throws Exception {
		// In metadata mode XMLASample must print the catalog name and no exception.
		assertEquals(0, run(null, com.ibm.cubeservices.mdx.xmla.sample.XMLASample.class, NAME, "metadata"));
		assertTrue(out.contains("Cubing Services"), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	@Order(7)
	void adminClientStopEndsTheServer() throws Exception {
		// Runs last. The stop command must make the server exit with 0 within 30 seconds and
		// delete its stamp file, after which stopServer finds no live process.
		assertEquals(0, run(null, AdminClient.class, "stop", NAME));
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
		assertFalse(Files.exists(home.resolve("." + NAME)), "stamp file removed");
	}
}
