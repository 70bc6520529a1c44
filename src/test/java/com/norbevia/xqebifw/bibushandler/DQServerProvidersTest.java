package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.olap.XmlaStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * Data providers loaded by data source type from the query service's xqe.providers.xml, asked
 * through DQServer (started as the BI bus starts it): provider metadata of the Essbase stand-in's
 * server (its outline read from the installation's bin folder) and of the XMLA stand-in on
 * loopback, connection tests of the SAP BW and ERP providers, and a V5 query on the Essbase cube
 * (its data source in the installation's bin/nsgeneral.xml).
 */
class DQServerProvidersTest
{
    /**
     * JUnit fills this before start() runs. Both installations and the data folder live under it
     * and are removed after the class.
     */
    @TempDir
    static Path dir;

    /**
     * Stays null when the assumption below skips the class or the start fails, hence the check in
     * stop().
     */
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        // Skips every test, rather than failing them, when the query service's configuration is
        // not on the class path.
        assumeTrue(DQServerProvidersTest.class.getResource("/META-INF/xqe/configuration/xqe.providers.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        File home = dir.resolve("home").toFile();
        new File(home, "bin").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(), "<cubeserver/>");
        // The Region dimension's children are generation 2, named Area; the query below asks for
        // that level. North has a cell only in Jan (40) and South only in Feb (75). So each area's
        // units over the periods come to 40 and 75.
        Files.writeString(dir.resolve("home/bin/olap1.outline"), String.join("\n",
                "user planner secret",
                "application Retail",
                "cube Stores",
                "dimension Period time",
                "member Jan Period +",
                "member Feb Period +",
                "dimension Measures accounts",
                "member Units Measures +",
                "dimension Region",
                "generation 2 Area",
                "member North Region +",
                "member South Region +",
                "cell 40 Jan Units North",
                "cell 75 Feb Units South"));
        // The data source's name "retail" is the dataSourceName and cmDataSource the requests use.
        // Its signon repeats the outline's user line.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='retail' connectionString='"
                + ";LOCAL;EB;SERVER=olap1;CATALOG=Retail;CUBE=Stores'><connection><signon dbUserId='planner' dbPassword='secret'/>"
                + "</connection></database></directory></nsgeneral>");
        // Fails the class if the server is not up within 60 seconds.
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

    /** Sends a request in a new query service session, as a user who may see the detail of a fault. */
    static String send(Element request) throws Exception
    {
        // A new random id per call, so no two calls share a session.
        return send(request, UUID.randomUUID().toString());
    }

    /** Sends a request in the query service session given, as a user who may see the detail of a fault. */
    static String send(Element request, String session) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        // Without this capability the faults would lack the detail that the faultstring assertions
        // below look for.
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canReceiveDetailedErrors");
        envelope.getBody().add(request);
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", session).addAttribute("create", "true");
        return parent.send(envelope);
    }

    /**
     * A provider metadata request: the connection's values (name, value pairs), the class of
     * objects, the provider constraints ("name=value;...", or null) and the properties asked for.
     */
    static Element metadata(String[][] connection, String metadataClass, String constraints, String... properties)
    {
        Element request = DocumentHelper.createElement("providerMetadata");
        Element c = request.addElement("connection");
        for (String[] value : connection)
        {
            // The first of each pair becomes the element's name, the second its value attribute.
            c.addElement(value[0]).addAttribute("value", value[1]);
        }
        Element md = request.addElement("metadata").addAttribute("class", metadataClass);
        if (constraints != null)
        {
            // Pass null for no constraints. An empty string splits to one empty part, and then
            // split("=")[1] throws.
            Element pc = md.addElement("constraints").addElement("providerConstraints");
            for (String constraint : constraints.split(";"))
            {
                // Each part must hold exactly one '='. Only the text between the first and the
                // second '=' is kept as the value, and neither part may contain ';'.
                pc.addElement(constraint.split("=")[0]).addAttribute("value", constraint.split("=")[1]);
            }
        }
        Element props = md.addElement("properties");
        for (String p : properties)
        {
            props.addElement("property").addAttribute("name", p);
        }
        return request;
    }

    /** The Essbase connection of the outline's server, its catalog (application) and cube. */
    static String[][] essbase(String catalog)
    {
        // Only the catalog varies, so a test can name a catalog the outline does not have.
        return new String[][] {{"dataSourceType", "DB2OlapODP"}, {"dataSourceName", "retail"}, {"server", "olap1"},
            {"catalog", catalog}, {"cube", "Stores"}, {"username", "planner"}, {"password", "secret"}};
    }

    /** A connection test of a connection string, with credentials as the bus sends them. */
    static String testConnection(String connectionString) throws Exception
    {
        Element request = DocumentHelper.createElement("testDataSourceConnection");
        request.addElement("connectionString").setText(connectionString);
        request.addElement("credentials").setText(parent.credentials("user1", "pw1"));
        return send(request);
    }

    @Test
    void answersTheDimensionsAndMembersOfAnEssbaseCube() throws Exception
    {
        String answer = send(metadata(essbase("Retail"), "Dimensions", "catalog=Retail;cube=Stores", "Dimension_Name"));
        // The connection id comes back masked as "***". The dimensions follow the outline's order.
        assertTrue(answer.contains("<response><connectionID value=\"***\"/><entity Dimension_Name=\"Period\"/>"
                + "<entity Dimension_Name=\"Measures\"/><entity Dimension_Name=\"Region\"/></response>"), answer);
        answer = send(metadata(essbase("Retail"), "Members", "catalog=Retail;cube=Stores;dimension_unique_name=[Region]",
                "Member_Unique_Name"));
        // The dimension itself comes first, then its members in outline order.
        assertTrue(answer.contains("<entity Member_Unique_Name=\"[Region]\"/><entity Member_Unique_Name=\"[Region].[North]\"/>"
                + "<entity Member_Unique_Name=\"[Region].[South]\"/></response>"), answer);
    }

    @Test
    void answersTheCatalogsAndCubesOfAnXmlaServer() throws Exception
    {
        // Closed by the try, so its loopback port is released even when an assertion fails.
        try (XmlaStandIn server = XmlaStandIn.start("/olap/msmdpump.dll", "Local Analysis Server", "13.0.1601.5"))
        {
            server.addUser("analyst", "secret").addCube("Retail", "Sales", "Sales and quotas")
                  .addCube("Retail", "Finance", "General ledger").addCube("Budget", "Plan", "Budget plan");
            String[][] connection = {{"dataSourceType", "M8XMLA"}, {"dataSourceName", "cubes"}, {"server", server.getUrl()},
                {"catalog", "Retail"}, {"username", "analyst"}, {"password", "secret"}};
            String answer = send(metadata(connection, "Catalog", null, "Catalog_Name"));
            // Retail holds two cubes yet is answered once, before Budget, in the order the cubes
            // were added.
            assertTrue(answer.contains("<entity Catalog_Name=\"Retail\"/><entity Catalog_Name=\"Budget\"/></response>"), answer);
            // The constraint leaves out Budget's cube Plan.
            answer = send(metadata(connection, "Cube", "catalog=Retail", "Cube_Name", "Description"));
            assertTrue(answer.contains("<entity Cube_Name=\"Sales\" Description=\"Sales and quotas\"/>"
                    + "<entity Cube_Name=\"Finance\" Description=\"General ledger\"/></response>"), answer);
        }
    }

    /** A provider's fault reads its own message from its bundle: the Essbase provider's unknown catalog. */
    @Test
    void faultsWithTheProvidersOwnMessage() throws Exception
    {
        String answer = send(metadata(essbase("Nowhere"), "Dimensions", "catalog=Nowhere;cube=Stores", "Dimension_Name"));
        // The outline has no application "Nowhere". The message key and catalog name come from the
        // provider's own bundle.
        assertTrue(answer.contains("<faultstring>ERR_INVALID_CATALOG_NAME: Nowhere"), answer);
    }

    /** The SAP BW provider (SNWODP, type BW) loads, and stops where its NetWeaver RFC library is needed. */
    @Test
    void loadsTheSapBwProviderUpToItsNativeLibrary() throws Exception
    {
        String answer = testConnection(";LOCAL;BW;serverType=AppServer;SERVER=127.0.0.1;sysnr=00;client=100");
        // The expected fault is the provider's failure to load its native library, so no SAP
        // system is reached.
        assertTrue(answer.contains("<faultstring>PVD_ErrorLoadingProviderInstance: SNWODP:\nSAPNWJNI library not Found: "), answer);
    }

    /** The ERP provider takes an SAP connection (type ERP-SAP), which its SAP ECC connection refuses. */
    @Test
    void reachesTheErpProviderByItsType() throws Exception
    {
        String answer = testConnection(";LOCAL;ERP-SAP;URL=SAP:127.0.0.1:00:x:100:EN;DRIVER_NAME=x");
        // The expected text is built from the same message bundle in English, so it follows any
        // change to that message.
        assertTrue(answer.contains("<faultstring>" + XQEMessages.getMessage(XQEMessageKeys.DS_DataSourceTypeNotSupported,
                Locale.ENGLISH, "SAP ECC")), answer);
    }

    /**
     * A V5 list of the Area level and the Units measure on the Essbase cube (its model path a
     * dimensional source), run to MDX over the Essbase provider: each area's units over the periods.
     */
    @Test
    void runsAnEssbaseQueryToItsCells() throws Exception
    {
        // The model path's data source, catalog and cube match nsgeneral.xml and the outline's
        // application and cube.
        Element execute = DocumentHelper.parseText("<execute><connection/><querySet expressionLocale='en-us'><modelPath>"
            + "dimensionalSource[sourceType=EB;cmDataSource=retail;catalog=Retail;cube=Stores]</modelPath><queries>"
            + "<query name='Query1'><source><model/></source><selection autoSummary='false'>"
            + "<dataItem name='Area'><expression>[Stores].[Region].[Region].[Area]</expression></dataItem>"
            + "<dataItem name='Units'><expression>[Stores].[Measures].[Units]</expression></dataItem></selection></query>"
            + "</queries><queryResultDefinitions><queryResultDefinition name='Query1.0' refQuery='Query1'><edges><edge name='1'>"
            + "<edgeGroups><edgeGroup><valueSets><valueSet name='1'><groupBody name='1_groupBody'><dataItemRef refDataItem='Area'/>"
            + "<dataItemRef refDataItem='Units'/></groupBody></valueSet></valueSets></edgeGroup></edgeGroups></edge></edges>"
            + "</queryResultDefinition></queryResultDefinitions></querySet></execute>").getRootElement();
        // The master dataset is read in the same session that made it.
        String session = UUID.randomUUID().toString();
        String answer = send(execute, session);
        Matcher m = Pattern.compile("masterDatasetId=\"([^\"]+)\"").matcher(answer);
        assertTrue(m.find(), answer);
        Element rows = DocumentHelper.createElement("getPartialDataset");
        // Asks for the byte order that is not this machine's, so the answer comes as XML, not
        // binary. On a little-endian machine the value is "false".
        rows.addAttribute("littleEndian", String.valueOf(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN));
        rows.addElement("masterDataset").addAttribute("masterDatasetId", m.group(1)).addAttribute("includeContext", "false")
                .addAttribute("includeContextValues", "false")
                .addElement("edge").addAttribute("name", "1").addAttribute("start", "0").addAttribute("size", "10");
        rows.addElement("reExecute").addAttribute("value", "false");
        rows.addElement("connection");
        // 40 and 75 are the outline's two cells.
        assertEquals(List.of("North 40.0", "South 75.0"), DQServerFunctionsTest.rows(send(rows, session)));
    }
}
