package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.repository.api.FileServiceProvider;
import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cube server started as its scripts start it (a file repository under cubingservices_home,
 * security off, no cubes), then its ping, admin and runtime clients against it on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CubeServerTest {

	private static final String NAME = "cs1";

	@TempDir
	static Path home;

	private static Process server;

	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		Files.write(home.resolve("cubeserver.xml"),
				"<cubeserver>\n<repository type=\"file\" enabled=\"true\"/>\n</cubeserver>\n".getBytes(StandardCharsets.UTF_8));
		// the administrator's credentials of a file repository: user!!password!!connection
		Files.createDirectories(home.resolve("bin"));
		Files.write(home.resolve("bin/.ibm_support_only"), "admin!!secret!!jdbc:h2:mem:cubeserver".getBytes(StandardCharsets.UTF_8));

		// the server's definition in the repository, as the administration services create it
		String old = System.setProperty("cubingservices_home", home.toString());
		try {
			JNDIProvider repository = new FileServiceProvider(home.resolve("repository").toFile());
			repository.start();
			AdminServices admin = new AdminServices(repository);
			port = freePorts();
			admin.createServerParams(NAME, "localhost", String.valueOf(port));
			admin.updateServerParams(NAME, "secsys_level", "0");
			// XMLA served on the server's own port listener (with runHTTP) rather than by Jetty
			admin.updateServerParams(NAME, "start_xmla_provider", "false");
			repository.close();
		} finally {
			if (old == null) System.clearProperty("cubingservices_home"); else System.setProperty("cubingservices_home", old);
		}

		// the clients' data source file
		Files.write(home.resolve("csdatasources.xml"), ("<csdatasources>\n<DataSource name=\"" + NAME + "\" host=\"localhost\" port=\""
				+ port + "\" xmla_http_port=\"" + (port + 2) + "\" user=\"admin\" pwd=\"secret\"/>\n</csdatasources>\n")
				.getBytes(StandardCharsets.UTF_8));

		List<String> cmd = java(CubeServer.class, NAME);
		cmd.add(cmd.size() - 2, "-DrunHTTP=true");
		server = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("server.out").toFile()).start();
		long end = System.currentTimeMillis() + 60000;
		while (run(null, Ping.class, NAME) != AdminClientUtil.PING_SERVER_ONLINE) {
			assertTrue(server.isAlive() && System.currentTimeMillis() < end, "server did not come up");
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null && server.isAlive()) {
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A base port whose next three ports (admin, XMLA http and ssl) are free as well. */
	private static int freePorts() throws Exception {
		for (int tries = 0; tries < 50; tries++) {
			int base;
			try (ServerSocket s = new ServerSocket(0)) {
				base = s.getLocalPort();
			}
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

	private static String out;

	/** Runs a client to its end, its output in {@link #out}; each line of input is typed a moment after the last. */
	private static int run(String[] input, Class<?> main, String... args) throws Exception {
		File outFile = home.resolve("client.out").toFile();
		Process p = new ProcessBuilder(java(main, args)).directory(home.toFile()).redirectErrorStream(true).redirectOutput(outFile).start();
		OutputStream in = p.getOutputStream();
		if (input != null) {
			for (String line : input) {
				Thread.sleep(1500);
				in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
		}
		in.close();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
		return p.exitValue();
	}

	@Test
	@Order(1)
	void pingFindsTheServerOnline() throws Exception {
		assertTrue(Files.exists(home.resolve("." + NAME)), "stamp file");
		assertEquals(AdminClientUtil.PING_SERVER_ONLINE, run(null, Ping.class, NAME));
		assertTrue(out.contains("Cube server " + NAME + " is online"), out);
		assertEquals(AdminClientUtil.PING_SERVER_OFFLINE, run(null, Ping.class, "nosuchserver"));
	}

	@Test
	@Order(2)
	void adminClientReportsJvmAndXmlaStatus() throws Exception {
		assertEquals(0, run(null, AdminClient.class, "jvm", NAME));
		assertTrue(out.contains("Max Memory"), out);
		assertEquals(0, run(null, AdminClient.class, "xmla_status", NAME));
		assertTrue(out.contains("XMLA Service"), out);
		assertEquals(15, run(null, AdminClient.class, "jvm", "nosuchserver"));
		assertTrue(out.contains("Cannot find data source in repository"), out);
	}

	@Test
	@Order(3)
	void runtimeClientRunsTypedCommands() throws Exception {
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
		assertEquals(100, run(null, RXACubeServer.class, "restart", NAME));
		assertTrue(out.contains("Invalid command."), out);
	}

	@Test
	@Order(4)
	void mdxCommandLineListsTheCatalog() throws Exception {
		// the server has no cubes: the catalog is empty, and end of input ends the tool
		assertEquals(0, run(null, com.ibm.cubeservices.mdx.api.MDXCommandLine.class, NAME));
		assertTrue(out.contains("No cubes running on the server."), out);
	}

	@Test
	@Order(5)
	void mdxDriverConcTestConnectsConcurrently() throws Exception {
		assertEquals(0, run(null, com.ibm.cubeservices.mdx.api.MDXDriverConcTest.class, "localhost", String.valueOf(port),
				"admin", "secret", "2", "3", "10"));
		assertTrue(out.contains("Executed: 6 out of: 6"), out);
		assertTrue(out.contains("Timeouts: 0 "), out);
	}

	@Test
	@Order(6)
	void xmlaSampleDiscoversOverXmla() throws Exception {
		assertEquals(0, run(null, com.ibm.cubeservices.mdx.xmla.sample.XMLASample.class, NAME, "metadata"));
		assertTrue(out.contains("Cubing Services"), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	@Order(7)
	void adminClientStopEndsTheServer() throws Exception {
		assertEquals(0, run(null, AdminClient.class, "stop", NAME));
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
		assertFalse(Files.exists(home.resolve("." + NAME)), "stamp file removed");
	}
}
