/*
 * Starts the query service with a providers file that maps the ODATA provider type to
 * ODataDataProvider. The test then borrows pooled connections for two OData data sources that
 * differ only in URL. The first connection is returned to the pool before the second is borrowed.
 * The test then checks that the second connection carries the second source's URL and data source.
 */
package com.norbevia.xqerdp.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.ConnectionUtil;

/** The OData provider loaded by the query service, its connections borrowed as its query borrows them. */
class ODataDataProviderMendsTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // The key file property is set only when no value is given for the run.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The instance is registered by class name, and type ODATA points at it. The data sources
        // below use that type name.
        Files.writeString(config.resolve("xqe.providers.xml"), "<providers><providerInstances><instance name='ODataInstance'"
            + " className='" + ODataDataProvider.class.getName() + "'/></providerInstances><providerTypes>"
            + "<provider name='ODATA' type='ODATA' instance='ODataInstance'/></providerTypes></providers>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The configuration is added before XQEService.initialize reads it.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    @AfterAll
    static void stopService()
    {
        // Teardown runs in the reverse order of setup.
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** A query on a second data source gets a connection to its own service, not the idle one of the first. */
    @Test
    void secondDataSourceGetsItsOwnConnection()
    {
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("odata-provider-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        // The request environment is configured before the multi-request context, and the
        // execution environment is read after both.
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        ExecutionEnvironment env = request.getExecutionEnvironment();
        // Both sources use the same host and port and differ only in path, so only the URL can set
        // them apart.
        IDataSource first = SimpleDataSource.newInstance("first", "ODATA", "URL=http://127.0.0.1:1/first/", null, null);
        IDataSource second = SimpleDataSource.newInstance("second", "ODATA", "URL=http://127.0.0.1:1/second/", null, null);

        // Returning the first connection at once leaves it idle in the pool when the second source
        // asks for one.
        ConnectionUtil.getPooledConnection(env, first).returnConnection();
        IPooledConnection pooled = ConnectionUtil.getPooledConnection(env, second);
        // The connection is taken before it is returned, so its URI and data source can be checked
        // afterwards.
        ODataConnection connection = (ODataConnection) pooled.getConnection();
        pooled.returnConnection();

        // The URI is compared with the second source's URL, trailing slash included.
        assertEquals("http://127.0.0.1:1/second/", connection.getURI());
        assertSame(second, connection.getDataSource());
    }
}
