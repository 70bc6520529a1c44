package com.norbevia.xqebifw.cubingservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqebifw.management.WaitDataCollector;
import com.norbevia.xqebifw.management.XqeSALMetrics;
import com.sun.tools.attach.VirtualMachine;

/**
 * DQServer started as the BI bus starts it (the parent process stand-in), answering requests over
 * its socket against an H2 database made here.
 */
class DQServerTest
{
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;
    static String url;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(DQServerTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // File mode with no server: the connection below closes the database at the end of its
        // block, so DQServer's process can open the same file.
        url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, CUSTOMER VARCHAR(20), AMOUNT DECIMAL(10,2))");
            s.execute("INSERT INTO ORDERS VALUES (1, 'Ann', 10.50), (2, 'Bob', 20.00), (3, 'Ann', 5.25)");
        }
        File home = dir.resolve("home").toFile();
        home.mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        if (parent != null)
        {
            parent.close();
        }
    }

    /** Sends a request element and returns the answer's Body. */
    static Element send(Element request) throws Exception
    {
        Document answer = DocumentHelper.parseText(parent.send(request));
        return answer.getRootElement().element("Body");
    }

    /** Sends a request in the parent's query service session and returns the fault's text. */
    static String faultInSession(Element request) throws Exception
    {
        Element fault = sendInSession(request).element("Fault");
        assertNotNull(fault);
        return fault.elementText("faultstring");
    }

    /** Sends a request in the parent's query service session and returns the answer's Body. */
    static Element sendInSession(Element request) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBody().add(request);
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", "s1").addAttribute("create", "true");
        return DocumentHelper.parseText(parent.send(envelope)).getRootElement().element("Body");
    }

    static String message(IMessageKey.Param0 key)
    {
        return XQEMessages.getMessage(key, Locale.ENGLISH);
    }

    static Element connectionRequest(String name, String user, String password) throws Exception
    {
        Element request = DocumentHelper.createElement(name);
        request.addElement("connectionString").setText(";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver");
        // The parent encodes the credentials the way the bus sends them.
        request.addElement("credentials").setText(parent.credentials(user, password));
        return request;
    }

    /**
     * Runs the parent stand-in's main (README's start) with the given request files, on an
     * installation and data folder of its own; returns what it printed and the data folder.
     */
    static String[] main(String... requests) throws Exception
    {
        // Each run gets its own folder under dir, so it shares no installation, data or request
        // files with the DQServer started in start().
        Path run = Files.createTempDirectory(dir, "run");
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), BIBusParentProcess.class.getName(), run.resolve("home").toString(),
                run.resolve("data").toString()));
        for (int i = 0; i < requests.length; i++)
        {
            // Request files are numbered in argument order, so the answers come back in the same
            // order.
            cmd.add(Files.writeString(run.resolve(i + ".xml"), requests[i]).toString());
        }
        Process main = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(run.resolve("out.txt").toFile()).start();
        // The process is destroyed whether or not it ended, so a hung run does not outlive the
        // test. The && makes sure exitValue, which throws on a live process, is only read once the
        // process has ended.
        boolean ended = main.waitFor(2, TimeUnit.MINUTES);
        main.destroyForcibly();
        String out = Files.readString(run.resolve("out.txt"));
        assertTrue(ended && main.exitValue() == 0, out);
        return new String[] {out, run.resolve("data").toString()};
    }

    /**
     * DQServer started under its parent answers get-server, keep-alive and shutdown, and ends
     * normally on the shutdown its parent sends: its running indicator is cleared, so the next
     * start is no crash recovery.
     */
    @Test
    void startsUnderItsParentAndEndsWhenItEndsIt() throws Exception
    {
        String[] run = main("<getServerInfo/>", "<keepAliveSessions><queryServiceSessionContext id='s'/></keepAliveSessions>",
                "<shutdown/>");
        // Every answer begins with an XML declaration. Index 0 holds whatever was printed before
        // the first one, so answers[i] answers request i.
        String[] answers = run[0].split("<\\?xml ");
        assertTrue(answers[1].matches("(?s).*<serverURL>http://[^<]*:\\d+/IBMXmlAnalysis</serverURL>.*"), run[0]);
        assertTrue(answers[2].contains("<SOAP-ENV:Body/>"), run[0]);
        // The parent prints its exit line after the last answer.
        assertTrue(answers[2].endsWith("DQServer ended, exit code 0" + System.lineSeparator()), run[0]);
        // The data folder holds only the log. The running indicator was removed on the normal
        // shutdown, so the next start is no recovery.
        assertEquals(List.of("dqserver.log"), List.of(new File(run[1]).list()));
    }

    /**
     * A connection test of a request file whose credentials are written out (the parent encrypts
     * them as the bus does): the right password connects, a wrong one is reported.
     */
    @Test
    void testsADataSourceConnectionWithGoodAndBadCredentials() throws Exception
    {
        String own = "jdbc:h2:file:" + dir.resolve("db/own").toAbsolutePath();
        // Opening a connection creates the database file with user sa and password pw, which the
        // requests then test against.
        DriverManager.getConnection(own, "sa", "pw").close();
        String test = "<testDataSourceConnection><connectionString>;LOCAL;JDBC;URL=" + own + ";DRIVER_NAME=org.h2.Driver"
                + "</connectionString><credentials><credential><username>sa</username><password>PW</password></credential>"
                + "</credentials></testDataSourceConnection>";
        // The same template is sent twice, first with the right password and then with a wrong
        // one, in that order.
        String[] answers = main(test.replace("PW", "pw"), test.replace("PW", "wrong"))[0].split("<\\?xml ");
        assertTrue(answers[1].contains("<SOAP-ENV:Body/>"), answers[1]);
        assertTrue(answers[2].contains("<faultcode>CQE-803</faultcode>") && answers[2].contains("Wrong user name or password"),
                answers[2]);
    }

    @Test
    void answersWithConnectionInformation() throws Exception
    {
        Element body = send(connectionRequest("testDataSourceConnectionWithInfo", "sa", "pw"));
        assertNull(body.element("Fault"), body::asXML);
        String info = body.element("response").element("connectionInfo").asXML();
        assertTrue(info.contains("getDatabaseProductName: H2"), info);
    }

    /**
     * The metrics agent starts with the query service: its beans are read through JMX, attaching
     * to DQServer's JVM as a JMX console does; the SAL cache flush is the admin task's operation.
     */
    @Test
    void registersItsMetricsBeans() throws Exception
    {
        // This attaches to the child JVM by its process id and starts its local management agent
        // to get a JMX address. Detaching afterwards leaves the agent running.
        VirtualMachine vm = VirtualMachine.attach(Long.toString(parent.getChildPid()));
        String address = vm.startLocalManagementAgent();
        vm.detach();
        try (JMXConnector c = JMXConnectorFactory.connect(new JMXServiceURL(address)))
        {
            MBeanServerConnection mbs = c.getMBeanServerConnection();
            ObjectName waitData = new ObjectName(WaitDataCollector.DATA_COLLECTOR_MBEAN_NAME);
            // Status FALSE means wait data collection has not been switched on.
            assertEquals(Boolean.FALSE, mbs.getAttribute(waitData, "Status"));
            ObjectName sal = new ObjectName(XqeSALMetrics.XQE_SAL_METRICS_MBEAN_NAME);
            assertEquals(Boolean.TRUE, mbs.invoke(sal, "flush", null, null));
        }
    }

    @Test
    void faultsOnAnUnknownRequest() throws Exception
    {
        // Sent outside any session: the element name alone must produce the fault.
        assertNotNull(send(DocumentHelper.createElement("noSuchRequest")).element("Fault"));
    }

    @Test
    void refusesADescribeRequestWithoutModel() throws Exception
    {
        Element request = DocumentHelper.createElement("describeDataSourceQuery");
        request.addElement("sqlQuery").addAttribute("name", "q").addElement("sqlText").setText("SELECT * FROM ORDERS");
        String fault = faultInSession(request);
        // The fault is matched against the English text of the same message key, so changes to the
        // wording keep this test valid.
        assertTrue(fault.contains(message(XQEMessageKeys.EXE_InvalidDescribeDataSourceQueryRequest)), fault);
    }

    @Test
    void refusesADetailQueryOfAnUnknownMasterDataset() throws Exception
    {
        Element request = DocumentHelper.createElement("executeDetailQuery");
        // No master dataset was ever made in this session, so id 42 is unknown.
        request.addElement("masterDataset").addAttribute("masterDatasetId", "42");
        request.addElement("detailQuery").addAttribute("qrdName", "detail").addAttribute("queryName", "q");
        String fault = faultInSession(request);
        assertTrue(fault.contains(message(XQEMessageKeys.EXE_MissingMasterDataset)), fault);
    }

    /**
     * Describes an SQL query of the given type in a model read from a file (no content store): the
     * model's data source connects through the installation's nsgeneral.xml. Returns the columns.
     */
    static String describe(String type, String sql) throws Exception
    {
        // Every call rewrites the model and nsgeneral.xml with the same content, so the tests do
        // not depend on the order they run in.
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>sales</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources></project>");
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='sales' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        Element request = DocumentHelper.createElement("describeDataSourceQuery");
        request.addElement("modelPath").setText(model.toString());
        request.addElement("connection");
        // The name sales must match the model's data source and the database entry in
        // nsgeneral.xml.
        request.addElement("sqlQuery").addAttribute("name", "q").addAttribute("dataSource", "sales").addAttribute("type", type)
                .addElement("sqlText").setText(sql);
        Element body = sendInSession(request);
        assertNull(body.element("Fault"), body::asXML);
        return body.element("response").element("describeDataSourceQueryResult").asXML();
    }

    @Test
    void describesANativeSqlQueryOverAModelFile() throws Exception
    {
        String columns = describe("native", "SELECT * FROM ORDERS");
        for (String column : new String[] {"ID", "CUSTOMER", "AMOUNT"})
        {
            assertTrue(columns.contains("<mdProjectedItem name=\"" + column + "\"/>"), columns);
        }
    }

    /**
     * The table of a query in the model's own SQL is looked up in the database's catalog, through
     * the metadata framework's relational physical metadata adaptor.
     */
    @Test
    void describesAModelSqlQueryThroughTheDatabaseCatalog() throws Exception
    {
        // [sales] names the model's data source, so ORDERS is looked up in that database's
        // catalog.
        String columns = describe("cognos", "SELECT CUSTOMER, AMOUNT FROM [sales].ORDERS");
        // Only the selected columns are projected, so ID must not appear.
        assertTrue(columns.contains("<mdProjectedItem name=\"AMOUNT\"/>") && !columns.contains("\"ID\""), columns);
    }
}
