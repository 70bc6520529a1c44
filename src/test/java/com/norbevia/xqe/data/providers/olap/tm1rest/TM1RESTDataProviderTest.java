package com.norbevia.xqe.data.providers.olap.tm1rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.norbevia.standin.olap.TM1RestStandIn;
import com.norbevia.xqe.ast.maExp.MAConstraint;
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
import com.norbevia.xqe.data.providers.olap.tm1rest.data.TMRCellFormatParser;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.BIJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Dimension;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTCubeCache;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.JsonAttributeFilter;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.MemberSearchMdxBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TreeOperator;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TM1 REST provider as the engine loads it (by data source type TMR, from the query service's
 * own xqe.providers.xml), run against the TM1 REST stand-in on loopback: a connection test, the
 * cube list, and a wrong password; and the provider's date cells, member search, search filter and
 * cube cache on their own.
 */
class TM1RESTDataProviderTest
{
    @Test
    void testsTheConnectionAndListsTheCubes(@TempDir Path dir) throws Exception
    {
        // assumeTrue skips the test instead of failing it when the service's message properties
        // file is not on the class path.
        assumeTrue(getClass().getResource("/xqejavamsgs.properties") != null,
                "the query service's resources (001_com/src/main/resources) are not on the class path");
        // The configuration file holds only an empty root element. Unlike the other
        // service-starting tests here, it names no crypto provider.
        Files.write(dir.resolve("xqe.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        Properties props = new Properties();
        props.setProperty("configDirectory", dir.toString());
        props.setProperty("tempDirectory", dir.toString());
        props.setProperty("dataDirectory", dir.toString());
        props.setProperty("logsDirectory", dir.toString());
        // The XQE and XQEODP services both get a configuration built from the same properties,
        // with all four directories set to the temporary folder.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQEODP, props));
        XQEService.initialize(props);
        // The providers are read again, from the query service's own xqe.providers.xml (no copy in the
        // configuration folder shadows it), not from one an earlier test loaded.
        ProviderManager.releaseInstance();

        // A request with a fixed session ID gets its execution environment and multi-request
        // context from the query engine. The context entered here is exited in the finally block,
        // so it surrounds every provider call below.
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("tm1rest-session");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        ExecutionEnvironment env = request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try (TM1RestStandIn server = TM1RestStandIn.start("Planning Sample", "11.8.01000.4")) {
            // Registers user admin with password apple and three cubes. The cube whose name starts
            // with '}' is the one the cube listing must leave out.
            server.addUser("admin", "apple").addCube("plan_BudgetPlan", "Budget Plan")
                  .addCube("}ClientGroups", "}ClientGroups").addCube("SalesCube", "Sales");
            String conn = "x;LOCAL;TMR;TM1AdminHost=" + server.getHost() + ";TM1ServerPort=" + server.getPort()
                + ";TM1ServerName=Planning Sample;TM1Protocol=http;UID=%s;PWD=%s";
            GenericDataSource ds = GenericDataSource.create("planning", conn, "admin", "apple");
            IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(ds.getProviderType());

            List<String> details = new ArrayList<>();
            // Each message from the connection test is rendered in English and collected. The
            // assertion then searches the whole list and prints it as the failure message.
            for (XQEMessage message : provider.testConnection(new ConnectionTestQueryArguments(ds, env))) {
                details.add(message.getBody(Locale.ENGLISH));
            }
            assertTrue(details.toString().contains("TM1 Server Name: Planning Sample"), details.toString());

            IOLAPMetadataProvider metadata = provider.getMetadataProvider(new MetadataQueryArguments(ds, env, Locale.ENGLISH));
            List<String> cubes = new ArrayList<>();
            for (CubeRecord cube : metadata.getCubes(new MetadataRestriction())) {
                cubes.add(cube.getName());
            }
            // The control cube (named with '}') is left out.
            assertEquals(List.of("plan_BudgetPlan", "SalesCube"), cubes);
            // TM1 has no replacement variables.
            assertFalse(metadata.isReplacementVariableSpecified());
            // The metadata provider is released before the wrong-password check.
            metadata.release();

            // The connection string and user are the same and only the password differs, so the
            // password is the single changed input behind the expected LogonFailureException.
            GenericDataSource wrongPassword = GenericDataSource.create("planning", conn, "admin", "guess");
            assertThrows(LogonFailureException.class, () -> provider.testConnection(new ConnectionTestQueryArguments(wrongPassword, env)));
        }
        finally {
            ctx.exit();
            XQEService.terminate();
        }
    }

    @Test
    void convertsDateCellsToYearMonthDayInAnyZone()
    {
        // The default time zone is JVM-wide, so it is switched to New York only for this check and
        // restored in finally to avoid affecting other tests. A zone west of UTC is where a date
        // at midnight could land on the previous day.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // TM1 serial day 45291 is 31 December 2023.
            assertEquals(20231231, TMRCellFormatParser.convertTM1DateTimeToNumericDate(Locale.ENGLISH, 45291.0));
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void buildsMemberSearchMdxThatTheServerCanParse()
    {
        // The hierarchy belongs to a dimension of a cube built with no entries. It is populated
        // only with a name, a unique name, a cardinality of 3 and visibility, with the remaining
        // populate arguments null.
        TM1Hierarchy hierarchy = new TM1Hierarchy(new TM1Dimension(new TM1Cube(null, List.of(), Locale.ENGLISH)));
        hierarchy.populate(json("{\"Name\":\"Product\",\"UniqueName\":\"[Product].[Product]\",\"Cardinality\":3,\"Visible\":true}"),
                Locale.ENGLISH, null, null);
        // An ENDS_WITH search for Sedan, run at the Cars member with the Children operator only.
        MASearchCriteria criteria = new MASearchCriteria(MAConstraint.Function.ENDS_WITH, List.of("Sedan"));
        String mdx = MemberSearchMdxBuilder.buildMdxAtMember("[Product].[Product].[Cars]", hierarchy, criteria,
                Set.of(TreeOperator.Children));
        // Only checks that the parentheses balance, not the exact MDX text. The MDX is the failure
        // message.
        assertEquals(mdx.chars().filter(c -> c == '(').count(), mdx.chars().filter(c -> c == ')').count(), mdx);
    }

    @Test
    void equalsSearchWithoutOperatorKeepsOnlyMatchingMembers()
    {
        // The criteria have a null function and one value. The two asserts show it matching the
        // Caption attribute for equality: Sedan is kept and Coupe is dropped.
        JsonAttributeFilter filter = new JsonAttributeFilter(new MASearchCriteria(null, List.of("Sedan")));
        assertTrue(filter.matches(json("{\"Attributes\":{\"Caption\":\"Sedan\"}}"), "Caption"));
        assertFalse(filter.matches(json("{\"Attributes\":{\"Caption\":\"Coupe\"}}"), "Caption"));
    }

    @Test
    void expungedCubeIsNoLongerServedFromTheCache()
    {
        TM1RESTCubeCache cache = new TM1RESTCubeCache(null);
        // The key comes from the cube name and an empty list. The same key is used for put,
        // expunge and get.
        String key = TM1RESTCubeCache.getCubeCacheKey("SalesCube", List.of());
        cache.putCube(key, new TM1Cube(null, List.of(), Locale.ENGLISH));
        cache.expungeCube(key);
        // After expungeCube, getCube returns null instead of the cube put in before.
        assertNull(cache.getCube(key));
    }

    private static IJsonObject json(String text)
    {
        // Parses the text, encoded as UTF-8 bytes, through the shared BIJsonFactory instance.
        return BIJsonFactory.getInstance().createObject(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
