package com.norbevia.xqebifw.adminconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import com.norbevia.standin.dispatcher.DispatcherMBeans;
import com.norbevia.standin.dispatcher.DispatcherStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqebifw.adminconsole.commandlineutility.QueryServiceAdminTask;
import com.norbevia.xqebifw.adminconsole.server.XqeAdministrator;
import com.norbevia.xqebifw.adminconsole.server.XqeConfigurationBean;
import com.norbevia.xqebifw.cubingservices.QSAdminTaskHandler;

/**
 * The query service's admin tools against a running query service (DQServer started as the BI bus
 * starts it) and its dispatcher (a stand-in in this process, serving its MBeans over JMX
 * "hessian"): once the bus has configured the query service, it leaves its JMX URL and credentials
 * with the dispatcher, where the command line tool and the dispatcher's own admin code find them and
 * connect to it.
 */
class QueryServiceAdminToolsTest
{
    @TempDir
    static Path dir;

    /**
     * The JVM-wide MBean server. BEFORE holds the names registered before this class started, so
     * stop unregisters only what was added here.
     */
    static final MBeanServer SERVER = PogoMBeanServer.getInstance().getServer();
    static final Set<ObjectName> BEFORE = new HashSet<>();
    static DispatcherStandIn dispatcher;
    static String dispatcherName;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(QueryServiceAdminToolsTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        BEFORE.addAll(SERVER.queryNames(null, null));
        DispatcherMBeans.register(SERVER);
        dispatcher = DispatcherStandIn.start(0, SERVER);
        // This process is the dispatcher's monitoring proxy too, showing only this dispatcher, named
        // by its host (the admin code picks the query service of the dispatcher's host by its URL).
        dispatcherName = "http://" + InetAddress.getLocalHost().getHostName().toLowerCase() + ":" + dispatcher.getPort() + "/p2pd";
        DispatcherMBeans.addToProxy(SERVER, dispatcherName, SERVER);

        File home = dir.resolve("home").toFile();
        new File(home, "configuration").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(), "<cubeserver/>");
        Element startup = DocumentHelper.createElement("configuration");
        // The URL uses "localhost" and the dispatch servlet path; this is where the query service
        // finds the dispatcher.
        startup.addElement("internalDispatcher").addElement("value")
                .setText("http://localhost:" + dispatcher.getPort() + "/p2pd/servlet/dispatch");
        startup.addElement("disp_sharedsecret").addElement("value").setText("s3cret");
        Files.writeString(dir.resolve("home/configuration/startup.xml"), startup.asXML());
        // This installation has no compute (Flint) server, and sets two settings the administrator
        // shows.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution>"
                + "<reload refreshInterval='30000'/><metadataService><defaultProvider>MFW4J</defaultProvider></metadataService></configuration>");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));

        // The bus hands the query service the installation's configuration; the service then
        // registers its JMX URL with the dispatcher (after a first wait of 5 seconds).
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "update");
        // The configure request carries the installation's startup settings as its queryResult.
        configure.add(startup.createCopy("queryResult"));
        assertFalse(parent.send(configure).contains("Fault"));
        ObjectName urls = new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME);
        // Polls every 250 ms for up to 60 s, which leaves room for the query service's first 5 s
        // wait before it registers.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (((String[]) SERVER.getAttribute(urls, "Url")).length == 0 && System.nanoTime() < end)
        {
            Thread.sleep(250);
        }
        assertEquals(1, ((String[]) SERVER.getAttribute(urls, "Url")).length, "the query service did not register (see " + parent.getLog() + ")");
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The query service closes before the dispatcher it registered with.
        if (parent != null)
        {
            parent.close();
        }
        if (dispatcher != null)
        {
            dispatcher.close();
        }
        // Unregisters every MBean added during this class, so later test classes in the same JVM
        // start from the earlier set.
        for (ObjectName name : SERVER.queryNames(null, null))
        {
            if (!BEFORE.contains(name))
            {
                SERVER.unregisterMBean(name);
            }
        }
    }

    /** Runs a tool in its own JVM from the installation's bin folder, and returns its output. */
    static String run(Class<?> tool, String... args) throws Exception
    {
        // ccl.config.file points the tool at the installation's startup.xml, where it finds the
        // dispatcher.
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dccl.config.file=" + dir.resolve("home/configuration/startup.xml"),
            tool.getName()));
        cmd.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        // The tool runs from the installation's bin folder. out.txt is overwritten on each call.
        Process p = new ProcessBuilder(cmd).directory(Files.createDirectories(dir.resolve("home/bin")).toFile())
                .redirectErrorStream(true).redirectOutput(out).start();
        // A tool still running after 120 s fails the test; the process is left as it is.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return Files.readString(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void queryServiceAdminTaskFlushesAndDumpsTheCaches() throws Exception
    {
        String out = run(QueryServiceAdminTask.class, "1");
        assertTrue(out.contains("Operation performed."), out);
        // The context's three parts name the dump file, so "gosales/cat/cube" gives
        // SALDump_gosales_cat_cube.xml.
        out = run(QueryServiceAdminTask.class, "2", "\"gosales/cat/cube\"");
        assertTrue(out.contains("Operation performed."), out);
        assertTrue(Files.isRegularFile(dir.resolve("home/logs/XQE/SALDump_gosales_cat_cube.xml")), out);
    }

    /**
     * A query service admin task the dispatcher runs (its cache context names data source, catalog
     * and cube): the dispatcher's admin code finds the query services of every dispatcher its
     * monitoring proxy shows and has each dump that cache.
     */
    @Test
    void dispatcherRunsAQueryServiceAdminTaskOnItsQueryServices() throws Exception
    {
        // The context is URL-encoded, with quoted parts separated by "/". Its parts name the dump
        // file, SALDump_sales_cat_cube.xml.
        new QSAdminTaskHandler().performAndPropogateQSATOperation("dumpCacheState",
                URLEncoder.encode("sales\"/\"cat\"/\"cube", StandardCharsets.UTF_8));
        assertTrue(Files.isRegularFile(dir.resolve("home/logs/XQE/SALDump_sales_cat_cube.xml")));
    }

    /**
     * The administrator, run in the dispatcher's process (where its admin code runs) against this
     * dispatcher, named as the monitoring proxy shows it: it reads the query service's
     * configuration through the dispatcher, shows it (on the query service's debug console, off
     * under a test runner) and saves two settings, which the running query service then holds and
     * writes to its configuration file.
     */
    @Test
    void administratorShowsAndSavesTheQueryServiceConfiguration() throws Exception
    {
        // The property names the dispatcher only for this call. It is cleared in finally, so it
        // doesn't leak into other tests of this JVM.
        System.setProperty("dispatcherName", dispatcherName);
        try {
            XqeAdministrator.main(new String[0]);
        } finally {
            System.clearProperty("dispatcherName");
        }
        XqeConfigurationBean config = XqeAdministrator.getInstance().getXqeService(dispatcherName).getConfiguration();
        // NATIVEODP and 6500 differ from the MFW4J and 30000 written to the custom file. Reading
        // them back shows the running query service holds what the administrator saved.
        assertEquals("NATIVEODP", config.getChild("XqeMetadataService").getChild("XqeDefaultProvider").getValue());
        assertEquals("6500", String.valueOf(config.getChild("XqeGeneral").getChild("XqeReloadConfigInterval").getValue()));
        // The same two values must also reach the installation's configuration file.
        String saved = Files.readString(dir.resolve("home/configuration/xqe.config.custom.xml"));
        assertTrue(saved.contains("<reload refreshInterval=\"6500\"/>") && saved.contains("<defaultProvider>NATIVEODP</defaultProvider>"), saved);
    }
}
