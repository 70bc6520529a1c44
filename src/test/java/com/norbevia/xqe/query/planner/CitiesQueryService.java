package com.norbevia.xqe.query.planner;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;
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
 * started on a configuration folder that points at both (the data source connection through the
 * file-based nsgeneral.xml directory, the format service among the loaded services).
 */
public final class CitiesQueryService
{
    private static final String URL = "jdbc:h2:mem:cities;DB_CLOSE_DELAY=-1";

    /** The data module: its data source DS (content store name "cities") holds table CITY. */
    private static final String MODULE = "{\"cities.topmodule\":{\"identifier\":\"cities\",\"label\":\"cities\","
        + "\"dataSource\":[{\"name\":\"DS\",\"cmDataSource\":\"cities\",\"schema\":\"PUBLIC\",\"table\":[{\"name\":\"CITY\","
        + "\"column\":[{\"name\":\"ID\",\"datatype\":\"INTEGER\",\"nullable\":false},{\"name\":\"NAME\",\"datatype\":\"VARCHAR(20)\"}]}]}]}}";

    private static HttpServer modellingService;

    private static String cclConfigFile;

    private CitiesQueryService()
    {
    }

    public static void start(Path config) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa");
             Statement s = c.createStatement()) {
            s.execute("create table if not exists city(id int primary key, name varchar(20))");
            s.execute("merge into city values (1, 'Oslo'), (2, 'Lima'), (3, 'Kyiv')");
        }
        modellingService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modellingService.createContext("/bi/v1/metadata/modules/", exchange -> {
            byte[] body = MODULE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modellingService.start();
        String local = "http://127.0.0.1:" + modellingService.getAddress().getPort();

        Files.writeString(config.resolve("startup.xml"),
            "<configuration><internalDispatcher><value>" + local + "/</value></internalDispatcher></configuration>");
        cclConfigFile = System.setProperty("ccl.config.file", config.resolve("startup.xml").toString());
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.custom.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection><metadataService><moserBasepath>" + local
            + "/bi/v1/metadata/modules/</moserBasepath></metadataService><Services><service name='ProviderCapabilities' class='"
            + ProviderCapabilites.class.getName() + "'/><service name='FormatService' class='" + XQEFormatService.class.getName()
            + "'/></Services></configuration>");
        Files.writeString(config.resolve("xqe.providers.xml"), "<providers><providerInstances><instance name='JDBCInstance'"
            + " className='com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider'/></providerInstances><providerTypes>"
            + "<provider name='JDBC' type='JDBC' instance='JDBCInstance'/></providerTypes></providers>");
        Files.createDirectories(config.resolve("xqe"));
        Files.writeString(config.resolve("xqe/xqe.capability.xml"), "<capabilities><provider name='JDBC'><configuration>"
            + "<properties fileName='h2.properties'/><properties configName='JDBC.metadata'/></configuration></provider></capabilities>");
        Files.writeString(config.resolve("xqe/h2.properties"), "supports.charLiteralRoundTrip=true\n");
        Files.createDirectories(config.resolve("functions"));
        Files.writeString(config.resolve("functions/FileList.xml"), "<fileList/>");
        Files.writeString(config.resolve("nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
            + "x;LOCAL;JDBC;URL=" + URL + ";DRIVER_NAME=org.h2.Driver;UID=%s;PWD=%s'><connection><signon dbUserId='sa'"
            + " dbPassword='sa'/></connection></database></directory></nsgeneral>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory", "binDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    public static void stop()
    {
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

    /** A V5 query on the module: one list of the data item Name, read from the user's SQL. */
    public static Document listQuery(String sql, String expression) throws Exception
    {
        return DocumentHelper.parseText("<execute><querySet expressionLocale='en-us'><modelPath type='module'>cities</modelPath>"
            + "<queries><query name='Query1'><source><sqlQuery name='SQL1' dataSource='DS' type='native'><sqlText>" + sql
            + "</sqlText><mdProjectedItems><mdProjectedItem name='ID'/><mdProjectedItem name='NAME'/></mdProjectedItems>"
            + "</sqlQuery></source><selection autoSummary='false'><dataItem name='Name' aggregate='none'><expression>" + expression
            + "</expression></dataItem></selection></query></queries><queryResultDefinitions><queryResultDefinition"
            + " name='Query1.0' refQuery='Query1'><edges><edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet name='1'>"
            + "<groupBody name='1_groupBody'><dataItemRef refDataItem='Name'/></groupBody></valueSet></valueSets></edgeGroup>"
            + "</edgeGroups></edge></edges></queryResultDefinition></queryResultDefinitions></querySet></execute>");
    }
}
