/*
 * Deploys the same cube server through CubeServerTest's setup and checks its XMLA endpoint in two
 * ways. XMLASample must print the same cells that MDXCommandLine prints for a query. DQServer,
 * started through BIBusParentProcess, runs a V5 query over the cube through an XI data source that
 * points at the server's XMLA port. The order 1 tests share the server through CubeServerTest's
 * static fields; the order 2 test then makes its own home for the parent process. Results are
 * compared as printed text, either filtered to Cell lines or matched by regular expressions.
 */
package com.ibm.cubeservices.mdx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cubeservices.mdx.xmla.sample.XMLASample;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries over the XMLA of the cube server deployed as {@link CubeServerTest} deploys it (security
 * off, XMLA on its own port): XMLASample's MDX, and a V5 query of DQServer (started by the parent
 * stand-in) over the cube through its XMLA provider of type XI.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CubeServerXmlaTest {

	/**
	 * One temporary directory for the class, handed to CubeServerTest as its home.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// home must be assigned before startServer, because every file and child process of that
		// setup lives under it.
		CubeServerTest.home = dir;
		CubeServerTest.startServer();
		// until MDXCommandLine lists the cube as loaded
		CubeServerTest.mdx();
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Kills the cube server if it still runs and stops the database server.
		CubeServerTest.stopServer();
	}

	/**
	 * Keeps only lines that begin with "Cell[", in printed order, so listings, prompts and axis
	 * text play no part in comparisons.
	 */
	private static List<String> cells(String answer) {
		return answer.lines().filter(l -> l.startsWith("Cell[")).collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void xmlaSampleAnswersWithTheCellsOfMdxCommandLine() throws Exception {
		String mdx = "SELECT {[Measures].[Amount], [Measures].[Quantity]} ON COLUMNS, {[Product].[Fruit], [Product].[Vegetable]} ON ROWS FROM [Sales];";
		List<String> expected = cells(CubeServerTest.mdx(mdx));
		// The reference cells are checked against the sums from sales.sql before XMLASample's
		// output is compared with them.
		assertEquals(List.of("Cell[0]: 137.5", "Cell[1]: 7.25", "Cell[2]: 15.0", "Cell[3]: 3.0"), expected);
		// The MDX is typed into XMLASample's standard input through run, with "queries" as its
		// mode argument.
		assertEquals(0, CubeServerTest.run(new String[] { mdx }, XMLASample.class, "cs1", "queries"));
		assertEquals(expected, cells(CubeServerTest.out), CubeServerTest.out);
	}

	@Test
	@Order(1)
	void namedSetOnRowsAnswersItsMembersCells() throws Exception {
		String mdx = "WITH SET [Two] AS '{[Product].[Apple], [Product].[Carrot]}' SELECT {[Measures].[Amount]} ON COLUMNS, [Two] ON ROWS FROM [Sales];";
		// Apple 10 + 20 + 100, Carrot 7.25
		assertEquals(List.of("Cell[0]: 130.0", "Cell[1]: 7.25"), cells(CubeServerTest.mdx(mdx)), CubeServerTest.out);
		// The same named-set query must give the same two cells over XMLA.
		assertEquals(0, CubeServerTest.run(new String[] { mdx }, XMLASample.class, "cs1", "queries"));
		assertEquals(List.of("Cell[0]: 130.0", "Cell[1]: 7.25"), cells(CubeServerTest.out), CubeServerTest.out);
	}

	@Test
	@Order(1)
	void xmlaSessionKeepsAMemberItCreated() throws Exception {
		// Both statements go through one XMLASample run. The SELECT sees the member that the first
		// statement created, so the member outlasts the request that made it.
		assertEquals(0, CubeServerTest.run(new String[] { "CREATE MEMBER [Sales].[Measures].[Twice] AS '[Measures].[Amount] * 2';",
				"SELECT {[Measures].[Twice]} ON COLUMNS, {[Product].[Fruit]} ON ROWS FROM [Sales];" }, XMLASample.class, "cs1", "queries"));
		// twice Fruit's 137.5
		assertTrue(CubeServerTest.out.contains("Cell[0]: 275.0") && !CubeServerTest.out.contains("Exception"), CubeServerTest.out);
	}

	/** Sends a request to DQServer in the query service session given, as the bus does. */
	private static String send(BIBusParentProcess parent, String request, String session) throws Exception {
		// The request's root element is added to the parent's envelope body, followed by a
		// queryServiceSessionContext with the given id and create="true".
		BIBusEnvelope envelope = parent.envelope();
		envelope.getBody().add(DocumentHelper.parseText(request).getRootElement());
		envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", session).addAttribute("create", "true");
		return parent.send(envelope);
	}

	/**
	 * Builds an execute request whose query is named after the level. Its single edge lists that
	 * level's members of Product with their Amount. The model path names the XI source cs1xmla
	 * from nsgeneral.xml, with the server's catalog and cube.
	 */
	private static String execute(BIBusParentProcess parent, String level, String session) throws Exception {
		return send(parent, "<execute><connection/><querySet expressionLocale='en-us'><modelPath>"
				+ "dimensionalSource[sourceType=XI;cmDataSource=cs1xmla;catalog=Cubing Services;cube=Sales]</modelPath><queries>"
				+ "<query name='Q" + level + "'><source><model/></source><selection autoSummary='false'>"
				+ "<dataItem name='L'><expression>[Sales].[Product].[Product].[" + level + "]</expression></dataItem>"
				+ "<dataItem name='A'><expression>[Sales].[Measures].[Amount]</expression></dataItem></selection></query></queries>"
				+ "<queryResultDefinitions><queryResultDefinition name='R" + level + "' refQuery='Q" + level + "'><edges><edge name='1'>"
				+ "<edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'><dataItemRef refDataItem='L'/>"
				+ "<dataItemRef refDataItem='A'/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>"
				+ "</queryResultDefinition></queryResultDefinitions></querySet></execute>", session);
	}

	@Test
	@Order(2)
	void dqServerRunsAV5QueryOverTheCubesXmla() throws Exception {
		// DQServer gets its own home under the temporary directory, with an empty cubeserver.xml
		// and an nsgeneral.xml that defines cs1xmla.
		Path home = dir.resolve("dq");
		Files.createDirectories(home.resolve("bin"));
		Files.writeString(home.resolve("cubeserver.xml"), "<cubeserver/>");
		// The connection string points at port + 2 on loopback, the XMLA HTTP port given in the
		// clients' data source file, with the same user as the other clients.
		Files.writeString(home.resolve("bin/nsgeneral.xml"), "<nsgeneral><directory><database name='cs1xmla' connectionString=';LOCAL;XI;SERVER=http://127.0.0.1:"
				+ (CubeServerTest.port + 2) + "/IBMXmlAnalysis;CATALOG=Cubing Services'><connection><signon dbUserId='admin' dbPassword='secret'/>"
				+ "</connection></database></directory></nsgeneral>");
		// The parent gets its home, a data directory, this JVM's class path and a 60 second limit.
		// try-with-resources closes it even when an assertion fails.
		try (BIBusParentProcess parent = BIBusParentProcess.start(home.toFile(), dir.resolve("data").toFile(),
				System.getProperty("java.class.path"), Duration.ofSeconds(60))) {
			// A fresh session id, created by the first request and reused by the next two.
			String session = UUID.randomUUID().toString();
			// The answer to execute carries a masterDatasetId attribute, and its value is used to
			// ask for the rows.
			Matcher id = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(execute(parent, "Category", session));
			assertTrue(id.find());
			// Asks for up to 10 rows of edge 1 starting at row 1, without context values and
			// without running the query again.
			String rows = send(parent, "<getPartialDataset littleEndian='false'><masterDataset masterDatasetId='" + id.group(1)
					+ "' includeContext='false' includeContextValues='false'><edge name='1' start='1' size='10'/></masterDataset>"
					+ "<reExecute value='false'/><connection/></getPartialDataset>", session);
			// the cells MDXCommandLine gives for the categories' amounts
			assertTrue(Pattern.compile(">Fruit</t>.*<v>137.5</v>.*>Vegetable</t>.*<v>7.25</v>").matcher(rows).find(), rows);
			// An unknown level name in the same session draws a fault that names the full
			// unresolved identifier.
			String fault = execute(parent, "Nowhere", session);
			assertTrue(fault.contains("<faultstring>V5_IdentifierNotFound: [Sales].[Product].[Product].[Nowhere]"), fault);
		}
	}
}
