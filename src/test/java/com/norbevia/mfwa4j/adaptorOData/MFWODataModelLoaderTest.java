/*
 * Serves two OData $metadata documents from a JDK HttpServer on a loopback port. It builds a
 * temporary installation whose CMImposter.xml gives each service a data source of the same name,
 * and points ccl.bin.dir at that installation for the whole class. Each test opens its own gateway
 * on an OData metadata source through the values helper and compares the query results as ordered
 * lists. The server, files and property are set up once before all tests and undone after the
 * last. The temporary folder is static so it lives as long as the server.
 */
package com.norbevia.mfwa4j.adaptorOData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.sun.net.httpserver.HttpServer;

/**
 * The OData adaptor reads services whose $metadata holds navigation properties and function
 * imports: two services on a loopback server, each reached through a data source of its own.
 */
class MFWODataModelLoaderTest
{
    /**
     * Customer entity type with its key, shared by both services; both associations of the Orders
     * service end at this type.
     */
    private static final String CUSTOMER = "<EntityType Name='Customer'><Key><PropertyRef Name='CustomerID'/></Key>"
            + "<Property Name='CustomerID' Type='Edm.Int32' Nullable='false'/></EntityType>";

    @TempDir
    static Path installation;

    private static HttpServer server;

    private static String binDir;

    @BeforeAll
    static void startServices() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back from the server address when
        // the connection strings are built. A backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An order has two navigation properties to the same customer type.
        serve("Orders", CUSTOMER + "<EntityType Name='Order'><Key><PropertyRef Name='OrderID'/></Key>"
                + "<Property Name='OrderID' Type='Edm.Int32' Nullable='false'/>"
                + "<NavigationProperty Name='Buyer' Relationship='SalesModel.OrderBuyer' FromRole='Order' ToRole='Buyer'/>"
                + "<NavigationProperty Name='Seller' Relationship='SalesModel.OrderSeller' FromRole='Order' ToRole='Seller'/></EntityType>"
                + "<Association Name='OrderBuyer'><End Role='Order' Type='SalesModel.Order' Multiplicity='*'/>"
                + "<End Role='Buyer' Type='SalesModel.Customer' Multiplicity='1'/></Association>"
                + "<Association Name='OrderSeller'><End Role='Order' Type='SalesModel.Order' Multiplicity='*'/>"
                + "<End Role='Seller' Type='SalesModel.Customer' Multiplicity='1'/></Association>",
                "<EntitySet Name='Orders' EntityType='SalesModel.Order'/>");
        // A function import without a return type.
        serve("Refresh", CUSTOMER, "<EntitySet Name='Customers' EntityType='SalesModel.Customer'/>"
                + "<FunctionImport Name='Refresh' m:HttpMethod='POST'/>");
        // Both contexts are registered before the server starts taking requests.
        server.start();

        Path configuration = Files.createDirectories(installation.resolve("configuration"));
        for (String name : new String[] {"MFW4JConfig.xml", "mfw4jModel.xml"})
        {
            try (InputStream in = MFWODataModelLoaderTest.class.getResourceAsStream("/configuration/" + name))
            {
                Files.copy(in, configuration.resolve(name));
            }
        }
        Files.writeString(configuration.resolve("startup.xml"), "<configuration/>");
        Path bin = Files.createDirectories(installation.resolve("bin"));
        StringBuilder content = new StringBuilder("<content>");
        for (String service : new String[] {"Orders", "Refresh"})
        {
            // Each data source and its connection take the service name. The connection string
            // ends with the service root /odata/<service>.svc/, and the $metadata path under that
            // root is the context served above.
            content.append("<dataSource name='").append(service).append("'><connection name='").append(service)
                    .append("' connectionString=';LOCAL;OD;URL=http://").append(server.getAddress().getAddress().getHostAddress())
                    .append(':').append(server.getAddress().getPort()).append("/odata/").append(service).append(".svc/'/></dataSource>");
        }
        Files.writeString(bin.resolve("CMImposter.xml"), content.append("</content>"));
        // The previous value is kept so stopServices can restore it, or clear the property if it
        // was unset.
        binDir = System.getProperty("ccl.bin.dir");
        System.setProperty("ccl.bin.dir", bin.toString());
    }

    @AfterAll
    static void stopServices()
    {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
        if (binDir == null)
        {
            System.clearProperty("ccl.bin.dir");
        }
        else
        {
            System.setProperty("ccl.bin.dir", binDir);
        }
    }

    /** Each navigation property to the customer type gets its folder with the customer's items. */
    @Test
    void keepsEveryNavigationToTheSameType()
    {
        String folders = "/project/namespace/namespace/querySubject/queryItemFolder";
        // The two queries' results are concatenated: first the folder names, then each folder's
        // item names in turn. Each folder holds the customer's single CustomerID, so it appears
        // twice.
        assertEquals(List.of("Buyer", "Seller", "CustomerID", "CustomerID"),
                values("Orders", folders + "/name", folders + "/queryItem/externalName"));
    }

    /** A function import without a return type becomes a query subject with no query items. */
    @Test
    void loadsAFunctionImportWithoutReturnType()
    {
        // The entity set and the function import both come back as query subjects, in that order.
        assertEquals(List.of("Customers", "Refresh"), values("Refresh", "/project/namespace/namespace/querySubject/name"));
    }

    /**
     * Registers a handler that returns a fixed EDMX 1.0 document for one service's $metadata. The
     * entity types go into the SalesModel schema and the container content into the SalesEntities
     * container.
     */
    private static void serve(String service, String types, String containerContent)
    {
        // The m prefix is declared on DataServices so that m:IsDefaultEntityContainer and
        // m:HttpMethod inside it resolve. The body is encoded once as UTF-8 and the same bytes
        // answer every request.
        byte[] body = ("<edmx:Edmx Version='1.0' xmlns:edmx='http://schemas.microsoft.com/ado/2007/06/edmx'>"
                + "<edmx:DataServices m:DataServiceVersion='1.0' xmlns:m='http://schemas.microsoft.com/ado/2007/08/dataservices/metadata'>"
                + "<Schema Namespace='SalesModel' xmlns='http://schemas.microsoft.com/ado/2008/09/edm'>" + types
                + "<EntityContainer Name='SalesEntities' m:IsDefaultEntityContainer='true'>" + containerContent
                + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/odata/" + service + ".svc/$metadata", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.getResponseHeaders().add("DataServiceVersion", "1.0");
            // The length passed is the body's byte count, sent as Content-Length. Closing the
            // response body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    /** The values the queries find in the model read through the data source. */
    private static List<String> values(String dataSource, String... queries)
    {
        // Each call opens a fresh gateway and closes it in finally, so each test reads its data
        // source separately.
        MFWMetadataSource source = MFWMetadataSource.create("OData");
        source.addConnectionItem("cmDataSource", dataSource);
        MFWGateway gateway = MFWGateway.open("odata", MFWRequestContext.create("en", "en", null), source);
        try
        {
            List<String> values = new ArrayList<>();
            for (String query : queries)
            {
                for (MFWNodeHandle handle : gateway.query(MFWQuerySpec.create(query)))
                {
                    // Property handles give their own value; other handles give the value of their
                    // RID__Value property.
                    values.add(handle.isProperty() ? gateway.getPropertyValue(handle)
                            : gateway.getObjectPropertyValue(handle, MFWModelRes.getInstance().RID__Value));
                }
            }
            return values;
        }
        finally
        {
            gateway.close();
        }
    }
}
