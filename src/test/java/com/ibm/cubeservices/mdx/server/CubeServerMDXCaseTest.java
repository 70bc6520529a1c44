package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cube server deployed as {@link CubeServerTest} deploys it, queried with MDXCommandLine: the
 * interpreter's function and reserved words written bare in any case answer as in upper case,
 * while level names keep their case.
 */
class CubeServerMDXCaseTest {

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
	void functionWordsAnswerInAnyCaseAndLevelNamesKeepTheirs() throws Exception {
		String[] rows = { "[Product].[All Products].CHILDREN", "[Product].[All Products].children", "[Product].Category.MEMBERS",
				"[Product].Category.Members", "{[Product].[Fruit].[Apple].PARENT, [Product].[Fruit].FIRSTCHILD}",
				"{[Product].[Fruit].[Apple].Parent, [Product].[Fruit].FirstChild}", "Descendants([Product].[All Products], 1, SELF_AND_AFTER)",
				"Descendants([Product].[All Products], 1, self_and_after)", "[Product].[CATEGORY].Members" };
		String[] statements = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			statements[i] = "SELECT {[Measures].[Amount]} ON COLUMNS, " + rows[i] + " ON ROWS FROM [Sales];";
		}
		String[] answers = CubeServerTest.mdx(statements).split("mdx> ");
		// answers[0] lists the cube, answers[i + 1] answers statement i
		assertTrue(answers[1].contains("Axis[1] = {(Fruit), (Vegetable)}\n\nCell[0]: 137.5\nCell[1]: 7.25"), answers[1]);
		assertTrue(answers[5].contains("Axis[1] = {(Fruit), (Apple)}\n\nCell[0]: 137.5\nCell[1]: 130.0"), answers[5]);
		assertTrue(answers[7].contains("Axis[1] = {(Fruit), (Apple), (Pear), (Vegetable), (Carrot)}"), answers[7]);
		for (int i = 1; i < 8; i += 2) {
			assertEquals(answers[i], answers[i + 1], rows[i]);
		}
		assertTrue(answers[9].contains("X01427: CATEGORY"), answers[9]);
	}
}
