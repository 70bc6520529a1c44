package com.norbevia.xqe.data.providers.olap.xmla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.norbevia.standin.olap.XmlaStandIn;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.filedatasource.GenericDataSource;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XMLA provider as the engine loads it (by data source type X8, from the query service's own
 * xqe.providers.xml), run against the XMLA stand-in on loopback: a connection test, the cubes of a
 * catalog, and a wrong password.
 */
class XMLADataProviderTest
{
    @Test
    void testsTheConnectionAndListsTheCubesOfTheCatalog(@TempDir Path dir) throws Exception
    {
        assumeTrue(getClass().getResource("/xqejavamsgs.properties") != null,
                "the query service's resources (001_com/src/main/resources) are not on the class path");
        System.setProperty("cam.crypto.keyfile", dir.resolve("symmetric.key").toString());
        CryptoProvider.initialize(new CAMCryptoProvider());
        Files.write(dir.resolve("xqe.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        Properties props = new Properties();
        props.setProperty("configDirectory", dir.toString());
        props.setProperty("tempDirectory", dir.toString());
        props.setProperty("dataDirectory", dir.toString());
        props.setProperty("logsDirectory", dir.toString());
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQEODP, props));
        XQEService.initialize(props);
        // The providers are read again, from the query service's own xqe.providers.xml (no copy in the
        // configuration folder shadows it), not from one an earlier test loaded.
        ProviderManager.releaseInstance();

        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("xmla-session");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        ExecutionEnvironment env = (ExecutionEnvironment) request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try (XmlaStandIn server = XmlaStandIn.start("/olap/msmdpump.dll", "Local Analysis Server", "13.0.1601.5")) {
            server.addUser("analyst", "secret").addCube("Retail", "Sales", "Sales and quotas")
                  .addCube("Retail", "Finance", "General ledger").addCube("Budget", "Plan", "Budget plan");
            String conn = "x;LOCAL;X8;SERVER=" + server.getUrl() + ";CATALOG=Retail;UID=%s;PWD=%s";
            GenericDataSource ds = GenericDataSource.create("cubes", conn, "analyst", "secret");
            IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(ds.getProviderType());

            // A passing test reports no messages; the provider version (13, a supported one) was read.
            assertNull(provider.testConnection(new ConnectionTestQueryArguments(ds, env)));

            IOLAPMetadataProvider metadata = provider.getMetadataProvider(new MetadataQueryArguments(ds, env, Locale.ENGLISH));
            MetadataRestriction restriction = new MetadataRestriction();
            restriction.add(RestrictionType.CATALOG, "Retail");
            List<String> cubes = new ArrayList<>();
            for (CubeRecord cube : metadata.getCubes(restriction)) {
                cubes.add(cube.getName() + ": " + cube.getDescription());
            }
            assertEquals(List.of("Sales: Sales and quotas", "Finance: General ledger"), cubes);
            metadata.release();

            GenericDataSource wrongPassword = GenericDataSource.create("cubes", conn, "analyst", "guess");
            assertThrows(LogonFailureException.class, () -> provider.testConnection(new ConnectionTestQueryArguments(wrongPassword, env)));
        }
        finally {
            ctx.exit();
            XQEService.terminate();
        }
    }
}
