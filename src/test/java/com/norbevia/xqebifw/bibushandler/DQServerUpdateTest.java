/*
 * Starts an H2 database over TCP with an ORDERS table and a RAISE alias bound to raise, then
 * starts the BI bus parent process with a home whose cubeserver.xml enables the H2 driver. The
 * test writes a model whose stored procedure query subject calls RAISE with 5, and an
 * nsgeneral.xml that maps the sales data source to the database URL. It then sends an update
 * envelope through the parent and checks both the reply and the new order total. The start method
 * must run before the test, and stop closes the parent before the database.
 */
package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.dom4j.DocumentHelper;
import org.h2.tools.Server;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;

/**
 * The update request runs a stored procedure query subject of a model read from a file (no content
 * store), in DQServer started as the BI bus starts it, against an H2 database made here (public: H2
 * calls the procedure, a method of this class).
 */
public class DQServerUpdateTest
{
    /**
     * Shared by the whole class: the database file, the process home and data directories and the
     * model all live under it.
     */
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;
    static Server database;
    static String url;

    /** The stored procedure H2 runs (an alias of this method): adds an amount to every order. */
    public static void raise(Connection c, int amount) throws Exception
    {
        // There is no WHERE clause, so every row changes. With two rows and an amount of 5, the
        // total rises by 10.
        try (PreparedStatement s = c.prepareStatement("UPDATE ORDERS SET AMOUNT = AMOUNT + ?"))
        {
            s.setInt(1, amount);
            s.executeUpdate();
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // If the configuration is missing, the class is skipped rather than failed.
        assumeTrue(DQServerUpdateTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // Served over TCP on loopback, so that this JVM reads what the procedure did in DQServer's.
        database = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        // Port 0 lets H2 pick a free port, and getPort returns the one actually bound. With
        // -ifNotExists, this first connection creates the database file under dir.
        url = "jdbc:h2:tcp://localhost:" + database.getPort() + "/" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, AMOUNT INT)");
            // The starting total is 30.
            s.execute("INSERT INTO ORDERS VALUES (1, 10), (2, 20)");
            // H2 passes the open connection as the method's first argument, so callers supply only
            // amount.
            s.execute("CREATE ALIAS RAISE FOR \"" + DQServerUpdateTest.class.getName() + ".raise\"");
        }
        File home = dir.resolve("home").toFile();
        home.mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // The child gets this JVM's class path, so it can load both the H2 driver and this class
        // for the alias.
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        // Either field may still be null if the assumption or an earlier step in start stopped it.
        if (parent != null)
        {
            parent.close();
        }
        if (database != null)
        {
            database.stop();
        }
    }

    @Test
    void runsAStoredProcedureQuerySubject() throws Exception
    {
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>sales</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name>"
                + "<querySubject><name locale='en'>Raise</name><definition><storedProcedure>"
                + "<dataSourceRef>[].[dataSources].[sales]</dataSourceRef><canonicalName>RAISE</canonicalName>"
                + "<procParameters><procParameter><parameterName>AMOUNT</parameterName><datatype>int32</datatype>"
                + "<value>5</value><mode>IN</mode></procParameter></procParameters></storedProcedure></definition></querySubject>"
                + "</namespace></project>");
        // Files.writeString creates no parent directories, so home/bin must already exist at this
        // point.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='sales' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        Element request = DocumentHelper.createElement("update");
        Element updateSet = request.addElement("updateSet");
        updateSet.addElement("modelPath").setText(model.toString());
        // The subject path names the namespace and query subject written in the model above.
        updateSet.addElement("updateSubject").addAttribute("name", "u").setText("[sales].[Raise]");
        request.addElement("connection");
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBody().add(request);
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", "s1").addAttribute("create", "true");
        Element body = DocumentHelper.parseText(parent.send(envelope)).getRootElement().element("Body");

        // The supplier prints the whole body only when a fault is present.
        assertNull(body.element("Fault"), body::asXML);
        assertEquals("update", body.element("response").element("updateSubjectResult").element("statusMessage").attributeValue("name"));
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("SELECT SUM(AMOUNT) FROM ORDERS"))
        {
            r.next();
            // 30 plus 5 for each of two rows gives 40, which shows the procedure ran exactly once.
            assertEquals(40, r.getInt(1));
        }
    }
}
