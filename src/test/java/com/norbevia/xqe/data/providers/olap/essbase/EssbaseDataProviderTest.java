package com.norbevia.xqe.data.providers.olap.essbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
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
import com.norbevia.xqe.metadata.record.DimensionRecord;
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
 * The Essbase provider as the engine loads it (by data source type EB, from the query service's own
 * xqe.providers.xml), run against the Essbase stand-in's in-memory server, whose outline is read
 * from a file as the README describes.
 */
class EssbaseDataProviderTest
{
    @Test
    void testsTheConnectionAndReadsTheCubeOutline(@TempDir Path dir) throws Exception
    {
        assumeTrue(getClass().getResource("/xqejavamsgs.properties") != null,
                "the query service's resources (001_com/src/main/resources) are not on the class path");
        Files.write(dir.resolve("essbase1.outline"), String.join("\n",
            "user admin secret",
            "application Sample",
            "cube Basic",
            "dimension Year time",
            "member Year Year",
            "member Qtr1 Year +",
            "member Qtr2 Year +",
            "dimension Measures accounts",
            "member Measures Measures",
            "member Sales Measures +",
            "dimension Market",
            "member Market Market",
            "member East Market +",
            "member West Market +",
            "cell 100 Qtr1 Sales East",
            "cell 120 Qtr2 Sales West").getBytes(StandardCharsets.UTF_8));
        System.setProperty("essbase.standin.outlines", dir.toString());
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
        request.setSessionContextID("essbase-session");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        ExecutionEnvironment env = (ExecutionEnvironment) request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try {
            String conn = "x;LOCAL;EB;SERVER=essbase1;CATALOG=Sample;CUBE=Basic;UID=%s;PWD=%s";
            GenericDataSource ds = GenericDataSource.create("sample", conn, "admin", "secret");
            IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(ds.getProviderType());

            assertFalse(provider.testConnection(new ConnectionTestQueryArguments(ds, env)).isEmpty());

            IOLAPMetadataProvider metadata = provider.getMetadataProvider(new MetadataQueryArguments(ds, env, Locale.ENGLISH));
            MetadataRestriction restriction = new MetadataRestriction();
            restriction.add(RestrictionType.CATALOG, "Sample");
            restriction.add(RestrictionType.CUBE, "Basic");
            List<String> dimensions = new ArrayList<>();
            for (DimensionRecord d : metadata.getDimensions(restriction)) {
                dimensions.add(d.getName());
            }
            assertEquals(List.of("Year", "Measures", "Market"), dimensions);
            metadata.release();

            GenericDataSource wrongPassword = GenericDataSource.create("sample", conn, "admin", "guess");
            assertThrows(LogonFailureException.class, () -> provider.testConnection(new ConnectionTestQueryArguments(wrongPassword, env)));
        }
        finally {
            ctx.exit();
            XQEService.terminate();
        }
    }
}
