package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.dispatcher.DispatcherMBeans;
import com.norbevia.standin.dispatcher.DispatcherStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * The dynamic cubes admin tool and the ROLAP admin test tool, each run from its command line in its
 * own JVM, against a query service (DQServer started as the BI bus starts it) holding a dynamic cube
 * over H2, behind the dispatcher (a stand-in in this process): in bus mode the tools post their
 * cube commands to the dispatcher, which signs them on with the content manager (a stand-in) and
 * hands them on to the query service; in JMX mode the tool finds the query service's JMX URL and
 * credentials with the dispatcher and asks its MBeans.
 */
class CubeAdminToolsTest
{
    @TempDir
    static Path dir;

    static final MBeanServer SERVER = PogoMBeanServer.getInstance().getServer();
    /**
     * A snapshot taken before registering, so stop() removes only the MBeans this class added.
     */
    static final Set<ObjectName> BEFORE = new HashSet<>();
    static ContentManagerStandIn contentManager;
    static DispatcherStandIn dispatcher;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(CubeAdminToolsTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // A file database under the temp folder. The same URL goes into nsgeneral.xml, so the
        // query service's own process reaches this data.
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("create table product(id int primary key, name varchar(20))");
            s.execute("create table sales(product_id int, amount int)");
            s.execute("insert into product values (1, 'Tea'), (2, 'Jam')");
            // Amount per product: Tea 5 + 7 = 12, Jam 4.
            s.execute("insert into sales values (1, 5), (1, 7), (2, 4)");
        }
        contentManager = new ContentManagerStandIn(false);
        // Only admin holds the administration capability. Viewer holds none, and the refusal test
        // relies on that.
        contentManager.addAccount("LDAP", "admin", "secret", "canUseServerAdministrationTool");
        contentManager.addAccount("LDAP", "viewer", "secret");
        BEFORE.addAll(SERVER.queryNames(null, null));
        DispatcherMBeans.register(SERVER);
        dispatcher = DispatcherStandIn.start(0, SERVER);

        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/bin"));
        Files.createDirectories(dir.resolve("home/configuration/xqe/rolap"));
        // Enables the H2 driver for the query service.
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        Element startup = DocumentHelper.createElement("configuration");
        startup.addElement("internalDispatcher").addElement("value").setText(dispatcher.getDispatchURL());
        startup.addElement("disp_sharedsecret").addElement("value").setText("s3cret");
        Files.writeString(dir.resolve("home/configuration/startup.xml"), startup.asXML());
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        Path model = dir.resolve("model.xml");
        // Two query subjects joined by SALES.PRODUCT_ID = PRODUCT.ID, many sales to one product.
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name>"
                + table("PRODUCT", "ID", "NAME") + table("SALES", "PRODUCT_ID", "AMOUNT")
                + "<relationship><name locale='en'>SALES_PRODUCT</name><expression><refobj>[sales].[SALES].[PRODUCT_ID]</refobj> = "
                + "<refobj>[sales].[PRODUCT].[ID]</refobj></expression><left><refobj>[sales].[SALES]</refobj><mincard>one</mincard>"
                + "<maxcard>many</maxcard></left><right><refobj>[sales].[PRODUCT]</refobj><mincard>one</mincard><maxcard>one</maxcard>"
                + "</right></relationship></namespace></project>");
        Path cube = dir.resolve("sales.cube.xml");
        // Cube sales: a Product dimension whose single level is keyed and captioned by NAME, and
        // the measure Amount summed from SALES.AMOUNT.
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
        // Backslashes are escapes in a properties file, so Windows paths are written with forward
        // slashes. The "sales." key prefix matches the dataSourceName sent in the reconfigure.
        Files.writeString(dir.resolve("home/configuration/xqe/rolap/global.properties"), "sales.schema="
                + cube.toString().replace("\\", "/") + "\nsales.driver=org.h2.Driver\n");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        // Requests to the dispatcher are now routed to the query service's servlet, and sign-ons
        // to the content manager.
        dispatcher.route("http://127.0.0.1:" + parent.getPort() + BIBusParentProcess.SERVLET, contentManager.getDispatcherURL());

        // The bus passes on the installation's configuration and the dynamic cube sales, enabled;
        // the query service then registers its JMX URL with the dispatcher and starts the cube.
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "reconfigure");
        // The copy of startup brings the same internalDispatcher and disp_sharedsecret into
        // queryResult.
        Element result = startup.createCopy("queryResult");
        configure.add(result);
        result.addElement("qsROLAPCubeConfigurations").add(DocumentHelper.parseText("<value xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:type='SOAP-ENC:Array'><item xsi:type='cm:rolapCubeConfiguration'><dataSourceName>sales</dataSourceName></item></value>")
                .getRootElement());
        String answer = parent.send(configure);
        assertFalse(answer.contains("Fault"), answer);
        ObjectName urls = new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME);
        // 60-second deadline, measured with nanoTime so clock changes do not affect it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // cubeState() is asked only once a URL is registered. answer keeps the last reply for the
        // assertion after the loop.
        while ((((String[]) SERVER.getAttribute(urls, "Url")).length == 0
                || !(answer = cubeState()).contains("<state xsi:type=\"xsd:string\">running</state>")) && System.nanoTime() < end)
        {
            Thread.sleep(250);
        }
        // Exactly one query service registered its JMX URL.
        assertEquals(1, ((String[]) SERVER.getAttribute(urls, "Url")).length, "the query service did not register (see " + parent.getLog() + ")");
        assertTrue(answer.contains("<state xsi:type=\"xsd:string\">running</state>"), answer);
    }

    /** A query subject over a table of the data source, with an item per column (the fact summed). */
    static String table(String name, String... columns)
    {
        // Per column: AMOUNT becomes a summed fact, NAME a characterLength16 attribute, and any
        // other column an int32 attribute. For example, ("SALES", "PRODUCT_ID", "AMOUNT") gives an
        // int32 attribute and an int32 fact with sum.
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

    /** The state of the cube sales, asked by the bus for a user the content manager lets administer the server. */
    static String cubeState() throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        // The content manager grants the capability for this envelope's passport, so the request
        // is not refused.
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        // Each request gets a fresh conversation.
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement("getCubeState");
        command.addElement("options");
        command.addElement("cubeNames").addElement("item").setText("sales");
        return parent.send(envelope);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closed in reverse order of start. Each is null-checked because start() may stop partway.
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
        // Leaves the shared server with exactly the MBeans it had before the class ran.
        for (ObjectName name : SERVER.queryNames(null, null))
        {
            if (!BEFORE.contains(name))
            {
                SERVER.unregisterMBean(name);
            }
        }
    }

    /** Runs the tool's main in its own JVM from the installation's bin folder; returns exit code and output. */
    static String run(Class<?> tool, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dccl.config.file=" + dir.resolve("home/configuration/startup.xml"),
            tool.getName()));
        cmd.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir.resolve("home/bin").toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), tool.getSimpleName() + " did not end");
        return p.exitValue() + " " + Files.readString(out.toPath(), StandardCharsets.UTF_8);
    }

    /** A cube command's refusal: the user the content manager signed on holds no administration capability. */
    static String refused(String command)
    {
        // The arguments are the command, the cube list as the tool prints it, and the capabilities
        // that would allow it.
        return XQEMessages.getMessage(XQEMessageKeys.ROL_CubeAdminCommandCapabilitiesDoNotExist, Locale.ENGLISH,
                command, "[sales]", "canUseDataSourcesTool, canUseServerAdministrationTool");
    }

    /**
     * The dispatcher signs the tool's credentials on with the content manager and hands the command
     * to the query service, which answers it for a user the content manager grants the capability;
     * a user holding none gets the refusal and the tool exits with 1. Wrong credentials never get
     * past the content manager.
     */
    @Test
    void dynamicCubesAdminToolSendsTheCommandThroughTheDispatcher() throws Exception
    {
        String port = String.valueOf(dispatcher.getPort());
        // admin has the capability, so the command goes through and the exit code is 0.
        String out = run(DynamicCubesAdminTool.class, "-p", port, "-l", "LDAP,admin,secret", "getCubeState", "sales");
        assertTrue(out.startsWith("0 Executing command 'getCubeState' on cube(s) [sales]") && out.contains("sales : running"), out);
        // viewer signs on but has no capability.
        out = run(DynamicCubesAdminTool.class, "-p", port, "-l", "LDAP,viewer,secret", "getCubeState", "sales");
        assertTrue(out.startsWith("1 Executing command 'getCubeState' on cube(s) [sales]"), out);
        assertTrue(out.contains("Error: " + refused("getCubeState")), out);
        // A wrong password is rejected at sign-on.
        out = run(DynamicCubesAdminTool.class, "-p", port, "-l", "LDAP,admin,wrong", "getCubeState", "sales");
        assertTrue(out.startsWith("1 ") && out.contains("Error: The user name or password is not valid"), out);
    }

    /**
     * Metrics take two requests: the tool asks the cube states first and sends getCubeMetrics with
     * the bus header of that answer (its passport, capabilities and conversation) read back.
     */
    @Test
    void dynamicCubesAdminToolPrintsTheCubeMetrics() throws Exception
    {
        Path xml = dir.resolve("metrics.xml");
        String out = run(DynamicCubesAdminTool.class, "-p", String.valueOf(dispatcher.getPort()), "-l", "LDAP,admin,secret",
            "-x", xml.toString(), "getCubeMetrics", "sales");
        assertTrue(out.startsWith("0 ") && out.contains("Executing command 'getCubeMetrics' on cube(s) [sales]"), out);
        // Expects "\n" line ends and a tab before each metric.
        assertTrue(out.contains("Metrics for cube sales:\n") && out.contains("\tcubeState=running\n"), out);
        String written = Files.readString(xml);
        assertTrue(written.contains("<cube name=\"sales\">") && written.contains("<metric name=\"cubeState\" value=\"running\"/>"), written);
    }

    @Test
    void rolapAdminTestToolSendsTheCommandThroughTheBus() throws Exception
    {
        String out = run(ROLAPAdminTestTool.class, "-b", "-p", String.valueOf(dispatcher.getPort()), "-l", "LDAP,admin,secret",
            "getCubeState", "sales");
        assertTrue(out.startsWith("0 Executing command 'getCubeState' on cube(s) [sales]") && out.contains("sales = running"), out);
    }

    /** Through JMX the tool asks the query service the dispatcher names for its cubes' states. */
    @Test
    void rolapAdminTestToolGetsTheCubeStateThroughJmx() throws Exception
    {
        // No port is given: the tool finds the dispatcher through startup.xml, and the query
        // service through the dispatcher.
        String out = run(ROLAPAdminTestTool.class, "-j", "getCubeState", "sales");
        assertTrue(out.startsWith("0 "), out);
        assertTrue(out.contains("Query service object: com.norbevia.xqe:type=serviceMetrics,service=xqeService"), out);
        assertTrue(out.contains("Cube states:\n\tsales = running\n\nDone."), out);
    }
}
