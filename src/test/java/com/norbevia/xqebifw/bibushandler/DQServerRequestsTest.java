package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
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
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.olap.TM1RestStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.sun.net.httpserver.HttpServer;

/**
 * The request adapters that run V5 queries, sent to DQServer started as the BI bus starts it (the
 * parent process stand-in), on a data module answered by a stand-in of the modelling service over
 * loopback, whose data source is an H2 database made here; and, sent from request files by the
 * stand-in's main, on a model file over another H2 database.
 */
class DQServerRequestsTest
{
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;
    static HttpServer modellingService;
    static ContentManagerStandIn contentManager;

    /**
     * The data module "sales" the modelling service stand-in answers: its data source (content store
     * name "sales") holds table ORDERS, and its query subject Orders shows CUSTOMER and AMOUNT.
     */
    private static final String MODULE = "{\"sales.topmodule\":{\"identifier\":\"sales\",\"label\":\"sales\","
            + "\"dataSource\":[{\"name\":\"sales\",\"cmDataSource\":\"sales\",\"schema\":\"PUBLIC\",\"table\":[{\"name\":\"ORDERS\","
            + "\"column\":[{\"name\":\"ID\",\"datatype\":\"INTEGER\",\"nullable\":false},{\"name\":\"CUSTOMER\",\"datatype\":\"VARCHAR(20)\"},"
            + "{\"name\":\"AMOUNT\",\"datatype\":\"DECIMAL(10,2)\"}]}]}],\"querySubject\":[{\"identifier\":\"Orders\",\"label\":\"Orders\","
            + "\"ref\":[\"ORDERS\"],\"item\":[{\"queryItem\":{\"identifier\":\"Customer\",\"label\":\"Customer\",\"expression\":\"CUSTOMER\","
            + "\"datatype\":\"VARCHAR(20)\",\"usage\":\"attribute\"}},{\"queryItem\":{\"identifier\":\"Amount\",\"label\":\"Amount\","
            + "\"expression\":\"AMOUNT\",\"datatype\":\"DECIMAL(10,2)\",\"usage\":\"fact\"}}]}]}}";

    @BeforeAll
    static void start() throws Exception
    {
        // A missing configuration skips the whole class rather than failing it.
        assumeTrue(DQServerRequestsTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // This is a file database, so the connections the server opens see the table and rows made
        // here.
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        // The connection is closed right after the inserts, before the server is started.
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER VARCHAR(20), AMOUNT DECIMAL(10,2))");
            // Ann has two orders, so the detail query expects Ann, Bob, Ann, and the facet values
            // expect Ann and Bob once each.
            s.execute("INSERT INTO ORDERS VALUES (1, 'Ann', 10.50), (2, 'Bob', 20.00), (3, 'Ann', 5.25)");
        }
        File home = dir.resolve("home").toFile();
        // The bin directory must exist before nsgeneral.xml is written into it below.
        new File(home, "bin").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // The name sales matches cmDataSource in MODULE, and the URL, user and password are the
        // ones used above.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='sales' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        // Port 0 takes a free port on loopback, which is read back for moserBasepath below.
        modellingService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /modules/ gets the same module, whatever name it asks for.
        modellingService.createContext("/modules/", exchange -> {
            byte[] body = MODULE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the byte count of the UTF-8 body, not the string's char count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // close ends the exchange and its streams, so the client sees the whole answer.
            exchange.close();
        });
        modellingService.start();
        new File(home, "configuration").mkdirs();
        // The content manager (a stand-in on loopback) is reached through the internal dispatcher.
        contentManager = new ContentManagerStandIn(false);
        Files.writeString(dir.resolve("home/configuration/startup.xml"), "<configuration><internalDispatcher><value>"
                + contentManager.getDispatcherURL() + "</value></internalDispatcher></configuration>");
        // This installation has no compute (Flint) server.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"), "<configuration><metadataService><moserBasepath>"
                + "http://127.0.0.1:" + modellingService.getAddress().getPort() + "/modules/</moserBasepath></metadataService>"
                + "<queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        // Every file under home is written before this start, and the HR files below are read only
        // by the separate runs of main.
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        // The parent stand-in's own runs: two joined tables and a slow view, read through a model file.
        String hr = "jdbc:h2:file:" + dir.resolve("db/hr").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(hr, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE DEPT(DEPT_ID INT PRIMARY KEY, DEPT_NAME VARCHAR(20))");
            s.execute("CREATE TABLE EMP(EMP_ID INT PRIMARY KEY, EMP_NAME VARCHAR(20), SALARY DECIMAL(10,2), DEPT_ID INT)");
            s.execute("INSERT INTO DEPT VALUES (10, 'Sales'), (20, 'Research'), (30, 'Admin')");
            // Sorted by salary, highest first, the employees are Eve 7200, Cid 6100.50, Ann 5000,
            // Dee 4400 and Bob 4000.
            s.execute("INSERT INTO EMP VALUES (1, 'Ann', 5000, 10), (2, 'Bob', 4000, 20), (3, 'Cid', 6100.50, 20), (4, 'Dee', 4400, 30),"
                    + " (5, 'Eve', 7200, 10)");
            // SYSTEM_RANGE(1, 10000000000) yields ten billion rows, and with the filter X < 0
            // nothing matches, so the query keeps scanning until it is cancelled.
            s.execute("CREATE VIEW SLOW AS SELECT X FROM SYSTEM_RANGE(1, 10000000000)");
        }
        Files.createDirectories(dir.resolve("hr/home/bin"));
        Files.writeString(dir.resolve("hr/home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='HR' connectionString='"
                + ";LOCAL;JDBC;URL=" + hr + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        // The relationship joins EMP to DEPT on DEPT_ID, with many employees to one department.
        Files.writeString(dir.resolve("hr/model.xml"), "<project><name>hr</name><locales><locale>en</locale></locales>"
                + "<defaultLocale>en</defaultLocale><dataSources><dataSource><name>HR</name><cmDataSource>HR</cmDataSource>"
                + "<queryType>relational</queryType></dataSource></dataSources><namespace><name locale='en'>hr</name>"
                + table("EMP", "EMP_ID int32 4", "EMP_NAME characterLength16 42", "SALARY decimal 6", "DEPT_ID int32 4")
                + table("DEPT", "DEPT_ID int32 4", "DEPT_NAME characterLength16 42") + table("SLOW", "X int64 8")
                + "<relationship><name locale='en'>EMP_DEPT</name><expression><refobj>[hr].[EMP].[DEPT_ID]</refobj> = "
                + "<refobj>[hr].[DEPT].[DEPT_ID]</refobj></expression><left><refobj>[hr].[EMP]</refobj><mincard>one</mincard>"
                + "<maxcard>many</maxcard></left><right><refobj>[hr].[DEPT]</refobj><mincard>one</mincard><maxcard>one</maxcard>"
                + "</right></relationship></namespace></project>");
    }

    /** A query subject over a table of HR, with an item per column ("NAME DATATYPE SIZE"). */
    static String table(String name, String... columns)
    {
        StringBuilder qs = new StringBuilder("<querySubject><name locale='en'>" + name + "</name><definition><dbQuery><sources>"
                + "<dataSourceRef>[].[dataSources].[HR]</dataSourceRef></sources><sql type='norbevia'>Select * from [HR]." + name
                + "</sql></dbQuery></definition><generateSQL>asView</generateSQL>");
        for (String column : columns)
        {
            // Each column needs exactly three parts, and one without a size throws
            // ArrayIndexOutOfBoundsException at c[2].
            String[] c = column.split(" ");
            // Decimal columns become facts with precision 10 and scale 2, and all other columns
            // become attributes.
            qs.append("<queryItem><name locale='en'>").append(c[0]).append("</name><externalName>").append(c[0])
                    .append("</externalName><usage>").append(c[1].equals("decimal") ? "fact" : "attribute").append("</usage><datatype>")
                    .append(c[1]).append("</datatype>").append(c[1].equals("decimal") ? "<precision>10</precision><scale>2</scale>" : "")
                    .append("<size>").append(c[2]).append("</size></queryItem>");
        }
        return qs.append("</querySubject>").toString();
    }

    /**
     * A V5 request on the model file: the employees' names, departments, salaries and yearly pay
     * (a computed column) under the given filter (if any), highest salary first.
     */
    static String hrQuerySet(String name, String filter)
    {
        // Yearly is computed from SALARY, so the query has a column that comes from no table.
        String[][] items = {{"Name", "[hr].[EMP].[EMP_NAME]"}, {"Dept", "[hr].[DEPT].[DEPT_NAME]"}, {"Salary", "[hr].[EMP].[SALARY]"},
            {"Yearly", "[hr].[EMP].[SALARY] * 12"}};
        StringBuilder selection = new StringBuilder();
        StringBuilder refs = new StringBuilder();
        for (String[] item : items)
        {
            selection.append("<dataItem name='").append(item[0]).append("' aggregate='none'><expression>").append(item[1])
                    .append("</expression></dataItem>");
            refs.append("<dataItemRef refDataItem='").append(item[0]).append("'/>");
        }
        // The filter goes in as raw XML text, so the caller must escape it, for example by writing
        // &gt; for >.
        return "<" + name + "><connection/><querySet expressionLocale='en-us'><modelPath>" + dir.resolve("hr/model.xml")
                + "</modelPath><queries><query name='Query1'><source><model/></source><selection autoSummary='false'>" + selection
                + "</selection>" + (filter == null ? "" : "<detailFilters><detailFilter><filterExpression>" + filter
                + "</filterExpression></detailFilter></detailFilters>") + "</query></queries><queryResultDefinitions><queryResultDefinition name='Query1.0' refQuery='Query1'>"
                + "<edges><edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'>" + refs
                + "</groupBody><groupSort><sortItem refDataItem='Salary' sortOrder='descending'/></groupSort></valueSet></valueSets>"
                + "</edgeGroup></edgeGroups></edge></edges></queryResultDefinition></queryResultDefinitions></querySet></" + name + ">";
    }

    /** Rows start to start + size - 1 (from 1) of the master dataset the answers before named. */
    static String page(int start, int size)
    {
        // The placeholder stays in the request text exactly as written.
        Element request = partialDatasetRequest("${masterDatasetId}");
        // Here start counts from 1, whereas partialDatasetRequest on its own asks from 0.
        request.element("masterDataset").element("edge").addAttribute("start", String.valueOf(start)).addAttribute("size",
                String.valueOf(size));
        request.addElement("reExecute").addAttribute("value", "false");
        return request.asXML();
    }

    /**
     * Runs the parent stand-in's main (README's start) on the HR installation with the given
     * request files, and returns what it printed.
     */
    static String main(String... requests) throws Exception
    {
        Path run = Files.createTempDirectory(dir, "run");
        // This uses the same java binary and class path as the test, with the home and data
        // directories first and the request files after them.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), BIBusParentProcess.class.getName(), dir.resolve("hr/home").toString(),
                run.resolve("data").toString()));
        for (int i = 0; i < requests.length; i++)
        {
            // The request files are named 0.xml, 1.xml and so on, and are passed in the order
            // given.
            cmd.add(Files.writeString(run.resolve(i + ".xml"), requests[i]).toString());
        }
        // Output and errors go to one file, so a failure shows everything the run printed.
        Process main = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(run.resolve("out.txt").toFile()).start();
        boolean ended = main.waitFor(2, TimeUnit.MINUTES);
        // This does nothing to a process that has ended and kills one still running after two
        // minutes.
        main.destroyForcibly();
        String out = Files.readString(run.resolve("out.txt"));
        // && stops at ended, so exitValue is asked only of a process that has ended, since on a
        // running one it throws IllegalThreadStateException.
        assertTrue(ended && main.exitValue() == 0, out);
        return out;
    }

    @AfterAll
    static void stop()
    {
        // Each of these may be null when the assumption skipped start or start stopped partway.
        if (modellingService != null)
        {
            modellingService.stop(0);
        }
        if (parent != null)
        {
            parent.close();
        }
        if (contentManager != null)
        {
            contentManager.close();
        }
    }

    /** Each test's requests run in a query service session of their own. */
    String session = UUID.randomUUID().toString();

    /** Sends a request in this test's query service session and returns the whole answer. */
    String sendInSession(Element request) throws Exception
    {
        return parent.send(envelope(request));
    }

    /** A bus envelope of the parent's for the request, in this test's query service session. */
    BIBusEnvelope envelope(Element request)
    {
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBody().add(request);
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", session).addAttribute("create", "true");
        return envelope;
    }

    /** A V5 request on the module: one list of the customers of the orders. */
    static Element querySetRequest(String name) throws Exception
    {
        return DocumentHelper.parseText("<" + name + "><querySet expressionLocale='en-us'><modelPath type='module'>sales</modelPath>"
                + "<queries><query name='Query1'><source><model/></source><selection autoSummary='false'>"
                + "<dataItem name='Customer' aggregate='none'><expression>[sales].[Orders].[Customer]</expression></dataItem></selection>"
                + "</query></queries><queryResultDefinitions><queryResultDefinition name='Query1.0' refQuery='Query1'><edges>"
                + "<edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'>"
                + "<dataItemRef refDataItem='Customer'/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>"
                + "</queryResultDefinition></queryResultDefinitions></querySet></" + name + ">").getRootElement();
    }

    /** The answer's body: its fault, or its response and session context. */
    static String body(String answer)
    {
        // This throws StringIndexOutOfBoundsException when either marker is missing, and the
        // closing Body tag stays in the result.
        return answer.substring(answer.indexOf("<SOAP-ENV:Body"), answer.indexOf("</SOAP-ENV:Envelope>"));
    }

    /** The id of the master dataset an execute answer names. */
    static String masterDatasetId(String answer)
    {
        // Only the first masterDatasetId in the answer is taken.
        Matcher m = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(m.find(), answer);
        return m.group(1);
    }

    /**
     * A getPartialDataset request for the rows of a master dataset, as XML (the caller's byte order
     * differs from the server's, so the binary protocol is not used), with the connection the client sends.
     */
    static Element partialDatasetRequest(String masterDatasetId)
    {
        Element request = DocumentHelper.createElement("getPartialDataset");
        // The value is the opposite of this JVM's native order, so it is true on a big-endian host
        // and false on a little-endian one.
        request.addAttribute("littleEndian", String.valueOf(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN));
        request.addElement("masterDataset").addAttribute("masterDatasetId", masterDatasetId)
                .addAttribute("includeContext", "false").addAttribute("includeContextValues", "false")
                .addElement("edge").addAttribute("name", "1").addAttribute("start", "0").addAttribute("size", "10");
        request.addElement("connection");
        return request;
    }

    /**
     * The rows of a partial dataset answer (XML, the first one of the text): each row's values
     * (strings looked up by their index, numbers unscaled) joined by spaces.
     */
    static List<String> rows(String answer) throws Exception
    {
        // 11 is the length of "</response>", so the closing tag is kept and the slice parses as
        // XML.
        String xml = answer.substring(answer.indexOf("<response><p "), answer.indexOf("</response>", answer.indexOf("<response><p ")) + 11);
        Element edge = DocumentHelper.parseText(xml).getRootElement().element("p").element("e");
        Map<String, String> strings = new HashMap<>();
        List<String> rows = new ArrayList<>();
        for (Object r : edge.elements("r"))
        {
            Element row = (Element) r;
            for (Object text : row.elements("t"))
            {
                // Strings are gathered row by row, so a value can use an index given on its own
                // row or on an earlier one.
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            List<String> values = new ArrayList<>();
            for (Object c : row.elements("c"))
            {
                Element v = ((Element) c).element("v");
                // The attribute s names an index into the gathered strings, and without it the
                // value's text is taken as is.
                values.add(v.attributeValue("s") != null ? strings.get(v.attributeValue("s")) : v.getText());
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    @Test
    void executesADetailQueryToItsRows() throws Exception
    {
        String id = masterDatasetId(sendInSession(querySetRequest("execute")));
        Element request = DocumentHelper.createElement("executeDetailQuery");
        request.addElement("masterDataset").addAttribute("masterDatasetId", id);
        Element detailQuery = request.addElement("detailQuery").addAttribute("qrdName", "Query1.0").addAttribute("queryName", "Query1");
        detailQuery.addElement("links");
        detailQuery.addElement("parameters");
        String answer = sendInSession(request);
        assertTrue(answer.contains("<masterDataset name=\"Query1.0\" masterDatasetId=\"" + id + "\">"), answer);
        Element rows = partialDatasetRequest(id);
        // This is a copy, because detailQuery already belongs to the executeDetailQuery request.
        rows.add(detailQuery.createCopy());
        assertEquals(List.of("Ann", "Bob", "Ann"), rows(sendInSession(rows)));
    }

    /**
     * Columns of two joined tables of a model file with a computed column, filtered (a decimal
     * against an integer) and sorted, read back from the master dataset the execute made.
     */
    @Test
    void executesAQueryOverAModelFileToItsRows() throws Exception
    {
        String out = main(hrQuerySet("execute", "[hr].[EMP].[SALARY] &gt; 4400"), page(1, 10));
        // At scale 2 the values come back unscaled, so Eve's 7200 reads 720000 and her yearly 7200
        // × 12 = 86400 reads 8640000, while Cid's 6100.50 × 12 = 73206.00 reads 7320600; Dee's
        // 4400 is not above 4400 and is left out.
        assertEquals(List.of("Eve Sales 720000 8640000", "Cid Research 610050 7320600", "Ann Sales 500000 6000000"), rows(out), out);
    }

    /**
     * A query set prepared, run and its master dataset read a page at a time, then released
     * (after which its rows can no longer be read), and the query set released.
     */
    @Test
    void preparesAQuerySetThenPagesAndReleasesItsDataset() throws Exception
    {
        String release = "<releaseDataset><masterDataset id='${masterDatasetId}'/><plannedMasterDataset id='${masterDatasetId}'/>"
                + "</releaseDataset>";
        // page(3, 2) asks for rows 3 and 4 by salary, which are Ann and Dee, and page(1, 2) comes
        // after the release.
        String out = main(hrQuerySet("prepareQuerySet", null), hrQuerySet("execute", null), page(3, 2), release, page(1, 2),
                hrQuerySet("releaseQuerySet", null));
        assertEquals(List.of("Ann Sales 500000 6000000", "Dee Admin 440000 5280000"), rows(out), out);
        String[] answers = out.split("<\\?xml ");
        // Splitting on the XML declaration leaves one leading part plus one part per request, so 1
        // + 6 = 7.
        assertEquals(7, answers.length, out);
        // answers[4] is the release, answers[5] is the page read after it, and answers[6] is the
        // query set release.
        assertTrue(answers[4].contains("<SOAP-ENV:Body/>") && answers[5].contains("<SOAP-ENV:Fault>")
                && !answers[6].contains("Fault"), out);
    }

    /**
     * A query validated to its SQL, one naming an unknown item (reported when feedback is asked
     * for), and the parameters of a query answered with their type and filter item.
     */
    @Test
    void validatesQueriesAndAnswersTheirParameters() throws Exception
    {
        String out = main(hrQuerySet("validate", "[hr].[EMP].[SALARY] &gt; 4400"),
                hrQuerySet("validate", "[hr].[EMP].[NO_SUCH] &gt; 4400").replace("<connection/>",
                        "<connection/><queryFeedback severityLevel='error'/>"),
                hrQuerySet("getParameters", "[hr].[EMP].[SALARY] &gt; ?minSalary?"));
        assertTrue(out.contains("<property name=\"nativeCommandText\" queryName=\"Query1.0\">SELECT "), out);
        assertTrue(out.contains("<message severity=\"error\" type=\"planningStats\" title=\"V5_IdentifierNotFound: [hr].[EMP].[NO_SUCH]\""),
                out);
        assertTrue(out.contains("<name xsi:type=\"xsd:string\">minSalary</name><type xsi:type=\"bus:parameterDataTypeEnum\">xsdDecimal</type>")
                && out.contains("<modelFilterItem xsi:type=\"xsd:string\">[hr].[EMP].[SALARY]</modelFilterItem>"), out);
    }

    /** A query validated for two result definitions: the answer describes each of their master datasets once. */
    @Test
    void validatesTwoResultDefinitionsDescribingEachMasterDatasetOnce() throws Exception
    {
        String querySet = hrQuerySet("validate", null);
        int end = querySet.indexOf("</queryResultDefinitions>");
        // The definition is copied under the name Query1.1 and placed right before the closing
        // tag, next to the first definition.
        String second = querySet.substring(querySet.indexOf("<queryResultDefinition "), end).replace("'Query1.0'", "'Query1.1'");
        String out = main(querySet.substring(0, end) + second + querySet.substring(end));
        // split leaves one more part than there are matches, hence the - 1.
        assertEquals(2, out.split("<masterDataset ").length - 1, out);
    }

    /** A query over a view of ten billion rows, cancelled while it runs; the server goes on answering. */
    @Test
    void cancelsARunningQuery() throws Exception
    {
        String slow = "<execute><requestID value='slow'/><connection/><querySet expressionLocale='en-us'><modelPath>"
                + dir.resolve("hr/model.xml") + "</modelPath><queries><query name='Query1'><source><model/></source>"
                + "<selection autoSummary='false'><dataItem name='X' aggregate='none'><expression>[hr].[SLOW].[X]</expression>"
                + "</dataItem></selection><detailFilters><detailFilter><filterExpression>[hr].[SLOW].[X] &lt; 0</filterExpression>"
                + "</detailFilter></detailFilters></query></queries><queryResultDefinitions><queryResultDefinition name='Query1.0'"
                + " refQuery='Query1'><edges><edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody"
                + " name='1_groupBody'><dataItemRef refDataItem='X'/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups>"
                + "</edge></edges></queryResultDefinition></queryResultDefinitions></querySet></execute>";
        // answers[0] is what comes before the first declaration, and answers[1] to answers[3]
        // follow the three requests in order.
        String[] answers = main(slow, "<cancel><requestID value='slow'/></cancel>", "<getServerInfo/>").split("<\\?xml ");
        assertTrue(answers[1].contains("<faultstring>GEN_RequestCancelled</faultstring>"), answers[1]);
        // The cancel is answered with an empty body, and the server still answers getServerInfo
        // afterwards.
        assertTrue(answers[2].contains("<SOAP-ENV:Body/>") && answers[3].contains("<serverURL>"), answers[2] + answers[3]);
    }

    /**
     * A wait for an asynchronous cube command's answer needs a user who may use the administration
     * tools: a request whose header holds no capability cache is refused.
     */
    @Test
    void refusesAWaitWithoutTheAdministrationCapabilities() throws Exception
    {
        String answer = sendInSession(DocumentHelper.createElement("wait"));
        assertTrue(answer.contains(XQEMessages.getMessage(XQEMessageKeys.ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist,
                Locale.ENGLISH, "canUseDataSourcesTool,canUseServerAdministrationTool")), answer);
    }

    /**
     * The cubes of an OLAP data source, asked of its provider (TM1 REST, a stand-in on loopback)
     * with a provider metadata request: the answer comes back as an attachment.
     */
    @Test
    void answersTheCubesOfAnOlapDataSource() throws Exception
    {
        try (TM1RestStandIn tm1 = TM1RestStandIn.start("Planning Sample", "11.8.01000.4"))
        {
            // A control cube is added beside SalesCube, and the answer must list only SalesCube.
            tm1.addUser("admin", "apple").addCube("SalesCube", "Sales").addCube("}ClientGroups", "}ClientGroups");
            Element request = DocumentHelper.createElement("providerMetadata");
            Element connection = request.addElement("connection");
            String[][] values = {{"dataSourceType", "TM1REST"}, {"dataSourceName", "planning"}, {"TM1AdminHost", tm1.getHost()},
                {"TM1ServerPort", String.valueOf(tm1.getPort())}, {"TM1ServerName", "Planning Sample"}, {"TM1Protocol", "http"},
                {"username", "admin"}, {"password", "apple"}};
            for (String[] value : values)
            {
                connection.addElement(value[0]).addAttribute("value", value[1]);
            }
            request.addElement("metadata").addAttribute("class", "Cube").addElement("properties")
                    .addElement("property").addAttribute("name", "Cube_Name");
            // The control cube (named with '}') is left out.
            String answer = sendInSession(request);
            // The connection id comes back as *** rather than as it was sent.
            assertTrue(answer.contains("<response><connectionID value=\"***\"/><entity Cube_Name=\"SalesCube\"/></response>"), answer);
        }
    }

    /** A modelling client's Moser command: the macros of its expressions expanded. */
    @Test
    void expandsTheMacrosOfAMoserCommand() throws Exception
    {
        Element request = DocumentHelper.createElement("moserCommand");
        Element function = request.addElement("moserFunction");
        // expressions is a JSON array held in the item's text, and the #sq('Ann')# macro must come
        // back as 'Ann'.
        String[][] values = {{"moserFunctionType", "expandMacros"}, {"expressions", "[\"[sales].[Orders].[Customer] = #sq('Ann')#\"]"}};
        for (String[] value : values)
        {
            Element item = function.addElement("item");
            item.addElement("name").setText(value[0]);
            item.addElement("value").setText(value[1]);
        }
        String answer = body(sendInSession(request));
        assertTrue(answer.contains("\"target\":\"[sales].[Orders].[Customer] = 'Ann'\""), answer);
    }

    /**
     * A modelling client's facet values of an attribute: each value once, however many rows hold it
     * (Ann is in two orders), grouped by the engine. With a limit they come back as JSON, beside a
     * total count taken over the whole result.
     */
    @Test
    void answersTheDistinctFacetValuesOfAnAttribute() throws Exception
    {
        String answer = body(sendInSession(moserCommand("getFacetValues", "resultCount", "10")));
        assertTrue(answer.contains("<getFacetValuesResult><item>Ann</item><item>Bob</item></getFacetValuesResult>"), answer);
        answer = body(sendInSession(moserCommand("getFacetValues", "limit", "10")));
        assertTrue(answer.contains("\"facetValues\":[\"Ann\",\"Bob\"]"), answer);
    }

    /**
     * A modelling client's function list: the function groups and functions the data sources of
     * the connection's model (here a model.xml file, which names its own package) support,
     * answered as JSON.
     */
    @Test
    void answersTheFunctionListOfAMoserCommand() throws Exception
    {
        Path model = dir.resolve("functions/model.xml");
        Files.createDirectories(model.getParent());
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>sales</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name></namespace></project>");
        Element request = moserCommand("getFunctionList", "authoringLocale", "en");
        // The dataSource value names the model file by its path.
        request.addElement("connection").addElement("dataSource").addAttribute("value", model.toString());
        String answer = body(sendInSession(request));
        assertTrue(answer.contains("{\"type\":\"group\",\"name\":\"String functions\",\"id\":\"common.string\",\"children\":"
                + "[{\"type\":\"function\",\"id\":\"char_length\",\"name\":\"char_length\",\"qosLevel\":\"OK\"}"), answer);
    }

    /** A Moser command on the module's customers, with one more named value. */
    static Element moserCommand(String type, String name, String value)
    {
        Element request = DocumentHelper.createElement("moserCommand");
        Element function = request.addElement("moserFunction");
        String[][] values = {{"moserFunctionType", type}, {"module", "sales"}, {"attributeId", "[sales].[Orders].[Customer]"}, {name, value}};
        for (String[] v : values)
        {
            Element item = function.addElement("item");
            item.addElement("name").setText(v[0]);
            item.addElement("value").setText(v[1]);
        }
        return request;
    }

    /**
     * The bus's configuration handed to the query service: refused without the content manager's
     * answer, taken with it (here only the internal dispatcher's address).
     */
    @Test
    void takesTheBusConfiguration() throws Exception
    {
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "update");
        // This is a copy, because adding configure to an envelope would give it a parent, and
        // configure is sent again below with queryResult added.
        String refused = body(sendInSession(configure.createCopy()));
        assertTrue(refused.contains(XQEMessages.getMessage(XQEMessageKeys.INI_RuntimeConfigurationError, Locale.ENGLISH)), refused);
        // With this child the update is taken, whereas without it, as above, it is refused.
        configure.addElement("queryResult").addElement("internalDispatcher").addElement("value").setText("http://localhost:9300/p2pd");
        String answer = body(sendInSession(configure));
        assertFalse(answer.contains("Fault"), answer);
    }

    /**
     * A query service admin task run as the bus runs it: the server reads the task from the content
     * manager (its options name the ROLAP command and its cubes) and asks it whether the session's
     * user may administer cubes. This server runs no cube "sales", so the command fails naming it.
     */
    @Test
    void runsAQueryServiceAdminTask() throws Exception
    {
        String folder = contentManager.addObject("", "adminFolder", "Administration");
        String task = contentManager.addObject(folder, "queryServiceAdminTask", "stop sales",
                "<options xsi:type=\"bus:optionArrayProp\"><value xsi:type=\"soapenc:Array\" soapenc:arrayType=\"bus:option[2]\">"
                + "<item xsi:type=\"bus:genericOptionBoolean\"><name>stopROLAPCubes</name><value>true</value></item>"
                + "<item xsi:type=\"bus:genericOptionStringArray\"><name>cubeNames</name><value><item>sales</item></value></item>"
                + "</value></options>");
        BIBusEnvelope envelope = parent.envelope();
        // The session is registered under this envelope's passport with the capability, and the
        // header's cache below carries the same capability.
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element run = envelope.getBody().addElement("run");
        run.addElement("objectPath").setText(task);
        run.addElement("options");
        String answer = parent.send(envelope);
        // The task reached the cube command, so the fault names the cube sales.
        assertTrue(body(answer).contains(XQEMessages.getMessage(XQEMessageKeys.ROL_CannotFindCube, Locale.ENGLISH, "sales")), answer);
    }
}
