/*
 * Reuses CubeServerTest's static setup to start one cube server for the whole class, then sends
 * MDX through MDXCommandLine and checks its printed text. Each mdx call starts a new
 * MDXCommandLine, so statements passed together go through one client run, while separate calls do
 * not. Answers are split on the "mdx> " prompt: index 0 holds the cube listing and index i + 1 the
 * answer to statement i.
 */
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

	/**
	 * Static, so JUnit makes one temporary directory for the class, matching the server started
	 * once per class.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void startServer() throws Exception {
		// Must be assigned before startServer, which places the database, the repository, the
		// configuration files and each child's cubingservices_home under home.
		CubeServerTest.home = home;
		CubeServerTest.startServer();
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Kills the cube server if it still runs and stops the database server started for this
		// class.
		CubeServerTest.stopServer();
	}

	@Test
	void functionWordsAnswerInAnyCaseAndLevelNamesKeepTheirs() throws Exception {
		// Rows come in pairs that differ only in the case of function or reserved words: indexes 0
		// and 1, 2 and 3, 4 and 5, 6 and 7. The ninth row writes the level name Category in upper
		// case.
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
		// i takes the values 1, 3, 5 and 7, so answers[1] is compared with answers[2], and so on.
		// Each pair must print identical text. rows[i] in the message is the second row of the
		// pair, whose answer is answers[i + 1].
		for (int i = 1; i < 8; i += 2) {
			assertEquals(answers[i], answers[i + 1], rows[i]);
		}
		// [CATEGORY] is not matched to the level Category; it draws error X01427 naming it.
		assertTrue(answers[9].contains("X01427: CATEGORY"), answers[9]);
	}

	@Test
	void calculatedMembersAnswerTheirValuesAndAnInvalidOneAnErrorInTheSameSession() throws Exception {
		String[] answers = CubeServerTest.mdx(
				"WITH MEMBER [Measures].[Double] AS '[Measures].[Amount] * 2' SELECT {[Measures].[Amount], [Measures].[Double]} ON COLUMNS, [Product].[Category].MEMBERS ON ROWS FROM [Sales];",
				"WITH MEMBER [Product].[Both] AS '[Product].[Fruit] + [Product].[Vegetable]' SELECT {[Measures].[Amount]} ON COLUMNS, {[Product].[Both]} ON ROWS FROM [Sales];",
				"WITH MEMBER [Measures].[Bad] AS '[Product].[NoSuchThing] * 2' SELECT {[Measures].[Bad]} ON COLUMNS, {[Product].[Fruit]} ON ROWS FROM [Sales];",
				"SELECT {[Measures].[Amount]} ON COLUMNS, {[Product].[Fruit]} ON ROWS FROM [Sales];").split("mdx> ");
		// sales.sql by hand: Fruit 137.5, Vegetable 7.25, twice that 275 and 14.5, together 144.75
		assertTrue(answers[1].contains("Cell[0]: 137.5\nCell[1]: 7.25\nCell[2]: 275.0\nCell[3]: 14.5"), answers[1]);
		// The calculated member adds the two categories: 137.5 + 7.25 = 144.75.
		assertTrue(answers[2].contains("Cell[0]: 144.75"), answers[2]);
		// The bad member refers to an unknown name, which is reported as a server error carrying
		// X01427 and that name.
		assertTrue(answers[3].contains("Exception: MDXAPI_SERVER_ERROR") && answers[3].contains("X01427: NoSuchThing"), answers[3]);
		// The plain query sent after the error still answers in the same client run.
		assertTrue(answers[4].contains("Cell[0]: 137.5"), answers[4]);
	}

	@Test
	void createdMembersAndSetsLastForTheSessionUntilDropped() throws Exception {
		String[] answers = CubeServerTest.mdx("CREATE MEMBER [Sales].[Measures].[Twice] AS '[Measures].[Amount] * 2';",
				"SELECT {[Measures].[Twice]} ON COLUMNS, [Product].[Category].MEMBERS ON ROWS FROM [Sales];",
				"CREATE SET [Sales].[Two] AS '{[Product].[Apple], [Product].[Carrot]}';",
				"SELECT {[Measures].[Amount]} ON COLUMNS, [Two] ON ROWS FROM [Sales];", "DROP SET [Sales].[Two];",
				"SELECT {[Measures].[Amount]} ON COLUMNS, [Two] ON ROWS FROM [Sales];", "DROP MEMBER [Sales].[Measures].[Twice];",
				"SELECT {[Measures].[Twice]} ON COLUMNS FROM [Sales];", "SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales];").split("mdx> ");
		// sales.sql by hand: twice Fruit's 137.5 and Vegetable's 7.25; Apple 130, Carrot 7.25; all 144.75
		assertTrue(answers[1].contains("Statement type: 1\nCube Name: Sales\nMember Name: [Twice]"), answers[1]);
		// Twice each category: 2 × 137.5 = 275.0 and 2 × 7.25 = 14.5.
		assertTrue(answers[2].contains("Cell[0]: 275.0\nCell[1]: 14.5"), answers[2]);
		assertTrue(answers[3].contains("Statement type: 3\nCube Name: Sales\nSet Name: [Two]"), answers[3]);
		assertTrue(answers[4].contains("Axis[1] = {(Apple), (Carrot)}\n\nCell[0]: 130.0\nCell[1]: 7.25"), answers[4]);
		// Statement types seen in this test are 1 for CREATE MEMBER, 3 for CREATE SET, 4 for DROP
		// SET and 2 for DROP MEMBER.
		assertTrue(answers[5].contains("Statement type: 4"), answers[5]);
		// Once the set is dropped, its name no longer resolves and the query gets X01405.
		assertTrue(answers[6].contains("X01405: Two"), answers[6]);
		assertTrue(answers[7].contains("Statement type: 2"), answers[7]);
		// Once the member is dropped, it is unknown again (X01427), while the plain query after it
		// still answers 144.75.
		assertTrue(answers[8].contains("X01427: Twice"), answers[8]);
		assertTrue(answers[9].contains("Cell[0]: 144.75"), answers[9]);
	}

	@Test
	void aCreatedMemberMayNameOneCreatedBeforeIt() throws Exception {
		// Six refers to Triple, so Triple's creation must come first in the same client run.
		String[] answers = CubeServerTest.mdx("CREATE MEMBER [Sales].[Measures].[Triple] AS '[Measures].[Amount] * 3';",
				"CREATE MEMBER [Sales].[Measures].[Six] AS '[Measures].[Triple] * 2';",
				"SELECT {[Measures].[Six]} ON COLUMNS, {[Product].[Fruit]} ON ROWS FROM [Sales];").split("mdx> ");
		// six times Fruit's 137.5 (sales.sql by hand)
		assertTrue(answers[3].contains("Cell[0]: 825.0"), answers[3]);
	}

	@Test
	void topCountOfNoneAnswersAnEmptyAxis() throws Exception {
		String[] answers = CubeServerTest.mdx(
				"SELECT {[Measures].[Amount]} ON COLUMNS, TopCount([Product].[Category].MEMBERS, 0, [Measures].[Amount]) ON ROWS FROM [Sales];")
				.split("mdx> ");
		// A count of zero selects no tuples, and the rows axis prints as empty braces rather than
		// an error.
		assertTrue(answers[1].contains("Axis[1] = {}"), answers[1]);
	}
}
