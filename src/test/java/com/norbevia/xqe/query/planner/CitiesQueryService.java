package com.norbevia.xqe.query.planner;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * The query service as a test starts it: an H2 database with one table, a stand-in of the
 * modelling service that answers the data module "cities" over loopback HTTP, and the engine
 * started with its shipped configuration on a configuration folder that points at both (the
 * module base URL, the data source connection through the file-based nsgeneral.xml directory).
 */
public final class CitiesQueryService
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database between connections: setup's, the engine's,
     * and each test class's.
     */
    private static final String URL = "jdbc:h2:mem:cities;DB_CLOSE_DELAY=-1";

    /**
     * The data module: its data source DS (content store name "cities") holds table CITY, and its
     * query subject Cities shows the table's column NAME as the item Name.
     */
    private static final String MODULE = "{\"cities.topmodule\":{\"identifier\":\"cities\",\"label\":\"cities\","
        + "\"dataSource\":[{\"name\":\"DS\",\"cmDataSource\":\"cities\",\"schema\":\"PUBLIC\",\"table\":[{\"name\":\"CITY\","
        + "\"column\":[{\"name\":\"ID\",\"datatype\":\"INTEGER\",\"nullable\":false},{\"name\":\"NAME\",\"datatype\":\"VARCHAR(20)\"}]}]}],"
        + "\"querySubject\":[{\"identifier\":\"Cities\",\"label\":\"Cities\",\"ref\":[\"CITY\"],\"item\":[{\"queryItem\":{\"identifier\":\"Name\","
        + "\"label\":\"Name\",\"expression\":\"NAME\",\"datatype\":\"VARCHAR(20)\",\"usage\":\"attribute\"}}]}]}}";

    private static HttpServer modellingService;

    private static String cclConfigFile;

    private CitiesQueryService()
    {
    }

    public static void start(Path config) throws Exception
    {
        // sa/sa match the signon in nsgeneral.xml below.
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa");
             Statement s = c.createStatement()) {
            // "if not exists" and merge on the primary key let start run again in the same JVM
            // without an error or duplicate rows.
            s.execute("create table if not exists city(id int primary key, name varchar(20))");
            s.execute("merge into city values (1, 'Oslo'), (2, 'Lima'), (3, 'Kyiv')");
        }
        // Port 0 takes a free loopback port; the actual port is read back below.
        modellingService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every module path under this prefix is answered with the same module.
        modellingService.createContext("/bi/v1/metadata/modules/", exchange -> {
            byte[] body = MODULE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length is the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modellingService.start();
        String local = "http://127.0.0.1:" + modellingService.getAddress().getPort();

        Files.writeString(config.resolve("startup.xml"),
            "<configuration><internalDispatcher><value>" + local + "/</value></internalDispatcher></configuration>");
        // setProperty returns the previous value, which stop restores or clears.
        cclConfigFile = System.setProperty("ccl.config.file", config.resolve("startup.xml").toString());
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The metadata service base path points at the local HTTP server, so "cities" is fetched
        // from it.
        Files.writeString(config.resolve("xqe.config.custom.xml"), "<configuration><metadataService><moserBasepath>" + local
            + "/bi/v1/metadata/modules/</moserBasepath></metadataService></configuration>");
        // The content store data sources: DS (named by the native SQL queries) and the module's "cities".
        String database = "connectionString='x;LOCAL;JDBC;URL=" + URL + ";DRIVER_NAME=org.h2.Driver;UID=%s;PWD=%s'>"
            + "<connection><signon dbUserId='sa' dbPassword='sa'/></connection></database>";
        // Both directory entries share one connection string; each is closed by the shared text
        // after its name attribute.
        Files.writeString(config.resolve("nsgeneral.xml"), "<nsgeneral><directory><database name='DS' " + database
            + "<database name='cities' " + database + "</directory></nsgeneral>");
        Properties props = new Properties();
        // binDirectory is set here as well, so the whole folder layout is the temporary folder.
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory", "binDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        // The service starts last, after every file and property it reads is in place.
        XQEService.initialize();
    }

    public static void stop()
    {
        // The service stops before the HTTP server, so shutdown makes no calls to a stopped
        // server.
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
        modellingService.stop(0);
        if (cclConfigFile == null) {
            System.clearProperty("ccl.config.file");
        }
        else {
            System.setProperty("ccl.config.file", cclConfigFile);
        }
    }

    /** A request set up as the query engine sets one up. */
    public static RequestEnvironment newRequest(String session)
    {
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID(session);
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        return request;
    }

    /** A V5 query on the module: one list of the data item Name, read from the module's items. */
    public static Document moduleQuery(String expression) throws Exception
    {
        // An empty model source reads the data item from the module's query subject.
        return query("<source><model/></source>", expression);
    }

    /** A V5 query on the module: one list of the data item Name, read from the user's SQL. */
    public static Document listQuery(String sql, String expression) throws Exception
    {
        // sql and expression are placed into the XML without escaping, so they must not contain a
        // bare < or &.
        return query("<source><sqlQuery name='SQL1' dataSource='DS' type='native'><sqlText>" + sql + "</sqlText><mdProjectedItems>"
            + "<mdProjectedItem name='ID'/><mdProjectedItem name='NAME'/></mdProjectedItems></sqlQuery></source>", expression);
    }

    private static Document query(String source, String expression) throws Exception
    {
        // The one result definition, Query1.0, lists the data item Name on a single edge, so each
        // row has one column.
        return DocumentHelper.parseText("<execute><querySet expressionLocale='en-us'><modelPath type='module'>cities</modelPath>"
            + "<queries><query name='Query1'>" + source + "<selection autoSummary='false'><dataItem name='Name' aggregate='none'>"
            + "<expression>" + expression + "</expression></dataItem></selection></query></queries><queryResultDefinitions>"
            + "<queryResultDefinition name='Query1.0' refQuery='Query1'><edges><edge name='1'><edgeGroups><edgeGroup><valueSets>"
            + "<valueSet name='1'><groupBody name='1_groupBody'><dataItemRef refDataItem='Name'/></groupBody></valueSet></valueSets>"
            + "</edgeGroup></edgeGroups></edge></edges></queryResultDefinition></queryResultDefinitions></querySet></execute>");
    }
}
