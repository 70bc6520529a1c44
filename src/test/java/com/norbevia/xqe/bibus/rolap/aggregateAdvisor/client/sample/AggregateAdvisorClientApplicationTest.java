/*
 * Runs the aggregate advisor client end to end. A BI bus parent process hosts the query service on
 * an H2 file database described by a generated model and cube. A dispatcher, registered in its own
 * MBean server, routes requests to that process and to the content manager. The setup then
 * reconfigures the bus so that the sales cube runs, and waits until it reports running. Each test
 * runs the client's main in a separate JVM through run, and checks the text it prints and any
 * files it writes.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerFactory;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.dispatcher.DispatcherMBeans;
import com.norbevia.standin.dispatcher.DispatcherStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;

/**
 * The aggregate advisor client sample run from its command line in its own JVM: it logs on at the
 * dispatcher (a stand-in in this process, signing on with the content manager stand-in) and sends
 * its advisor commands through it to the query service (DQServer started as the BI bus starts it),
 * which runs a dynamic cube over H2.
 */
class AggregateAdvisorClientApplicationTest
{
    /**
     * Shared by every test in the class; it holds the database, the service's home directory, the
     * model, the cube and the client's output.
     */
    @TempDir
    static Path dir;

    /**
     * Set once in start and closed in stop; cubeState and run use them in between.
     */
    static ContentManagerStandIn contentManager;
    static DispatcherStandIn dispatcher;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        // Skips the whole class instead of failing when the service's own configuration is not on
        // the class path.
        assumeTrue(AggregateAdvisorClientApplicationTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // An H2 file database under the temp directory. The data stays on disk after the
        // connection closes, so the service running in the other process can read it.
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("create table product(id int primary key, name varchar(20))");
            s.execute("create table sales(product_id int, amount int)");
            s.execute("insert into product values (1, 'Tea'), (2, 'Jam')");
            // With these rows, Amount sums to 12 for Tea and 4 for Jam.
            s.execute("insert into sales values (1, 5), (1, 7), (2, 4)");
        }
        contentManager = new ContentManagerStandIn(false);
        // The administrator account that run logs on with. The capability it gets is the one that
        // cubeState also relies on.
        contentManager.addAccount("LDAP", "admin", "secret", "canUseServerAdministrationTool");
        // A new MBean server rather than the platform one, so the dispatcher's MBeans are kept
        // separate from the JVM's own.
        javax.management.MBeanServer server = MBeanServerFactory.newMBeanServer();
        DispatcherMBeans.register(server);
        // Port 0 lets the dispatcher take any free port. Later code reads it back through
        // getDispatchURL and getPort.
        dispatcher = DispatcherStandIn.start(0, server);

        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/bin"));
        Files.createDirectories(dir.resolve("home/configuration/xqe/rolap"));
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // The data source DS connects to the same H2 URL with the same user and password used
        // above.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        // Gives the service the dispatcher's URL and shared secret. The same element is copied
        // later into the reconfigure request.
        Element startup = DocumentHelper.createElement("configuration");
        startup.addElement("internalDispatcher").addElement("value").setText(dispatcher.getDispatchURL());
        startup.addElement("disp_sharedsecret").addElement("value").setText("s3cret");
        Files.writeString(dir.resolve("home/configuration/startup.xml"), startup.asXML());
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        // Two query subjects, PRODUCT and SALES, joined by SALES.PRODUCT_ID = PRODUCT.ID with many
        // sales rows to one product.
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name>"
                + table("PRODUCT", "ID", "NAME") + table("SALES", "PRODUCT_ID", "AMOUNT")
                + "<relationship><name locale='en'>SALES_PRODUCT</name><expression><refobj>[sales].[SALES].[PRODUCT_ID]</refobj> = "
                + "<refobj>[sales].[PRODUCT].[ID]</refobj></expression><left><refobj>[sales].[SALES]</refobj><mincard>one</mincard>"
                + "<maxcard>many</maxcard></left><right><refobj>[sales].[PRODUCT]</refobj><mincard>one</mincard><maxcard>one</maxcard>"
                + "</right></relationship></namespace></project>");
        // One Product dimension whose single level is keyed and captioned by NAME, and one
        // measure, Amount, that sums SALES.AMOUNT. modelPath points at the model file written
        // above.
        Path cube = dir.resolve("sales.cube.xml");
        Files.writeString(cube, "<olap:metadata xmlns:olap='http://www.ibm.com/olap' version='1'>"
                + "<mdSchema name='Sales' defaultLocale='en-us'><cubeModel name='Common'><modelPath>" + model + "</modelPath>"
                + "<dimension name='Product' type='regular'>"
                + "<attribute name='Name'><queryItem refObject='[sales].[PRODUCT].[NAME]'/></attribute>"
                + "<level name='Product'><levelKeyRef name='Name'/><captionAttributeRef name='Name'/></level>"
                + "<hierarchy name='Product' type='balanced' deployment='levels' hasAllLevel='yes'><levelRef name='Product'/></hierarchy>"
                + "</dimension>"
                + "<facts name='Measures'><measure name='Amount' visible='true'><queryItem refObject='[sales].[SALES].[AMOUNT]'/>"
                + "<aggregation function='sum'/></measure></facts>"
                + "<cube name='sales'><cubeDimensionRef name='Product' category='public'><hierarchyRef name='Product'/>"
                + "<defaultHierarchyRef name='Product'/></cubeDimensionRef>"
                + "<cubeFacts><measureRef name='Amount'/><defaultMeasureRef name='Amount'/></cubeFacts></cube>"
                + "</cubeModel></mdSchema></olap:metadata>");
        // Backslashes are turned into forward slashes because a properties file reads a backslash
        // as an escape, which would break a Windows path.
        Files.writeString(dir.resolve("home/configuration/xqe/rolap/global.properties"), "sales.schema="
                + cube.toString().replace("\\", "/") + "\nsales.driver=org.h2.Driver\n");
        // Starts the parent process on the generated home and a data directory, with this JVM's
        // class path, allowing 60 seconds.
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        // Sends dispatcher requests to the parent's servlet on its port and to the content
        // manager's dispatcher URL.
        dispatcher.route("http://127.0.0.1:" + parent.getPort() + BIBusParentProcess.SERVLET, contentManager.getDispatcherURL());

        // The bus passes on the dynamic cube sales, enabled: the query service starts it.
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "reconfigure");
        // The copy carries the dispatcher URL and shared secret under queryResult, next to the
        // cube configuration that names the sales data source.
        Element result = startup.createCopy("queryResult");
        configure.add(result);
        result.addElement("qsROLAPCubeConfigurations").add(DocumentHelper.parseText("<value xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:type='SOAP-ENC:Array'><item xsi:type='cm:rolapCubeConfiguration'><dataSourceName>sales</dataSourceName></item></value>")
                .getRootElement());
        String answer = parent.send(configure);
        assertFalse(answer.contains("Fault"), answer);
        // Polls every 200 ms for up to 60 seconds. The assertion after the loop checks the last
        // answer, so a timeout fails with that answer as its message.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!(answer = cubeState()).contains("<state xsi:type=\"xsd:string\">running</state>") && System.nanoTime() < end)
        {
            Thread.sleep(200);
        }
        assertTrue(answer.contains("<state xsi:type=\"xsd:string\">running</state>"), answer);
    }

    /** The state of the cube sales, asked by the bus for a user who may administer the server. */
    static String cubeState() throws Exception
    {
        // Each call takes a new envelope, registers its passport as a session with the
        // administration capability, and uses a new conversation ID.
        BIBusEnvelope envelope = parent.envelope();
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement("getCubeState");
        command.addElement("options");
        command.addElement("cubeNames").addElement("item").setText("sales");
        return parent.send(envelope);
    }

    /** A query subject over a table of the data source, with an item per column (the fact summed). */
    static String table(String name, String... columns)
    {
        // AMOUNT becomes a fact with a sum aggregate. NAME becomes a character attribute, and any
        // other column an int32 attribute.
        StringBuilder qs = new StringBuilder("<querySubject><name locale='en'>" + name + "</name><definition><dbQuery><sources>"
                + "<dataSourceRef>[].[dataSources].[DS]</dataSourceRef></sources><sql type='norbevia'>Select * from [DS]." + name
                + "</sql></dbQuery></definition><generateSQL>asView</generateSQL>");
        for (String column : columns)
        {
            qs.append("<queryItem><name locale='en'>").append(column).append("</name><externalName>").append(column)
                    .append("</externalName><usage>").append(column.equals("AMOUNT") ? "fact" : "attribute").append("</usage><datatype>")
                    .append(column.equals("NAME") ? "characterLength16" : "int32").append("</datatype>")
                    .append(column.equals("AMOUNT") ? "<regularAggregate>sum</regularAggregate>" : "").append("</queryItem>");
        }
        return qs.append("</querySubject>").toString();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Each field is checked for null because start may end early, through the skip or a
        // failure, before every service is running. They are closed in the reverse order of
        // starting.
        if (parent != null)
        {
            parent.close();
        }
        if (dispatcher != null)
        {
            dispatcher.close();
        }
        if (contentManager != null)
        {
            contentManager.close();
        }
    }

    /** Runs the client's main in its own JVM as the administrator, at the dispatcher; returns its output. */
    static String run(String... args) throws Exception
    {
        // Uses the same java executable and class path as this JVM. The logon options point the
        // client at the dispatcher's port.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AggregateAdvisorClientApplication.class.getName(),
                "-host", "127.0.0.1", "-port", String.valueOf(dispatcher.getPort()),
                "-namespace", "LDAP", "-user", "admin", "-password", "secret"));
        cmd.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        // Standard error is merged into the output file, so the returned text holds both streams.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        try
        {
            // Fails when the client has not exited within 120 seconds. destroyForcibly in finally
            // makes sure the child JVM does not outlive the test.
            assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        }
        finally
        {
            p.destroyForcibly();
        }
        return Files.readString(out.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The advisor is started on the cube, polled for its state until it completes, and its
     * recommendations are saved; started again and stopped at once, it completes on the stop.
     */
    @Test
    void startsPollsAndStopsTheAdvisor() throws Exception
    {
        Path recommendations = Files.createDirectories(dir.resolve("recommendations"));
        // The first run uses a waitTime of 200. The client should report STARTED, then COMPLETED,
        // and then the save.
        String out = run("-command", "startAdvisor", "-cube", "sales", "-outputDirectory", recommendations.toString(),
                "-waitTime", "200");
        assertTrue(out.contains("startAggregateAdvisor(sales") && out.contains("State:\n  STARTED"), out);
        assertTrue(out.contains("getAggregateAdvisorRecommendations()") && out.contains("State:\n  COMPLETED"), out);
        assertTrue(out.contains("Saved the information to create the recommended in-memory aggregates as XML to "), out);
        try (var saved = Files.list(recommendations))
        {
            // The test only requires that a file with this suffix exists; the rest of its name is
            // not checked.
            assertTrue(saved.anyMatch(f -> f.getFileName().toString().endsWith("_RecommendedAggregatesInMemory.xml")), out);
        }

        // cancelAdvisorWaitTime 0 makes the client call stopAggregateAdvisor(false) straight away,
        // and the response must already show COMPLETED.
        out = run("-command", "startAdvisor", "-cube", "sales", "-outputDirectory", recommendations.toString(),
                "-waitTime", "1", "-cancelAdvisorWaitTime", "0");
        assertTrue(out.contains("stopAggregateAdvisor(false)\n\nRESPONSE\n\nState:\n  COMPLETED"), out);
    }

    /** An option value out of its range is refused with the client's own message, before any request. */
    @Test
    void refusesAnOptionValueOutOfRange() throws Exception
    {
        // -3 lies outside the range 1 to 2147483647. The output must hold the client's range
        // message, which names the value and the option.
        String out = run("-command", "startAdvisor", "-cube", "sales", "-outputDirectory", dir.toString(), "-runTimeLimit", "-3");
        assertTrue(out.contains("The value -3 of the option runTimeLimit is not between 1 and 2147483647."), out);
    }
}
