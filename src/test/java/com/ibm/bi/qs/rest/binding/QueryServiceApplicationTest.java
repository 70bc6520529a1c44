/*
 * Deploys the query service REST application in a separate JVM and checks its routes over HTTP
 * with the JDK client. deploy builds everything the server reads before starting it: an H2 file
 * database of six orders, an installation folder whose configuration names the chosen loopback
 * port and whose bin/nsgeneral.xml points the module's data source at that database, and the
 * module and session files served under /bi. It then launches QueryServiceServer and polls the
 * status route until it answers. The tests share the static process and base URL, send requests
 * through get or query with a session passport cookie, and undeploy stops the process after the
 * last test.
 */
package com.ibm.bi.qs.rest.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The query service REST application deployed as README starts it (its container's main, in a
 * JVM of its own on a free loopback port, the JAX-RS runtime the build names), with the BI server
 * stand-in beside it answering the user's capabilities and the data module "sales": the module's
 * data source is an H2 table of orders, Amount = 2 * Qty + 1, Region "low" for the first three
 * orders and "high" for the others. The user of session p1 may use the tool; p2 may not.
 */
class QueryServiceApplicationTest
{
    @TempDir
    static Path dir;

    /**
     * Null when deploy failed before launching, which undeploy checks.
     */
    static Process server;
    /**
     * Set just before polling starts; every request path is appended to it.
     */
    static String base;

    /**
     * The module served as "sales": one data source mapped to the H2 table PUBLIC.ORDERS, one
     * query subject Orders with Region as an attribute and Amount and Qty as facts, and a tree
     * view folder referring to Orders. The item identifiers give the [sales].[Orders].[...]
     * references that the specs in the tests use.
     */
    private static final String MODULE = "{\"identifier\":\"sales\",\"label\":\"sales\",\"dataSource\":[{\"name\":\"sales\","
        + "\"cmDataSource\":\"sales\",\"schema\":\"PUBLIC\",\"table\":[{\"name\":\"ORDERS\",\"column\":[{\"name\":\"ID\","
        + "\"datatype\":\"INTEGER\"},{\"name\":\"REGION\",\"datatype\":\"VARCHAR(10)\"},{\"name\":\"AMOUNT\",\"datatype\":\"DECIMAL(10,2)\"},"
        + "{\"name\":\"QTY\",\"datatype\":\"INTEGER\"}]}]}],\"querySubject\":[{\"identifier\":\"Orders\",\"label\":\"Orders\","
        + "\"ref\":[\"ORDERS\"],\"item\":[" + item("Region", "REGION", "VARCHAR(10)", "attribute") + ","
        + item("Amount", "AMOUNT", "DECIMAL(10,2)", "fact") + "," + item("Qty", "QTY", "INTEGER", "fact") + "]}],"
        + "\"metadataTreeView\":[{\"folderItem\":[{\"ref\":\"Orders\"}]}]}";

    /**
     * Builds one query item whose label repeats the identifier and whose expression is the bare
     * column name, totalled by default; the arguments are concatenated unescaped, so they must not
     * contain quotes.
     */
    private static String item(String id, String column, String type, String usage)
    {
        return "{\"queryItem\":{\"identifier\":\"" + id + "\",\"label\":\"" + id + "\",\"expression\":\"" + column
            + "\",\"datatype\":\"" + type + "\",\"usage\":\"" + usage + "\",\"regularAggregate\":\"total\"}}";
    }

    @BeforeAll
    static void deploy() throws Exception
    {
        // A file database rather than an in-memory one, because an H2 in-memory database lives
        // only inside the JVM that opened it and the server runs in another.
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, REGION VARCHAR(10), AMOUNT DECIMAL(10,2), QTY INT)");
            // Amount = 2 * Qty + 1 on every row, so low totals 3 + 5 + 7 = 15 and high 9 + 11 + 13
            // = 33, with minimum 3 and maximum 13, the numbers the tests expect.
            s.execute("INSERT INTO ORDERS VALUES (1,'low',3,1),(2,'low',5,2),(3,'low',7,3),(4,'high',9,4),(5,'high',11,5),(6,'high',13,6)");
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the server JVM
        // can bind that port, and nothing reserves it in between.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // an installation as README lays it out; the module's data source connects through bin/nsgeneral.xml
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("configuration"));
        // The internal dispatcher is the application's own host and port.
        Files.writeString(home.resolve("configuration/startup.xml"), "<configuration><internalDispatcher>http://"
            + host + ":" + port + "/p2pd</internalDispatcher></configuration>");
        // The XQE service gets the same port, with jcamcrypto turned off.
        Files.writeString(home.resolve("configuration/xqe.config.custom.xml"), "<configuration><general><jcamcrypto enabled=\"false\"/>"
            + "</general><network><xqeService port=\"" + port + "\"/></network></configuration>");
        Files.createDirectories(home.resolve("bin"));
        // The database name sales matches the module's cmDataSource, and the URL and sign-on are
        // the ones used above to create the table.
        Files.writeString(home.resolve("bin/nsgeneral.xml"), "<nsgeneral><directory><database name='sales' connectionString='"
            + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
            + "</connection></database></directory></nsgeneral>");
        // Each sessions.properties line maps a passport to its capabilities: p1 holds
        // canUseQueryServiceTool, p2 holds none.
        Path bi = Files.createDirectories(dir.resolve("bi"));
        Files.writeString(bi.resolve("sales.json"), MODULE);
        Files.writeString(bi.resolve("sessions.properties"), "p1=canUseQueryServiceTool\np2=\n");

        // Same java binary and class path as the test, with the installation folders as system
        // properties and host, port and BI folder as arguments; standard error is merged into
        // server.log so a failed start can report it.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Dcubingservices_home=" + home, "-Dcubingservices_data=" + home.resolve("data"),
            "-Dccl.bin.dir=" + home.resolve("bin"), "-Drunstandalone", QueryServiceServer.class.getName(), host,
            Integer.toString(port), bi.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // Assumes the application path resolves to v1 under the /dataset-service context path.
        base = "http://" + host + ":" + port + "/dataset-service/v1";
        // Polls every 500 ms for up to 120 s, and stops early when the process exits; the first
        // 200 from the status route ends deploy.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end && server.isAlive(); Thread.sleep(500)) {
            try {
                if (get("/datasets/service-status", "p1").statusCode() == 200) {
                    return;
                }
            }
            catch (java.io.IOException notYet) {
                // not listening yet
            }
        }
        // Reached on timeout or when the server exited; the log explains why.
        throw new IllegalStateException("the application did not start: " + Files.readString(dir.resolve("server.log")));
    }

    @AfterAll
    static void undeploy() throws Exception
    {
        if (server != null) {
            // destroy asks for a normal termination so the server's stop-at-shutdown hook can run,
            // and the process is killed forcibly only if it has not exited within 30 s.
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    /**
     * A new client per call; the passport travels as the cam_passport cookie, and the status is
     * left to the caller to check.
     */
    static HttpResponse<String> get(String path, String passport) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
            .header("Cookie", "cam_passport=" + passport).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GETs a dataset route of the module with the spec as the named parameter; the answer must be 200. */
    static JsonNode query(String route, String specName, String spec) throws Exception
    {
        // Always session p1 with type=module; the spec is URL-encoded as UTF-8, and a failed
        // assertion prints the body.
        HttpResponse<String> answer = get("/datasets/sales/" + route + "?type=module&" + specName + "="
            + URLEncoder.encode(spec, StandardCharsets.UTF_8), "p1");
        assertEquals(200, answer.statusCode(), answer.body());
        return new ObjectMapper().readTree(answer.body());
    }

    @Test
    void answersItsStatusAndChecksTheUsersCapabilities() throws Exception
    {
        HttpResponse<String> status = get("/datasets/service-status", "p1");
        // The body must be exactly one JSON object with a numeric pid and status "running".
        assertTrue(status.body().matches("\\{\"pid\":\\d+,\"status\":\"running\"\\}"), status.body());

        String flush = "/datasets/admin/flushCache?dataSourceName=gosales";
        // p2 lacks the capability and is refused before the parameters matter; p1 passes that
        // check and is refused with 400 because catalogName and cubeName are missing.
        assertEquals(403, get(flush, "p2").statusCode());
        HttpResponse<String> badFilter = get(flush, "p1");
        assertEquals(400, badFilter.statusCode());
        assertTrue(badFilter.body().contains("non-blank values for dataSourceName, catalogName and cubeName"), badFilter.body());
    }

    @Test
    void returnsTheRowsOfAQuery() throws Exception
    {
        // A summary query of Region with the sum of Amount.
        JsonNode answer = query("data", "querySpec", "{\"version\":\"1\",\"type\":\"summary\",\"dataItems\":[{\"id\":\"r\","
            + "\"itemId\":\"[sales].[Orders].[Region]\"},{\"id\":\"a\",\"itemId\":\"[sales].[Orders].[Amount]\",\"aggregate\":\"sum\"}],"
            + "\"projections\":[\"r\",\"a\"]}");
        // The first data item lists the region members; in each row pt[0] indexes that list and
        // pt[1].v holds the sum, so a row whose pt[0] names "low" maps low to 15.
        JsonNode regions = answer.get("dataItems").get(0).get("items");
        Map<String, Double> totals = new HashMap<>();
        for (JsonNode row : answer.get("data")) {
            totals.put(regions.get(row.get("pt").get(0).asInt()).get("t").get(0).get("d").asText(), row.get("pt").get(1).get("v").asDouble());
        }
        assertEquals(Map.of("low", 15.0, "high", 33.0), totals);
    }

    @Test
    void computesTheStatisticsOfAnItem() throws Exception
    {
        // Minimum and maximum of Amount over the six rows: 3 and 13.
        JsonNode stats = query("stats", "statsSpec", "{\"version\":\"1\",\"dataItems\":[{\"id\":\"a\","
            + "\"itemId\":\"[sales].[Orders].[Amount]\",\"stats\":[\"min\",\"max\"]}]}").get("dataItems").get(0).get("stats");
        assertEquals(3.0, stats.get("min").asDouble());
        assertEquals(13.0, stats.get("max").asDouble());
    }

    @Test
    void exploresTheRelationshipsOfATarget() throws Exception
    {
        JsonNode answer = query("predictexplore", "exploreSpec", "{\"version\":\"1\",\"targetId\":\"[sales].[Orders].[Amount]\","
            + "\"candidates\":[\"[sales].[Orders].[Region]\",\"[sales].[Orders].[Qty]\"]}");
        // The supplier builds the full answer text only if the assertion fails.
        assertEquals("SUCCESS", answer.get("predictStatus").get("state").asText(), answer::toString);
        // Relationships are listed strongest first.
        JsonNode strengths = answer.get("results").get(0).get("relationships");
        // Amount is a straight line of Qty: |Pearson r| = 1, the strongest
        assertEquals("[sales].[Orders].[Qty]", strengths.get(0).get("b").asText());
        assertEquals(1.0, strengths.get(0).get("strength").asDouble(), 1e-9);
        // correlation ratio of Amount by Region: group means 5 and 11 about 8, sqrt(54 / 70)
        assertEquals("[sales].[Orders].[Region]", strengths.get(1).get("b").asText());
        // Between-groups sum of squares 3 * (5 - 8)^2 + 3 * (11 - 8)^2 = 54; total sum of squares
        // 25 + 9 + 1 + 1 + 9 + 25 = 70.
        assertEquals(Math.sqrt(54.0 / 70.0), strengths.get(1).get("strength").asDouble(), 1e-9);
    }

    @Test
    void answersADebugErrorWithoutStackTracesToAUserWithoutTheCapability() throws Exception
    {
        // p1 lacks canReceiveDetailedErrors; the module named is unknown
        HttpResponse<String> answer = get("/data/debug?moduleUrl=missing", "p1");
        // Only the error entries are checked, not the status code: at least one must exist and
        // none may carry details.
        JsonNode errors = new ObjectMapper().readTree(answer.body()).get("errors");
        assertTrue(errors.size() > 0, answer.body());
        errors.forEach(error -> assertFalse(error.has("details"), answer.body()));
    }

    @Test
    void expandsTheMacrosOfExpressions() throws Exception
    {
        // The #sq('low')# macro must expand to the quoted literal 'low'.
        String spec = "{\"moserFunctionType\":\"expandMacros\",\"expressions\":[\"[sales].[Orders].[Region] = #sq('low')#\"]}";
        HttpResponse<String> answer = get("/mosercommand/get?functionSpec=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), "p1");
        assertEquals(200, answer.statusCode(), answer.body());
        JsonNode expanded = new ObjectMapper().readTree(answer.body()).get("expandedMacros");
        // One expanded entry per input expression.
        assertEquals(1, expanded.size());
        assertEquals("[sales].[Orders].[Region] = 'low'", expanded.get(0).get("target").asText());
    }
}
