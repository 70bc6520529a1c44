package com.norbevia.xqebifw.adminconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.dispatcher.DispatcherMBeans;
import com.norbevia.standin.dispatcher.DispatcherStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.adminconsole.server.JmxUtils;

/**
 * The admin console's pages and registration as their host calls them (AdminConsoleHost), in the
 * dispatcher's process (the dispatcher a stand-in here, routing the bus to the content manager
 * stand-in and to a running query service, DQServer, registered with it): the content store holds
 * two dispatchers, each of its own server group, the first of them this one with two ROLAP cubes (one hidden).
 */
class AdminConsoleTest
{
    @TempDir
    static Path dir;

    /**
     * The registration wait in start reads the Url attribute from this server.
     */
    static MBeanServer server;
    static ContentManagerStandIn contentManager;
    static DispatcherStandIn dispatcher;
    static BIBusParentProcess parent;
    static String dispatcherName;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(AdminConsoleTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        // Both properties point into the home before the server pieces below are created.
        // startup.xml itself is written further down, before the child starts.
        System.setProperty("ccl.config.file", home.resolve("configuration/startup.xml").toString());
        System.setProperty("ccl.bin.dir", home.resolve("bin").toString());
        server = PogoMBeanServer.getInstance().getServer();
        DispatcherMBeans.register(server);
        dispatcher = DispatcherStandIn.start(0, server);
        dispatcherName = "http://" + InetAddress.getLocalHost().getHostName().toLowerCase() + ":" + dispatcher.getPort() + "/p2pd";
        DispatcherMBeans.addToProxy(server, dispatcherName, server);

        contentManager = new ContentManagerStandIn(false);
        // Only p1 gets a session, with canUseQueryServiceTool. The last test uses p2, which has
        // none.
        contentManager.addSession("p1", "canUseQueryServiceTool");
        String configuration = contentManager.addObject("", "configuration", "Configuration");
        // The first dispatcher, in group Cube servers with id d1, gets a query service object
        // configured with the sales and stock ROLAP cubes.
        contentManager.addObject(dispatcher(configuration, dispatcherName, "Cube servers", "d1"), "queryService", "QueryService",
                "<qsROLAPCubeConfigurations><value><item><dataSourceName>sales</dataSourceName></item>"
                + "<item><dataSourceName>stock</dataSourceName></item></value></qsROLAPCubeConfigurations>");
        // The second dispatcher is in group Report servers with id d2 and has no query service
        // object. Its returned reference is not kept.
        dispatcher(configuration, "http://127.0.0.1:1/p2pd", "Report servers", "d2");
        for (String cube : new String[] {"sales", "stock"})
        {
            // Only stock gets hidden set to true, through cube.equals. Each data source also gets
            // an en name equal to its own name.
            contentManager.addObject("CAMID(\":\")", "rolapDataSource", cube, "<hidden><value>" + cube.equals("stock") + "</value></hidden>",
                    "<name><value><item><locale>en</locale><value>" + cube + "</value></item></value></name>");
        }
        // This builds the chain Portal, Administration, Pagelets, then Console and Configuration
        // below. The registration test expects its pagelet inside Configuration.
        String pagelets = contentManager.addObject(contentManager.addObject(contentManager.addObject("", "portal", "Portal"),
                "portalPackage", "Administration"), "pageletFolder", "Pagelets");
        contentManager.addObject(contentManager.addObject(pagelets, "pageletFolder", "Console"), "pageletFolder", "Configuration");

        Files.createDirectories(home.resolve("configuration"));
        Files.createDirectories(home.resolve("webcontent/fragments/V5QueryService"));
        // getResourceAsStream returns null when the template is not on the class path, and
        // Files.copy then throws, failing setup.
        try (InputStream template = AdminConsoleTest.class.getResourceAsStream("/webcontent/fragments/V5QueryService/admin_console.html"))
        {
            Files.copy(template, home.resolve("webcontent/fragments/V5QueryService/admin_console.html"));
        }
        Files.writeString(home.resolve("cubeserver.xml"), "<cubeserver/>");
        Element startup = DocumentHelper.createElement("configuration");
        startup.addElement("internalDispatcher").addElement("value").setText(dispatcher.getDispatchURL());
        startup.addElement("disp_sharedsecret").addElement("value").setText("s3cret");
        Files.writeString(home.resolve("configuration/startup.xml"), startup.asXML());
        // With flint disabled, configuring the query service does not involve a flint server.
        Files.writeString(home.resolve("configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        parent = BIBusParentProcess.start(home.toFile(), dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        dispatcher.route("http://127.0.0.1:" + parent.getPort() + BIBusParentProcess.SERVLET, contentManager.getDispatcherURL());
        // configured by the bus, the query service registers its JMX URL with the dispatcher
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "update");
        // The copy of the startup element, renamed queryResult, becomes the request's only child.
        configure.add(startup.createCopy("queryResult"));
        assertFalse(parent.send(configure).contains("Fault"));
        ObjectName urls = new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // Checks every 250 ms, for up to 60 seconds, until the Url array is non-empty. nanoTime is
        // used because it does not jump when the wall clock changes.
        while (((String[]) server.getAttribute(urls, "Url")).length == 0 && System.nanoTime() < end)
        {
            Thread.sleep(250);
        }
        // Exactly one URL must be registered. The message gives the child's log for diagnosis.
        assertEquals(1, ((String[]) server.getAttribute(urls, "Url")).length, "the query service did not register (see " + parent.getLog() + ")");
    }

    static String dispatcher(String configuration, String name, String serverGroup, String id) throws Exception
    {
        // Each dispatcher object gets its server group, its id, and a path equal to its name. The
        // returned reference can serve as a parent, as the addObject calls in start show.
        return contentManager.addObject(configuration, "dispatcher", name, "<serverGroup><value>" + serverGroup + "</value></serverGroup>",
                "<dispatcherID><value>" + id + "</value></dispatcherID>", "<dispatcherPath><value>" + name + "</value></dispatcherPath>");
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Each close is guarded because start can stop early, at the assumption or on a failure,
        // leaving later fields null.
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

    /** A query service admin task's options: the task (enabled) and its one string argument. */
    static String options(String task, String argument)
    {
        // The task follows the enum namespace's #. For example, clearCache names the boolean
        // option ...#clearCache and the string array option ...#clearCacheContext.
        String name = "<name>http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#" + task;
        return "<options xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><value><item xsi:type='bus:genericOptionBoolean'>" + name
                + "</name><value>true</value></item><item xsi:type='bus:genericOptionStringArray'>" + name + "Context</name><value>"
                + "<item xsi:type='xsd:string'>" + argument + "</item></value></item></value></options>";
    }

    @Test
    void taskPageShowsTheCacheTaskOfItsOptions() throws Exception
    {
        // The argument's parts are joined by quote-slash-quote. gosales, cat and cube land in the
        // data source, catalog and cube fields.
        String lolap = AdminConsoleHost.run("qsat", "p1", "ui.options=" + options("clearCache", "gosales\"/\"cat\"/\"cube"));
        assertTrue(lolap.contains("name=\"xqeQSATPage_DataSources\" id=\"xqeQSATPage_DataSources\" value=\"gosales\"")
                && lolap.contains("id=\"xqeQSATPage_Catalogs\" value=\"cat\"") && lolap.contains("id=\"xqeQSATPage_Cubes\" value=\"cube\""), lolap);
        // With DMR as the last part, the page's type is DMR and the middle part fills the package
        // field. DumpCacheState selects the write cache state entry.
        String dmr = AdminConsoleHost.run("qsat", "p1", "ui.options=" + options("DumpCacheState", "gosales\"/\"sales package\"/\"DMR"));
        assertTrue(dmr.contains("name=\"xqeQSATPage_DATASOURCE_TYPE_Hidden\" value=\"DMR\"")
                && dmr.contains("id=\"xqeQSATPage_Package\" value=\"sales package\"") && dmr.contains("selected=\"\">UI_xqeWriteCacheStateLink"), dmr);
    }

    @Test
    void taskPageListsTheServerGroupsAndCubesOfARolapTask() throws Exception
    {
        // The server group list selects Cube servers, the group of this dispatcher, and still
        // lists Report servers.
        String page = AdminConsoleHost.run("qsat", "p1", "ui.options=" + options("refreshROLAPCubeDataCache", "sales"));
        assertTrue(page.contains("value=\"Cube servers\" title=\"Cube servers\" selected=\"\">")
                && page.contains("value=\"Report servers\" title=\"Report servers\">"), page);
        // The dispatcher option has d1 as its value and dispatcherName as its title, so the name
        // built in start must match how the page names this dispatcher.
        assertTrue(page.contains("value=\"d1\" title=\"" + dispatcherName + "\" selected=\"\">"), page);
        assertTrue(page.contains("<input name=\"xqe_cubes_checkbox1\" type=\"checkbox\" value=\"sales\"")
                && page.contains("<jest:string id=\"sales\">sales</jest:string>"), page);
        // each of the dispatcher's two cubes is drawn once, the hidden one with the hidden icon
        assertTrue(page.contains("<input name=\"xqe_cubes_checkbox2\" type=\"checkbox\" value=\"stock\"")
                && !page.contains("xqe_cubes_checkbox3") && page.split("hiddenEntryIcon").length == 2, page);
    }

    /** The server groups page lists both groups; the caches of the query service of one are cleared, and then dumped. */
    @Test
    void serverGroupsPageListsTheGroupsAndClearsTheCachesOfOne() throws Exception
    {
        // Group checkboxes are numbered from 1 in list order. Each has a HIDDEN field carrying the
        // group's name.
        String page = AdminConsoleHost.run("servergroups", "p1");
        assertTrue(page.contains("name=\"xqe_servergroup_checkbox1HIDDEN\" value=\"Cube servers\"")
                && page.contains("name=\"xqe_servergroup_checkbox2HIDDEN\" value=\"Report servers\""), page);
        // Ticking box 1 and passing its HIDDEN name selects Cube servers, the group holding the
        // dispatcher with the query service.
        String[] cubeServers = {"xqe_servergroup_checkbox1=on", "xqe_servergroup_checkbox1HIDDEN=Cube servers"};
        // The flush answer is checked by the clear-cache and success resource keys in the markup.
        page = AdminConsoleHost.run("servergroups", "p1", "mode=flush", cubeServers[0], cubeServers[1]);
        assertTrue(page.contains(">UI_xqeClearCacheResponse<") && page.contains(">UI_xqeSuccessResponse<"), page);
        page = AdminConsoleHost.run("servergroups", "p1", "mode=dump", cubeServers[0], cubeServers[1]);
        assertTrue(page.contains(">UI_xqeWriteCacheResponse<") && page.contains(">UI_xqeSuccessResponse<"), page);
        // The dump file with all three parts as all sits under home/logs/XQE. Its presence shows
        // the child carried out the dump.
        assertTrue(Files.isRegularFile(dir.resolve("home/logs/XQE/SALDump_all_all_all.xml")));
    }

    @Test
    void registrationAddsThePageletAndItsPortletInstance() throws Exception
    {
        assertEquals("registered: true\n", AdminConsoleHost.run("register"));
        // registered again at the next start, the objects are updated
        assertEquals("registered: true\n", AdminConsoleHost.run("register"));
        // A trusted query for portlet instances under any pagelet in the portal, returning
        // searchPath and portlet. Exactly one must exist after the two registrations.
        ContentManagerQueryCommand query = new ContentManagerQueryCommand("/portal//pagelet/portletInstance");
        query.setDoTrustedRequest(true);
        query.addQueryPropertyName("searchPath");
        query.addQueryPropertyName("portlet");
        query.execute();
        String found = query.getResponseEnvelope().getBody().asXML();
        assertEquals(1, query.getResultList().size(), found);
        // The instance lies in the Configuration folder built in start, and its portlet is the
        // V5QueryService portlet of that producer.
        assertTrue(found.contains("/pageletFolder[@name='Configuration']/pagelet[@name='UI_xqePortletName']/portletInstance[@name='content']")
                && found.contains("/portletProducer[@name='V5QueryService']/portlet[@name='V5QueryService']"), found);
    }

    /**
     * Without options the task page is the empty form of a task; a server group no dispatcher is
     * in, and a user the query service refuses its admin commands, are reported on the page.
     */
    @Test
    void pagesReportWhatTheyCannotDo() throws Exception
    {
        // Without ui.options, the form defaults to type LOLAP with empty data source and cube
        // fields.
        String page = AdminConsoleHost.run("qsat", "p1");
        assertTrue(page.contains("name=\"xqeQSATPage_DATASOURCE_TYPE_Hidden\" value=\"LOLAP\"")
                && page.contains("id=\"xqeQSATPage_DataSources\" value=\"\"") && page.contains("id=\"xqeQSATPage_Cubes\" value=\"\""), page);
        // No dispatcher in the content store is in server group Nowhere, and the page reports an
        // unexpected exception.
        page = AdminConsoleHost.run("qsat", "p1", "ui.dataSourceType=ROLAP", "xqeROLAPQSATPage_selectedSG=Nowhere");
        assertTrue(page.contains("<h2>Unexpected Exception</h2>"), page);
        page = AdminConsoleHost.run("servergroups", "p2", "mode=flush", "xqe_servergroup_checkbox1=on", "xqe_servergroup_checkbox1HIDDEN=Cube servers");
        assertTrue(page.contains(">UI_xqeFailureResponse<") && page.contains("<jest:string id=\"Cube servers\">"), page);
    }
}
