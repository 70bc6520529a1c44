/*
 * Starts an OData service object with two entity sets and builds a temporary installation whose
 * CMImposter.xml gives the salesOData data source a connection string with the service URL. It
 * then opens a gateway on an OData metadata source naming that data source. Queries on the loaded
 * model are compared, as ordered lists, with the entity sets, properties, data types, usages and
 * keys set up here. The ccl.bin.dir property points at the temporary bin folder during the test
 * and is restored or cleared afterwards.
 */
package com.norbevia.mfwa4j.adaptorOData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.standin.odata.ODataStandIn;

/**
 * A metadata source of type OData, whose content-store data source connects to an OData service,
 * is read through the OData adaptor: each entity set of the service's $metadata comes back as a
 * query subject with a query item per property, the key property used as identifier.
 */
class MFWODataAdaptorTest
{
    @TempDir
    Path installation;

    @Test
    void readsTheEntitySetsOfTheService() throws Exception
    {
        // LinkedHashMap keeps insertion order, so the properties reach the service in the order
        // the list assertions expect: ID, Name, Price, then OrderID, Shipped.
        Map<String, String> products = new LinkedHashMap<>();
        products.put("ID", "Edm.Int32");
        products.put("Name", "Edm.String");
        products.put("Price", "Edm.Decimal");
        Map<String, String> orders = new LinkedHashMap<>();
        orders.put("OrderID", "Edm.Int32");
        orders.put("Shipped", "Edm.DateTime");
        // Saved before the service starts, so the outer finally can restore the property even if
        // startup fails.
        String binDir = System.getProperty("ccl.bin.dir");
        try (ODataStandIn service = ODataStandIn.start("/odata/Sales.svc", "SalesModel", "SalesEntities")
                .addEntitySet("Products", products, "ID").addEntitySet("Orders", orders, "OrderID"))
        {
            Path configuration = Files.createDirectories(installation.resolve("configuration"));
            for (String name : new String[] {"MFW4JConfig.xml", "mfw4jModel.xml"})
            {
                try (InputStream in = getClass().getResourceAsStream("/configuration/" + name))
                {
                    Files.copy(in, configuration.resolve(name));
                }
            }
            Files.writeString(configuration.resolve("startup.xml"), "<configuration/>");
            Path bin = Files.createDirectories(installation.resolve("bin"));
            // The content store's data source and its connection, as the content helper reads them
            // when no content manager is reached.
            Files.writeString(bin.resolve("CMImposter.xml"), "<content><dataSource name='salesOData'><connection name='salesOData'"
                    + " connectionString=';LOCAL;OD;URL=" + service.getUrl() + "'/></dataSource></content>");
            System.setProperty("ccl.bin.dir", bin.toString());

            MFWMetadataSource source = MFWMetadataSource.create("OData");
            source.addConnectionItem("cmDataSource", "salesOData");
            MFWGateway gateway = MFWGateway.open("odata", MFWRequestContext.create("en", "en", null), source);
            try
            {
                String subjects = "/project/namespace/namespace/querySubject";
                assertEquals(List.of("Products", "Orders"), values(gateway, subjects + "/name"));
                assertEquals(List.of("ID", "Name", "Price", "OrderID", "Shipped"), values(gateway, subjects + "/queryItem/externalName"));
                // Traced per property: Edm.Int32 gives int32, Edm.String gives characterLength16,
                // Edm.Decimal gives decimal, and Edm.DateTime gives dateTime. In the usage check
                // below, the decimal Price becomes a fact while the dateTime Shipped stays an
                // attribute.
                assertEquals(List.of("int32", "characterLength16", "decimal", "int32", "dateTime"),
                        values(gateway, subjects + "/queryItem/datatype"));
                // Key properties identify, other numbers are facts.
                assertEquals(List.of("identifier", "attribute", "fact", "identifier", "attribute"),
                        values(gateway, subjects + "/queryItem/usage"));
                // Each key is referenced as [container].[entity set].[key property], the container
                // being the SalesEntities name given when the service was started.
                assertEquals(List.of("[SalesEntities].[Products].[ID]", "[SalesEntities].[Orders].[OrderID]"),
                        values(gateway, subjects + "/determinant/key/refobj"));
                assertEquals(List.of("ODATA"), values(gateway, "/project/dataSource/interface"));
                // A key reference resolves, through the adaptor's lookup, to the chain ending in its item.
                MFWNodeHandle[] chain = gateway.resolveCrnID("[SalesEntities].[Orders].[OrderID]");
                // The chain's last handle is expected to be the queryItem node the reference
                // names.
                assertEquals("queryItem", chain[chain.length - 1].getName());
            }
            finally
            {
                // Closed in finally, so the gateway is released before try-with-resources closes
                // the service object.
                gateway.close();
            }
        }
        finally
        {
            if (binDir == null)
            {
                System.clearProperty("ccl.bin.dir");
            }
            else
            {
                System.setProperty("ccl.bin.dir", binDir);
            }
        }
    }

    /**
     * Collects one string per handle the query finds, in the order the gateway returns them. A
     * property handle gives its own value; any other handle gives the value of its RID__Value
     * property.
     */
    private static List<String> values(MFWGateway gateway, String query)
    {
        List<String> values = new ArrayList<>();
        for (MFWNodeHandle handle : gateway.query(MFWQuerySpec.create(query)))
        {
            values.add(handle.isProperty() ? gateway.getPropertyValue(handle)
                    : gateway.getObjectPropertyValue(handle, MFWModelRes.getInstance().RID__Value));
        }
        return values;
    }
}
