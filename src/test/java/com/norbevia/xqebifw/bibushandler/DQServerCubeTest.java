package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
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
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * A dynamic cube over a star schema in H2 (sales by store and product; stores in cities of
 * countries) that DQServer, started as the BI bus starts it, runs once the bus's configuration
 * names it (the content manager's dynamic cube configurations): its dimensional queries, its
 * admin commands and admin tasks, and the aggregate advisor on it. The cube's properties are the
 * installation's configuration/xqe/rolap/global.properties, its model a file.
 */
class DQServerCubeTest
{
    /**
     * Other test classes replace this before calling start, to run the same cube under their own
     * folder.
     */
    @TempDir
    static Path dir;

    /** Settings a test class adds to the installation's xqe.config.custom.xml (the flint server is off). */
    static String settings = "";

    /**
     * Shared with the classes that start this one; null until start reaches them.
     */
    static ContentManagerStandIn contentManager;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        // Skips the class rather than failing it when the query service's configuration is not on
        // the class path.
        assumeTrue(DQServerCubeTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // A file database, so the cube server's own connection, made by this URL from
        // nsgeneral.xml, sees the same tables.
        String url = "jdbc:h2:file:" + dir.resolve("db/shop").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            // The products are read through a view that holds its readers while the file "hold" is there.
            s.execute("create table product_row(id int primary key, name varchar(20))");
            // An H2 alias compiled from the Java source given. It sleeps in 50 ms steps while the
            // file exists, then lets the row through.
            s.execute("create alias hold as 'boolean hold(String file) throws Exception { while (new java.io.File(file).exists())"
                    + " Thread.sleep(50); return true; }'");
            // Every read of product waits on the file. Only waitsOnARestartOfTheCubeUntilItsReply
            // creates it, to keep a restart busy.
            s.execute("create view product as select * from product_row where hold('" + dir.resolve("hold").toAbsolutePath() + "')");
            s.execute("create table store(id int primary key, city varchar(20), country varchar(20))");
            s.execute("create table sales(store_id int, product_id int, amount int)");
            s.execute("insert into product_row values (1, 'Tea'), (2, 'Jam')");
            s.execute("insert into store values (1, 'Toronto', 'Canada'), (2, 'Ottawa', 'Canada'), (3, 'Paris', 'France')");
            // Toronto sells 5 tea and 7 jam, Ottawa 4 tea, and Paris 3 tea and 10 jam.
            s.execute("insert into sales values (1, 1, 5), (1, 2, 7), (2, 1, 4), (3, 2, 10), (3, 1, 3)");
        }
        contentManager = new ContentManagerStandIn(false);
        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/bin"));
        Files.createDirectories(dir.resolve("home/configuration/xqe/rolap"));
        // Lets the cube server load the H2 driver.
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // The data source DS that the model names, connecting by the same URL and user the tables
        // were made with.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        // The internal dispatcher is the content manager's dispatcher URL.
        Files.writeString(dir.resolve("home/configuration/startup.xml"), "<configuration><internalDispatcher><value>"
                + contentManager.getDispatcherURL() + "</value></internalDispatcher></configuration>");
        // Turns the flint server off. settings is appended here, so a class must set it before
        // start.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution>" + settings + "</configuration>");
        Path model = dir.resolve("model.xml");
        // Three query subjects over the tables, plus the sales' relationships to store and
        // product.
        Files.writeString(model, "<project><name>shop</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>shop</name>"
                + table("PRODUCT", "ID", "NAME") + table("STORE", "ID", "CITY", "COUNTRY") + table("SALES", "STORE_ID", "PRODUCT_ID", "AMOUNT")
                + relationship("STORE_ID", "STORE") + relationship("PRODUCT_ID", "PRODUCT") + "</namespace></project>");
        Path cube = dir.resolve("shop.cube.xml");
        // Store has the levels Country then City, and Product a single level; Amount is summed.
        Files.writeString(cube, "<olap:metadata xmlns:olap='http://www.ibm.com/olap' version='1'>"
                + "<mdSchema name='Shop' defaultLocale='en-us'><cubeModel name='Common'><modelPath>" + model + "</modelPath>"
                + "<dimension name='Store' type='regular'>"
                + "<attribute name='Country'><queryItem refObject='[shop].[STORE].[COUNTRY]'/></attribute>"
                + "<attribute name='City'><queryItem refObject='[shop].[STORE].[CITY]'/></attribute>"
                + "<level name='Country'><levelKeyRef name='Country'/><captionAttributeRef name='Country'/></level>"
                + "<level name='City'><levelKeyRef name='City'/><captionAttributeRef name='City'/></level>"
                + "<hierarchy name='Store' type='balanced' deployment='levels' hasAllLevel='yes'><levelRef name='Country'/>"
                + "<levelRef name='City'/></hierarchy></dimension>"
                + "<dimension name='Product' type='regular'>"
                + "<attribute name='Name'><queryItem refObject='[shop].[PRODUCT].[NAME]'/></attribute>"
                + "<level name='Product'><levelKeyRef name='Name'/><captionAttributeRef name='Name'/></level>"
                + "<hierarchy name='Product' type='balanced' deployment='levels' hasAllLevel='yes'><levelRef name='Product'/></hierarchy>"
                + "</dimension>"
                + "<facts name='Measures'><measure name='Amount' visible='true'><queryItem refObject='[shop].[SALES].[AMOUNT]'/>"
                + "<aggregation function='sum'/></measure></facts>"
                + "<cube name='shop'><cubeDimensionRef name='Store' category='public'><hierarchyRef name='Store'/>"
                + "<defaultHierarchyRef name='Store'/></cubeDimensionRef><cubeDimensionRef name='Product' category='public'>"
                + "<hierarchyRef name='Product'/><defaultHierarchyRef name='Product'/></cubeDimensionRef>"
                + "<cubeFacts><measureRef name='Amount'/><defaultMeasureRef name='Amount'/></cubeFacts></cube>"
                + "</cubeModel></mdSchema></olap:metadata>");
        // java.util.Properties reads backslashes as escapes, so a Windows path is written with
        // forward slashes.
        Files.writeString(dir.resolve("home/configuration/xqe/rolap/global.properties"), "shop.schema="
                + cube.toString().replace("\\", "/") + "\nshop.driver=org.h2.Driver\n");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
        // The bus passes on the content manager's configuration: the dynamic cube shop, enabled.
        Element configure = DocumentHelper.createElement("configure").addAttribute("requestType", "reconfigure");
        Element result = configure.addElement("queryResult");
        result.addElement("internalDispatcher").addElement("value").setText(contentManager.getDispatcherURL());
        result.addElement("qsROLAPCubeConfigurations").add(DocumentHelper.parseText("<value"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='SOAP-ENC:Array'><item"
                + " xsi:type='cm:rolapCubeConfiguration'><dataSourceName>shop</dataSourceName></item></value>").getRootElement());
        // The cube starts only once this reconfigure names it.
        String answer = parent.send(configure);
        assertFalse(answer.contains("Fault"), answer);
        // The cube starts after the reply, so wait until it is running.
        awaitCubeState("running");
    }

    /** Asks the state of the cube shop until it is the given one (for at most a minute). */
    static void awaitCubeState(String state) throws Exception
    {
        String answer;
        // Polls every 200 ms until the state matches or a minute passes; the assertion then fails
        // with the last answer.
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!(answer = cubeState()).contains("<state xsi:type=\"xsd:string\">" + state + "</state>") && System.nanoTime() < end)
        {
            Thread.sleep(200);
        }
        assertTrue(answer.contains("<dataSourceName xsi:type=\"xsd:string\">shop</dataSourceName><state xsi:type=\"xsd:string\">"
                + state + "</state>"), answer);
    }

    /** A query subject over a table of the data source, with an item per column (the fact summed). */
    static String table(String name, String... columns)
    {
        // Every column becomes an item. Only AMOUNT is a summed fact. Columns ending in ID and the
        // fact are int32, the others 16-character text.
        StringBuilder qs = new StringBuilder("<querySubject><name locale='en'>" + name + "</name><definition><dbQuery><sources>"
                + "<dataSourceRef>[].[dataSources].[DS]</dataSourceRef></sources><sql type='norbevia'>Select * from [DS]." + name
                + "</sql></dbQuery></definition><generateSQL>asView</generateSQL>");
        for (String column : columns)
        {
            boolean fact = column.equals("AMOUNT");
            qs.append("<queryItem><name locale='en'>").append(column).append("</name><externalName>").append(column)
                    .append("</externalName><usage>").append(fact ? "fact" : "attribute").append("</usage><datatype>")
                    .append(column.endsWith("ID") || fact ? "int32" : "characterLength16").append("</datatype>")
                    .append(fact ? "<regularAggregate>sum</regularAggregate>" : "").append("</queryItem>");
        }
        return qs.append("</querySubject>").toString();
    }

    /** The relationship of the sales to a dimension table: many sales to one row, on the given key. */
    static String relationship(String key, String dimension)
    {
        // Many sales to one row of the dimension table, joined on SALES.key = dimension.ID.
        return "<relationship><name locale='en'>SALES_" + dimension + "</name><expression><refobj>[shop].[SALES].[" + key
                + "]</refobj> = <refobj>[shop].[" + dimension + "].[ID]</refobj></expression><left><refobj>[shop].[SALES]</refobj>"
                + "<mincard>one</mincard><maxcard>many</maxcard></left><right><refobj>[shop].[" + dimension + "]</refobj>"
                + "<mincard>one</mincard><maxcard>one</maxcard></right></relationship>";
    }

    @AfterAll
    static void stop()
    {
        // Either may be null when start was skipped or failed before creating it.
        if (parent != null)
        {
            parent.close();
        }
        if (contentManager != null)
        {
            contentManager.close();
        }
    }

    /** The state of the cube shop, asked by a user the content manager lets administer the server. */
    static String cubeState() throws Exception
    {
        return cubeCommand("getCubeState", "shop", ADMINISTRATION);
    }

    /** An advisor command (the request's only body element) of the given user session. */
    static String advisorCommand(String session, String name, String... childAndText) throws Exception
    {
        // childAndText holds child names and their texts in pairs, so its length must be even.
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
        // Expected texts are built from the same message keys, in English.
        return XQEMessages.getMessage(key, Locale.ENGLISH, args);
    }

    /** The query service admin task of the given ROLAP command on the cube shop, run as the bus runs it. */
    static String runTask(String command) throws Exception
    {
        // A folder named after the command, holding a task whose only enabled option is that
        // command, on the cube shop; returns the task's path.
        String task = contentManager.addObject(contentManager.addObject("", "adminFolder", command), "queryServiceAdminTask",
                command + " shop", "<options xsi:type=\"bus:optionArrayProp\"><value xsi:type=\"soapenc:Array\">"
                + "<item xsi:type=\"bus:genericOptionBoolean\"><name>" + command + "</name><value>true</value></item>"
                + "<item xsi:type=\"bus:genericOptionStringArray\"><name>cubeNames</name><value><item>shop</item></value></item>"
                + "</value></options>");
        BIBusEnvelope envelope = parent.envelope();
        // The capability is granted both by the content manager and in the header's capability
        // cache.
        contentManager.addSession(envelope.getPassportID(), "canUseServerAdministrationTool");
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element run = envelope.getBody().addElement("run");
        run.addElement("objectPath").setText(task);
        run.addElement("options");
        return parent.send(envelope);
    }

    static final String ADMINISTRATION = "canUseServerAdministrationTool";

    /**
     * A cube admin command on the given cube, in a conversation of its own, sent by a user the
     * content manager grants the given capabilities.
     */
    static String cubeCommand(String name, String cube, String... userCapabilities) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        // The header always claims the administration capability, yet a call granted no
        // capabilities is refused, so the content manager's grant is what counts.
        contentManager.addSession(envelope.getPassportID(), userCapabilities);
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement(name);
        command.addElement("options");
        command.addElement("cubeNames").addElement("item").setText(cube);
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
        // The threshold is nested as options/options with a name and a value, as the tools' client
        // writes it.
        Element option = command.addElement("options").addElement("options");
        option.addElement("name").setText("primaryWaitThreshold");
        option.addElement("value").setText(String.valueOf(primaryWaitThreshold));
        // A wait names no cube; it answers for the conversation.
        if (!name.equals("wait"))
        {
            command.addElement("cubeNames").addElement("item").setText("shop");
        }
        return parent.send(envelope);
    }

    /** This class's query service session. */
    static final String SESSION = UUID.randomUUID().toString();

    /** Sends a request (with the connection the client sends) in this class's query service session. */
    static String sendInSession(Element request) throws Exception
    {
        // Adds to the element passed in, so each request element must be sent only once.
        request.addElement("connection");
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBody().add(request);
        // Every request uses the same session id, so a master dataset made by one request can be
        // fetched by a later one.
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", SESSION).addAttribute("create", "true");
        return parent.send(envelope);
    }

    /** A V5 list of a level's members and their amounts, on the cube. */
    static Element listOf(String level) throws Exception
    {
        // Query1, with Member and Amount in one group body; the tests rename it and reshape its
        // XML.
        return DocumentHelper.parseText("<execute><querySet expressionLocale='en-us'><modelPath>dimensionalSource[sourceType=RO;"
                + "cmDataSource=shop;catalog=ROLAP Catalog;cube=shop]</modelPath><queries><query name='Query1'><source><model/></source>"
                + "<selection autoSummary='false'><dataItem name='Member'><expression>" + level + "</expression></dataItem>"
                + "<dataItem name='Amount'><expression>[shop].[Measures].[Amount]</expression></dataItem></selection></query>"
                + "</queries><queryResultDefinitions><queryResultDefinition name='Query1.0' refQuery='Query1'><edges><edge name='1'>"
                + "<edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'><dataItemRef refDataItem='Member'/>"
                + "<dataItemRef refDataItem='Amount'/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>"
                + "</queryResultDefinition></queryResultDefinitions></querySet></execute>").getRootElement();
    }

    /**
     * A V5 list of the cities and their amounts runs on the cube, its rows read as XML: each city's
     * cell is the sum of its stores' sales. An unknown level is reported.
     */
    @Test
    void answersADimensionalQueryWithTheCubesCells() throws Exception
    {
        String answer = sendInSession(listOf("[shop].[Store].[Store].[City]"));
        Matcher id = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(id.find(), answer);
        Element rows = DocumentHelper.createElement("getPartialDataset");
        rows.addAttribute("littleEndian", String.valueOf(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN));
        rows.addElement("masterDataset").addAttribute("masterDatasetId", id.group(1)).addAttribute("includeContext", "false")
                .addAttribute("includeContextValues", "false").addElement("edge").addAttribute("name", "1")
                .addAttribute("start", "0").addAttribute("size", "10");
        rows.addElement("reExecute").addAttribute("value", "false");
        answer = sendInSession(rows);
        // 11 is the length of "</response>", which is kept in the slice.
        String xml = answer.substring(answer.indexOf("<response><p "), answer.indexOf("</response>", answer.indexOf("<response><p ")) + 11);
        Map<String, String> strings = new HashMap<>();
        Map<String, String> cells = new LinkedHashMap<>();
        // Only the first edge is read; here it holds the cities.
        for (Object r : DocumentHelper.parseText(xml).getRootElement().element("p").element("e").elements("r"))
        {
            Element row = (Element) r;
            for (Object text : row.elements("t"))
            {
                strings.put(((Element) text).attributeValue("i"), ((Element) text).getText());
            }
            // Column 0 is the city, as a string index; column 1 is the amount.
            Element[] columns = (Element[]) row.elements("c").toArray(new Element[0]);
            cells.put(strings.get(columns[0].element("v").attributeValue("s")), columns[1].element("v").getText());
        }
        // Toronto is 5 + 7, Ottawa 4, and Paris 10 + 3.
        assertEquals(Map.of("Toronto", "12.0", "Ottawa", "4.0", "Paris", "13.0"), cells);
        // Street is not a level of the hierarchy.
        answer = sendInSession(listOf("[shop].[Store].[Store].[Street]"));
        assertTrue(answer.contains(message(XQEMessageKeys.V5_IdentifierNotFound, "[shop].[Store].[Store].[Street]")), answer);
    }

    /**
     * The cube admin commands on the configured cube: stop (its state then says so), start,
     * restart, refresh of its data and member caches, its metrics. A cube the server does not run
     * is refused, and so is a user the content manager grants no administration capability.
     */
    @Test
    void runsTheAdminCommandsOnTheCube() throws Exception
    {
        // Each command is paired with the name its success message gives it.
        String[][] commands = {{"stopCubes", "cube stop"}, {"startCubes", "cube start"}, {"restartCubes", "cube restart"},
            {"refreshCubeDataCache", "data cache clear"}, {"refreshCubeMemberCache", "member cache refresh"}};
        for (String[] command : commands)
        {
            String answer = cubeCommand(command[0], "shop", ADMINISTRATION);
            assertTrue(answer.contains(":" + command[0] + "Response ") && answer.contains("<severity xsi:type=\"xsd:string\">SUCCESS</severity>")
                    && answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, command[1], "shop")), answer);
            if (command[0].equals("stopCubes"))
            {
                // Checked right after the stop; the start that follows brings the cube back.
                assertTrue(cubeState().contains("<state xsi:type=\"xsd:string\">stopped</state>"));
            }
        }
        String answer = cubeCommand("getCubeMetrics", "shop", ADMINISTRATION);
        // The metrics come XML-escaped inside the answer.
        assertTrue(answer.contains("&lt;cube name=\"shop\"&gt;") && answer.contains("&lt;metric name=\"cubeState\" value=\"running\"/&gt;"),
                answer);
        answer = cubeCommand("stopCubes", "nosuch", ADMINISTRATION);
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CannotFindCube, "nosuch")), answer);
        // No capabilities are granted. The message names the command, the cube and the
        // capabilities it needs.
        answer = cubeCommand("getCubeState", "shop");
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandCapabilitiesDoNotExist, "getCubeState", "[shop]",
                "canUseDataSourcesTool, canUseServerAdministrationTool")), answer);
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
        // The restart and the waits share this conversation.
        String conversation = UUID.randomUUID().toString();
        // Created before the restart, so the restart's read of the products blocks until the file
        // is deleted.
        Path hold = Files.createFile(dir.resolve("hold"));
        CompletableFuture<String> restart;
        String answer;
        try
        {
            // Runs the restart off the test thread so the waits can be sent while it runs; a
            // checked exception is rethrown unchecked.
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
            // Threshold 0: the wait answers at once, and the restart is still working.
            answer = cubeCommand(conversation, "wait", 0);
            assertTrue(answer.contains("<waitResponse") && answer.contains(">working</"), answer);
            long start = System.nanoTime();
            // Threshold 1: the wait takes a full second, as checked below, while the restart is
            // still blocked.
            answer = cubeCommand(conversation, "wait", 1);
            assertTrue(answer.contains("<waitResponse") && answer.contains(">working</"), answer);
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
        }
        finally
        {
            // the cube's products can be read again: the restart goes on to its end
            Files.delete(hold);
        }
        // Once the hold is gone, waits of a second go on until the restart's reply comes or a
        // minute passes.
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (answer.contains(">working</") && System.nanoTime() < end)
        {
            answer = cubeCommand(conversation, "wait", 1);
        }
        assertTrue(answer.contains(":restartCubesResponse ") && answer.contains(">conversationComplete</"), answer);
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube restart", "shop")), answer);
        // The restart's own call also ends with the completed conversation.
        assertTrue(restart.get(60, TimeUnit.SECONDS).contains(">conversationComplete</"));
        // Later tests expect the cube to be running.
        awaitCubeState("running");
    }

    /** An admin task stops the running cube (its state then says so), another starts it again. */
    @Test
    void runsAdminTasksThatStopAndStartTheCube() throws Exception
    {
        String answer = runTask("stopROLAPCubes");
        assertTrue(answer.contains(":stopCubesResponse ") && answer.contains("<severity xsi:type=\"xsd:string\">SUCCESS</severity>"), answer);
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube stop", "shop")), answer);
        answer = cubeState();
        assertTrue(answer.contains("<state xsi:type=\"xsd:string\">stopped</state>"), answer);
        answer = runTask("startROLAPCubes");
        assertTrue(answer.contains(":startCubesResponse ")
                && answer.contains(message(XQEMessageKeys.ROL_CubeAdminCommandSucceeded, "cube start", "shop")), answer);
        // Later tests expect the cube to be running.
        awaitCubeState("running");
    }

    /**
     * The advisor starts on the running cube in the user's session and is polled for its status
     * until it completes with its recommendations: an in-memory aggregate of the cube's lowest
     * levels (its member counts taken by count(rows ...) queries on the cube's model). The session
     * then has no advisor. The workload of the cube holds no traced query, so no time frame.
     */
    @Test
    void startsAnAdvisorOnTheCubeAndPollsItToItsRecommendations() throws Exception
    {
        // The advisor is kept per user session, here s1.
        String answer = advisorCommand("s1", "startAggregateAdvisor", "cubeName", "shop");
        assertTrue(answer.contains(":startAggregateAdvisorResponse ") && answer.contains("<aggregateAdvisorRecommendationsReply><state>"), answer);
        assertTrue(answer.contains("<property><name>cubeName</name><value>shop</value></property>"), answer);
        assertTrue(answer.contains("<property><name>sessionID</name><value>s1</value></property>"), answer);
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        // Until the advisor completes, each poll checks that it still exists in the session.
        while (!answer.contains("<state>COMPLETED</state>") && System.nanoTime() < end)
        {
            Thread.sleep(200);
            answer = advisorCommand("s1", "getAggregateAdvisorRecommendations");
            assertFalse(answer.contains(message(XQEMessageKeys.ROL_AdvisorNotExists)), answer);
        }
        assertTrue(answer.contains("<aggregateAdvisorRecommendationsReply><state>COMPLETED</state><messages><message>"
                + message(XQEMessageKeys.ROL_AdvisorCompletedWithRecommendations, "shop") + "</message>"), answer);
        // One in-memory aggregate, at City and Product, the cube's lowest levels.
        assertTrue(answer.contains("<recommendedAggregatesInMemory>") && answer.contains("<count>1</count>"), answer);
        assertTrue(answer.contains("<recommendedAggregate><name>City - Product</name>") && answer.contains("<levels><level>City</level>"
                + "<level>Product</level></levels><measures><measure>Amount</measure></measures>"), answer);
        // Once the completed reply has been read, the session's advisor is gone.
        answer = advisorCommand("s1", "getAggregateAdvisorRecommendations");
        assertTrue(answer.contains(message(XQEMessageKeys.ROL_AdvisorNotExists)), answer);
        // Another session, with no traced queries, so the start and end times are 0.
        answer = advisorCommand("s2", "getCurrentWorkloadForAggregateAdvisor", "cubeName", "shop");
        assertTrue(answer.contains("<aggregateAdvisorCurrentWorkloadReply><timeFrame><startTime>0</startTime><endTime>0</endTime>"
                + "</timeFrame></aggregateAdvisorCurrentWorkloadReply>"), answer);
    }
}
