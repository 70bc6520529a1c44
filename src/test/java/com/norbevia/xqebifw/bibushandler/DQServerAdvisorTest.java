package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * The aggregate advisor commands and the query service admin tasks sent to DQServer started as the
 * BI bus starts it, on a cube over a star schema in H2 that the server starts when the bus's
 * configuration names it (the content manager's dynamic cube configurations); the cube's properties
 * are the installation's configuration/xqe/rolap/global.properties, its model a file.
 */
class DQServerAdvisorTest
{
    @TempDir
    static Path dir;

    static ContentManagerStandIn contentManager;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(DQServerAdvisorTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            // The products are read through a view that holds its readers while the file "hold" is there.
            s.execute("create table product_row(id int primary key, name varchar(20))");
            s.execute("create alias hold as 'boolean hold(String file) throws Exception { while (new java.io.File(file).exists())"
                    + " Thread.sleep(50); return true; }'");
            s.execute("create view product as select * from product_row where hold('" + dir.resolve("hold").toAbsolutePath() + "')");
            s.execute("create table sales(product_id int, amount int)");
            s.execute("insert into product_row values (1, 'Tea'), (2, 'Jam')");
            s.execute("insert into sales values (1, 5), (1, 7), (2, 4)");
        }
        contentManager = new ContentManagerStandIn(false);
        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/bin"));
        Files.createDirectories(dir.resolve("home/configuration/xqe/rolap"));
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        Files.writeString(dir.resolve("home/configuration/startup.xml"), "<configuration><internalDispatcher><value>"
                + contentManager.getDispatcherURL() + "</value></internalDispatcher></configuration>");
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name>"
                + table("PRODUCT", "ID", "NAME") + table("SALES", "PRODUCT_ID", "AMOUNT")
                + "<relationship><name locale='en'>SALES_PRODUCT</name><expression><refobj>[sales].[SALES].[PRODUCT_ID]</refobj> = "
                + "<refobj>[sales].[PRODUCT].[ID]</refobj></expression><left><refobj>[sales].[SALES]</refobj><mincard>one</mincard>"
                + "<maxcard>many</maxcard></left><right><refobj>[sales].[PRODUCT]</refobj><mincard>one</mincard><maxcard>one</maxcard>"
                + "</right></relationship></namespace></project>");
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
        Files.writeString(dir.resolve("home/configuration/xqe/rolap/global.properties"), "sales.schema="
                + cube.toString().replace("\\", "/") + "\nsales.driver=org.h2.Driver\n");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        // The bus passes on the content manager's configuration: the dynamic cube sales, enabled.
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "reconfigure");
        Element result = configure.addElement("queryResult");
        result.addElement("internalDispatcher").addElement("value").setText(contentManager.getDispatcherURL());
        result.addElement("qsROLAPCubeConfigurations").add(DocumentHelper.parseText("<value"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='SOAP-ENC:Array'><item"
                + " xsi:type='cm:rolapCubeConfiguration'><dataSourceName>sales</dataSourceName></item></value>").getRootElement());
        String answer = parent.send(configure);
        assertFalse(answer.contains("Fault"), answer);
        awaitCubeState("running");
    }

    /** Asks the state of the cube sales until it is the given one (for at most a minute). */
    static void awaitCubeState(String state) throws Exception
    {
        String answer;
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!(answer = cubeState()).contains("<state xsi:type=\"xsd:string\">" + state + "</state>") && System.nanoTime() < end)
        {
            Thread.sleep(200);
        }
        assertTrue(answer.contains("<dataSourceName xsi:type=\"xsd:string\">sales</dataSourceName><state xsi:type=\"xsd:string\">"
                + state + "</state>"), answer);
    }

    /** A query subject over a table of the data source, with an item per column (the fact summed). */
    static String table(String name, String... columns)
    {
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
    static void stop()
    {
        if (parent != null)
        {
            parent.close();
        }
        if (contentManager != null)
        {
            contentManager.close();
        }
    }

    /** The state of the cube sales, asked by a user the content manager lets administer the server. */
    static String cubeState() throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement("getCubeState");
        command.addElement("options");
        command.addElement("cubeNames").addElement("item").setText("sales");
        return parent.send(envelope);
    }

    /** An advisor command (the request's only body element) of the given user session. */
    static String advisorCommand(String session, String name, String... childAndText) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        envelope.getCAM().addElement("userSessionID").setText(session);
        Element command = envelope.getBody().addElement(name);
        for (int i = 0; i < childAndText.length; i += 2)
        {
            command.addElement(childAndText[i]).setText(childAndText[i + 1]);
        }
        return parent.send(envelope);
    }

    static String message(IMessageKey key, Object... args)
    {
        return XQEMessages.getMessage(key, Locale.ENGLISH, args);
    }

    /** The query service admin task of the given ROLAP command on the cube sales, run as the bus runs it. */
    static String runTask(String command) throws Exception
    {
        String task = contentManager.addObject(contentManager.addObject("", "adminFolder", command), "queryServiceAdminTask",
                command + " sales", "<options xsi:type=\"bus:optionArrayProp\"><value xsi:type=\"soapenc:Array\">"
                + "<item xsi:type=\"bus:genericOptionBoolean\"><name>" + command + "</name><value>true</value></item>"
                + "<item xsi:type=\"bus:genericOptionStringArray\"><name>cubeNames</name><value><item>sales</item></value></item>"
                + "</value></options>");
        BIBusEnvelope envelope = parent.envelope();
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element run = envelope.getBody().addElement("run");
        run.addElement("objectPath").setText(task);
        run.addElement("options");
        return parent.send(envelope);
    }

    /**
     * A cube admin command of the given conversation, with its primary wait threshold (seconds) among
     * its options as the tools' Axis client names them, sent by a user the content manager lets
     * administer the server.
     */
    static String cubeCommand(String conversation, String name, int primaryWaitThreshold) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(conversation);
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement(name);
        Element option = command.addElement("options").addElement("options");
        option.addElement("name").setText("primaryWaitThreshold");
        option.addElement("value").setText(String.valueOf(primaryWaitThreshold));
        if (!name.equals("wait"))
        {
            command.addElement("cubeNames").addElement("item").setText("sales");
        }
        return parent.send(envelope);
    }

    /**
     * A cube restart goes on while its caller waits on its conversation, as the bus does once the
     * command runs past its primary wait threshold: a wait that may not wait (threshold 0) answers
     * "working", and so does one that waits a second while the restart can't read the cube's products;
     * once it can, waits of a second at a time answer the restart's own reply when it is done.
     */
    @Test
    void waitsOnARestartOfTheCubeUntilItsReply() throws Exception
    {
        String conversation = UUID.randomUUID().toString();
        Path hold = Files.createFile(dir.resolve("hold"));
        CompletableFuture<String> restart;
        String answer;
        try
        {
            restart = CompletableFuture.supplyAsync(() -> {
                try
                {
                    return cubeCommand(conversation, "restartCubes", 0);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            });
            answer = cubeCommand(conversation, "wait", 0);
            assertTrue(answer.contains("<waitResponse") && answer.contains(">working</"), answer);
            long start = System.nanoTime();
            answer = cubeCommand(conversation, "wait", 1);
            assertTrue(answer.contains("<waitResponse") && answer.contains(">working</"), answer);
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
        }
        finally
        {
            // the cube's products can be read again: the restart goes on to its end
            Files.delete(hold);
        }
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (answer.contains(">working</") && System.nanoTime() < end)
        {
            answer = cubeCommand(conversation, "wait", 1);
        }
        assertTrue(answer.contains(":restartCubesResponse ") && answer.contains(">conversationComplete</"), answer);
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube restart", "sales")), answer);
        assertTrue(restart.get(60, TimeUnit.SECONDS).contains(">conversationComplete</"));
        awaitCubeState("running");
    }

    /** An admin task stops the running cube (its state then says so), another starts it again. */
    @Test
    void runsAdminTasksThatStopAndStartTheCube() throws Exception
    {
        String answer = runTask("stopROLAPCubes");
        assertTrue(answer.contains(":stopCubesResponse ") && answer.contains("<severity xsi:type=\"xsd:string\">SUCCESS</severity>"), answer);
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube stop", "sales")), answer);
        answer = cubeState();
        assertTrue(answer.contains("<state xsi:type=\"xsd:string\">stopped</state>"), answer);
        answer = runTask("startROLAPCubes");
        assertTrue(answer.contains(":startCubesResponse ")
                && answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube start", "sales")), answer);
        awaitCubeState("running");
    }

    /**
     * The advisor starts on the running cube in the user's session and is polled for its state until
     * it completes with its recommendations (none for a cube this small); the session then has no
     * advisor.
     */
    @Test
    void startsAnAdvisorOnTheCubeAndPollsItToItsRecommendations() throws Exception
    {
        String answer = advisorCommand("s1", "startAggregateAdvisor", "cubeName", "sales");
        assertTrue(answer.contains(":startAggregateAdvisorResponse ") && answer.contains("<aggregateAdvisorRecommendationsReply><state>"), answer);
        assertTrue(answer.contains("<property><name>cubeName</name><value>sales</value></property>"), answer);
        assertTrue(answer.contains("<property><name>sessionID</name><value>s1</value></property>"), answer);
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!answer.contains("<state>COMPLETED</state>") && System.nanoTime() < end)
        {
            Thread.sleep(200);
            answer = advisorCommand("s1", "getAggregateAdvisorRecommendations");
            assertFalse(answer.contains(message(XQEMessageKeys.ROL_AdvisorNotExists)), answer);
        }
        assertTrue(answer.contains("<aggregateAdvisorRecommendationsReply><state>COMPLETED</state>"), answer);
        assertTrue(answer.contains("<recommendedAggregatesInDatabase>") && answer.contains("<recommendedAggregatesInMemory>"), answer);
        assertTrue(answer.contains("<count>0</count>"), answer);
        answer = advisorCommand("s1", "getAggregateAdvisorRecommendations");
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_AdvisorNotExists)), answer);
    }

    /** The workload of the cube: no query of it has been traced, so no user, package or time frame. */
    @Test
    void answersTheCubesWorkloadForTheAdvisor() throws Exception
    {
        String answer = advisorCommand("s2", "getCurrentWorkloadForAggregateAdvisor", "cubeName", "sales");
        assertTrue(answer.contains("<aggregateAdvisorCurrentWorkloadReply><timeFrame><startTime>0</startTime><endTime>0</endTime>"
                + "</timeFrame></aggregateAdvisorCurrentWorkloadReply>"), answer);
    }
}
