/*
 * Runs the server's command-line tools against a running server by reusing CubeServerTest's static
 * setup. Before all tests it points CubeServerTest's home at this class's temp folder and starts
 * the server; after all tests it stops it. Each test calls CubeServerTest.run with console lines
 * (or null), a main class and arguments, then checks the shared CubeServerTest.out text.
 */
package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's command-line tools against the cube server deployed as {@link CubeServerTest} deploys it. */
class ServerToolsTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void startServer() throws Exception {
		CubeServerTest.home = home;
		CubeServerTest.startServer();
	}

	@AfterAll
	static void stopServer() throws Exception {
		CubeServerTest.stopServer();
	}

	@Test
	void startLogFindsTheRunningServer() throws Exception {
		// start_log against the running cs1 returns 104 and reports that the server is already
		// running.
		assertEquals(104, CubeServerTest.run(null, RXACubeServer.class, "start_log", "cs1"));
		assertTrue(CubeServerTest.out.contains("CS server is already running."), CubeServerTest.out);
	}

	@Test
	void cancelSessionAndQueryReachTheServer() throws Exception {
		// Three console lines are fed to RuntimeClient along with the server name and a console
		// file path. The replies name the ids with an S prefix for the session and a Q prefix for
		// the query.
		CubeServerTest.run(new String[] { "cancel session 12345", "cancel query 12346", "quit" }, RuntimeClient.class, "cs1",
				home.resolve("console.txt").toString());
		assertTrue(CubeServerTest.out.contains("unknown session id: S12345"), CubeServerTest.out);
		assertTrue(CubeServerTest.out.contains("unknown session id: Q12346"), CubeServerTest.out);
	}
}
