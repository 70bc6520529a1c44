package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.sun.net.httpserver.HttpServer;

/**
 * Functions in V5 queries run by DQServer (started as the BI bus starts it) on a data module whose
 * data source is an H2 database made here: a user-defined aggregate from a jar in the installation's
 * extension folder, XML and JSON functions the database does not have, and a summary per group.
 */
class DQServerFunctionsTest
{
    /**
     * The temporary folder is static and shared by every test: it holds the database, the
     * installation home and the server's data folder for the whole class.
     */
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;
    static HttpServer modellingService;

    /** The data module "shop": query subject Lines over table LINES (PRODUCT, FACTOR, NOTE). */
    private static final String MODULE = "{\"shop.topmodule\":{\"identifier\":\"shop\",\"label\":\"shop\","
            + "\"dataSource\":[{\"name\":\"shop\",\"cmDataSource\":\"shop\",\"schema\":\"PUBLIC\",\"table\":[{\"name\":\"LINES\","
            + "\"column\":[{\"name\":\"ID\",\"datatype\":\"INTEGER\",\"nullable\":false},{\"name\":\"PRODUCT\",\"datatype\":\"VARCHAR(20)\"},"
            + "{\"name\":\"FACTOR\",\"datatype\":\"DOUBLE\"},{\"name\":\"NOTE\",\"datatype\":\"VARCHAR(100)\"}]}]}],"
            + "\"querySubject\":[{\"identifier\":\"Lines\",\"label\":\"Lines\",\"ref\":[\"LINES\"],\"item\":["
            + "{\"queryItem\":{\"identifier\":\"Product\",\"label\":\"Product\",\"expression\":\"PRODUCT\",\"datatype\":\"VARCHAR(20)\",\"usage\":\"attribute\"}},"
            + "{\"queryItem\":{\"identifier\":\"Factor\",\"label\":\"Factor\",\"expression\":\"FACTOR\",\"datatype\":\"DOUBLE\",\"usage\":\"fact\",\"regularAggregate\":\"none\"}},"
            + "{\"queryItem\":{\"identifier\":\"Note\",\"label\":\"Note\",\"expression\":\"NOTE\",\"datatype\":\"VARCHAR(100)\",\"usage\":\"attribute\"}}]}]}}";

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(DQServerFunctionsTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // A file database, not an in-memory one, so the rows stay after this connection closes and
        // DQServer can open the same URL.
        String url = "jdbc:h2:file:" + dir.resolve("db/shop").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE LINES(ID INT PRIMARY KEY, PRODUCT VARCHAR(20), FACTOR DOUBLE, NOTE VARCHAR(100))");
            // Tea has factors 1.5, 2.5 and 3 (total 7.0, product 11.25). Jam has 4 and 0.5 (total
            // 4.5, product 2.0). The product of all five is 22.5.
            s.execute("INSERT INTO LINES VALUES (1, 'Tea', 1.5, '<n><w>light</w></n>'), (2, 'Jam', 4, '<n><w>sweet</w></n>'),"
                    + " (3, 'Tea', 2.5, '<n><w>dark</w></n>'), (4, 'Jam', 0.5, '<n><w>sour</w></n>'), (5, 'Tea', 3, '<n><w>green</w></n>')");
        }
        File home = dir.resolve("home").toFile();
        new File(home, "bin").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // The database name 'shop' must match the module's cmDataSource. The user and password
        // must match the ones used to create the table.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='shop' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        // The user-defined functions: a jar in the installation's extension folder, its descriptor named in its manifest.
        Path ext = dir.resolve("home/v5dataserver/lib/ext");
        Files.createDirectories(ext);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes entry = new Attributes();
        // The per-entry manifest attribute marks functions.sql as the jar's deployment descriptor.
        // Without it the aggregate is never declared.
        entry.putValue("SQLJDeploymentDescriptor", "TRUE");
        manifest.getEntries().put("META-INF/functions.sql", entry);
        // The manifest given to the constructor becomes the jar's first entry. The resources close
        // in reverse order, so the jar is finished before the file is closed.
        try (OutputStream file = Files.newOutputStream(ext.resolve("udf.jar")); JarOutputStream out = new JarOutputStream(file, manifest))
        {
            out.putNextEntry(new JarEntry("META-INF/functions.sql"));
            out.write(("CREATE AGGREGATE FUNCTION multiply(double) RETURNS double LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Multiply'")
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // Port 0 lets the system pick a free port on the loopback address. The actual port is read
        // back when the configuration is written.
        modellingService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /modules/ gets the same module, whatever module is asked for.
        modellingService.createContext("/modules/", exchange -> {
            byte[] body = MODULE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length must equal the bytes written, or the exchange is cut short or
            // left waiting.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modellingService.start();
        new File(home, "configuration").mkdirs();
        // Points the metadata service at the local stub and turns the flint server off for these
        // queries.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"), "<configuration><metadataService><moserBasepath>"
                + "http://127.0.0.1:" + modellingService.getAddress().getPort() + "/modules/</moserBasepath></metadataService>"
                + "<queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        // The child gets this JVM's class path, so it has the same classes and configuration. It
        // is given 60 seconds to start.
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        // Either field may still be null if the assumption skipped start or start failed before
        // assigning it.
        if (modellingService != null)
        {
            modellingService.stop(0);
        }
        if (parent != null)
        {
            parent.close();
        }
    }

    /** Runs a V5 list of the expressions (detail rows, no grouping) and returns its rows, each row's values joined by blanks. */
    static List<String> run(String... expressions) throws Exception
    {
        return run(false, expressions);
    }

    /** Runs a V5 list of the expressions, grouped by its non-summary items when autoSummary is true. */
    static List<String> run(boolean autoSummary, String... expressions) throws Exception
    {
        StringBuilder items = new StringBuilder();
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < expressions.length; i++)
        {
            // Without autoSummary each item gets aggregate='none', giving one row per line. With
            // it, the model's default aggregation applies and rows are grouped.
            items.append("<dataItem name='I").append(i).append(autoSummary ? "'" : "' aggregate='none'").append("><expression>").append(expressions[i]).append("</expression></dataItem>");
            refs.append("<dataItemRef refDataItem='I").append(i).append("'/>");
        }
        Element execute = DocumentHelper.parseText("<execute><querySet expressionLocale='en-us'><modelPath type='module'>shop</modelPath>"
                + "<queries><query name='Query1'><source><model/></source><selection autoSummary='" + autoSummary + "'>" + items + "</selection>"
                + "</query></queries><queryResultDefinitions><queryResultDefinition name='Query1.0' refQuery='Query1'><edges>"
                + "<edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'>" + refs
                + "</groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>"
                + "</queryResultDefinition></queryResultDefinitions></querySet></execute>").getRootElement();
        // A fresh session for each run, created by the first request and reused for the dataset
        // fetch.
        String session = UUID.randomUUID().toString();
        String answer = send(execute, session);
        // The rows are not in the execute answer. Only the master dataset id is read from it, and
        // it must be found before fetching.
        Matcher m = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(m.find(), answer);
        Element request = DocumentHelper.createElement("getPartialDataset");
        request.addAttribute("littleEndian", String.valueOf(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN));
        request.addElement("masterDataset").addAttribute("masterDatasetId", m.group(1))
                .addAttribute("includeContext", "false").addAttribute("includeContextValues", "false")
                .addElement("edge").addAttribute("name", "1").addAttribute("start", "0").addAttribute("size", "10");
        // Reads the dataset the execute request left in the session instead of running the query
        // again.
        request.addElement("reExecute").addAttribute("value", "false");
        return rows(send(request, session));
    }

    /** The rows of a partial dataset answer (XML), each row's values joined by blanks, strings looked up by their index. */
    static List<String> rows(String answer) throws Exception
    {
        assertTrue(answer.contains("<response><p "), answer);
        // Adding 11, the length of "</response>", keeps the end tag so the slice parses as one
        // element.
        String xml = answer.substring(answer.indexOf("<response><p "), answer.indexOf("</response>", answer.indexOf("<response><p ")) + 11);
        // The string table lives outside the row loop because a value may refer to a string index
        // defined in an earlier row.
        Map<String, String> strings = new HashMap<>();
        List<String> rows = new ArrayList<>();
        for (Object r : DocumentHelper.parseText(xml).getRootElement().element("p").element("e").elements("r"))
        {
            Element row = (Element) r;
            for (Object text : row.elements("t"))
            {
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            List<String> values = new ArrayList<>();
            for (Object c : row.elements("c"))
            {
                Element v = ((Element) c).element("v");
                // A value with an s attribute is an index into the string table. An unknown index
                // yields null, which joins as "null".
                values.add(v.attributeValue("s") != null ? strings.get(v.attributeValue("s")) : v.getText());
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    /** Sends a request in a query service session, as a user who may see the detail of a fault. */
    static String send(Element request, String session) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        // Faults then carry their detail, and the assertions print it.
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canReceiveDetailedErrors");
        envelope.getBody().add(request);
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", session).addAttribute("create", "true");
        return parent.send(envelope);
    }

    /**
     * XMLQuery with PASSING, evaluated by the engine: each note parsed as XML is the context item of
     * '/n/w', or the variable $d with AS "d"; a query with nothing passed needs no row value.
     */
    @Test
    void evaluatesXmlQueryOverThePassedValues() throws Exception
    {
        String note = "XMLParse('DOCUMENT', [shop].[Lines].[Note], 'STRIP')";
        // XMLQuery('1+1') passes no row value, yet still gives 2 on every line.
        assertEquals(List.of("<w>light</w> light 2", "<w>sweet</w> sweet 2", "<w>dark</w> dark 2", "<w>sour</w> sour 2", "<w>green</w> green 2"),
                run("XMLQuery('/n/w' PASSING " + note + ")", "XMLQuery('$d/n/w/text()' PASSING " + note + " AS \"d\")", "XMLQuery('1+1')"));
    }

    /** The sample aggregate udf.Multiply, declared in the jar, multiplies the factors of all lines: 1.5 * 4 * 2.5 * 0.5 * 3. */
    @Test
    void multipliesTheFactorsWithAUserDefinedAggregate() throws Exception
    {
        assertEquals(List.of("22.5"), run(true, "multiply([shop].[Lines].[Factor])"));
    }

    /** The aggregate per product, grouped, and with FOR on each line: Tea 1.5 * 2.5 * 3, Jam 4 * 0.5. */
    @Test
    void multipliesPerProduct() throws Exception
    {
        // Sorted, so the assertion does not depend on the order groups come back in.
        assertEquals(List.of("Jam 2.0", "Tea 11.25"), sorted(run(true, "[shop].[Lines].[Product]", "multiply([shop].[Lines].[Factor])")));
        // With FOR each line carries its product's result: twice for Jam, three times for Tea.
        assertEquals(List.of("Jam 2.0", "Jam 2.0", "Tea 11.25", "Tea 11.25", "Tea 11.25"),
                sorted(run("[shop].[Lines].[Product]", "multiply([shop].[Lines].[Factor] for [shop].[Lines].[Product])")));
    }

    /** A built-in summary with FOR in a list (a window per product, computed by the engine): each line gets its product's total. */
    @Test
    void totalsPerProductOnEachLine() throws Exception
    {
        // Tea 1.5 + 2.5 + 3 = 7.0 and Jam 4 + 0.5 = 4.5, repeated on each line of the product.
        assertEquals(List.of("Jam 4.5", "Jam 4.5", "Tea 7.0", "Tea 7.0", "Tea 7.0"),
                sorted(run("[shop].[Lines].[Product]", "total([shop].[Lines].[Factor] for [shop].[Lines].[Product])")));
    }

    /**
     * JSON functions over a string made on each line and over a number (evaluated by the engine, as
     * H2 has no JSON_VALUE), and JSON_ARRAY, which gives each line's array.
     */
    @Test
    void evaluatesJsonFunctionsOverOtherTypes() throws Exception
    {
        // FACTOR is DOUBLE, so Jam's 4 comes back as 4.0 both alone and inside the array.
        assertEquals(List.of("Tea 1.5 [\"Tea\",1.5]", "Jam 4.0 [\"Jam\",4.0]", "Tea 2.5 [\"Tea\",2.5]", "Jam 0.5 [\"Jam\",0.5]", "Tea 3.0 [\"Tea\",3.0]"),
                run("JSON_VALUE(JSON_QUERY('{\"a\":{\"b\":\"' || [shop].[Lines].[Product] || '\"}}', '$.a'), '$.b')",
                        "JSON_VALUE([shop].[Lines].[Factor], '$')", "JSON_ARRAY([shop].[Lines].[Product], [shop].[Lines].[Factor])"));
    }

    static List<String> sorted(List<String> rows)
    {
        return rows.stream().sorted().toList();
    }

    /**
     * XMLParse, which H2 does not have, is evaluated by the engine on the notes the database
     * returns (each parsed and given back as its document).
     */
    @Test
    void evaluatesAnXmlFunctionTheDatabaseLacks() throws Exception
    {
        assertEquals(List.of("<n><w>light</w></n>", "<n><w>sweet</w></n>", "<n><w>dark</w></n>", "<n><w>sour</w></n>", "<n><w>green</w></n>"),
                run("XMLParse('DOCUMENT', [shop].[Lines].[Note], 'STRIP')"));
    }
}
