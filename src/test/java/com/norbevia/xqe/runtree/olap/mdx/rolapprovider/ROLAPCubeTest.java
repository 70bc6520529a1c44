/*
 * Builds once for the class a file tree in a temporary directory: engine configuration, a
 * relational model, a cube model pointing at it, and cube properties. It then fills two H2 tables
 * and adds and starts the sales cube, which every test but the last reads. The tests read the
 * cube's metadata through the provider for type RO, its members and descendant ids, a query's
 * attribute selections and a level's counts under a reservation. The last test only parses the
 * cube model text. After all tests the cube is stopped before the engine, and ccl.bin.dir is
 * restored to its earlier value or cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.DataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.rolap.ROLAPMetadataProvider;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQuery.QueryTarget;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeStateEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cube over a star schema in H2, started by the cube manager as the cube server starts it: its
 * model read from the file the cube properties name, its members loaded by queries the engine plans
 * on a relational model read through the metadata framework (a model file, the data source
 * connecting through nsgeneral.xml). The cube's metadata is then read through the ROLAP provider
 * the engine loads for data sources of type RO.
 */
class ROLAPCubeTest
{
    /**
     * Root of the file tree. The configuration, bin, rolap and engine directories and the
     * model.xml and sales.cube.xml files all sit directly under it.
     */
    @TempDir
    static Path dir;

    /**
     * Value ccl.bin.dir held before setup, or null if it was unset, so that stop can restore or
     * clear it.
     */
    static String binDir;

    /** The database of the engine fixture (its data source DS in nsgeneral.xml). */
    static final String URL = "jdbc:h2:mem:cities;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void startCube() throws Exception
    {
        // Copies two configuration resources from the test classpath into dir/configuration. A
        // missing resource gives a null stream, and Files.copy then fails.
        Path configuration = Files.createDirectories(dir.resolve("configuration"));
        for (String name : new String[] {"MFW4JConfig.xml", "mfw4jModel.xml"}) {
            try (InputStream in = ROLAPCubeTest.class.getResourceAsStream("/configuration/" + name)) {
                Files.copy(in, configuration.resolve(name));
            }
        }
        // generic.xml is placed at this nested relative path under bin, the directory that
        // ccl.bin.dir is set to next.
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Path relmd = Files.createDirectories(bin.resolve("src/main/resources/etc/configuration/relmd"));
        try (InputStream in = ROLAPCubeTest.class.getResourceAsStream("/etc/configuration/relmd/generic.xml")) {
            Files.copy(in, relmd.resolve("generic.xml"));
        }
        // setProperty returns the previous value, which is kept for stop.
        binDir = System.setProperty("ccl.bin.dir", bin.toString());
        // Relational model: project sales with data source DS queried relationally, and query
        // subjects for PRODUCT and SALES. Its relationship joins SALES.PRODUCT_ID to PRODUCT.ID,
        // with SALES on the many side and PRODUCT on the one side.
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
            + "<dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource><queryType>relational</queryType>"
            + "</dataSource></dataSources><namespace><name locale='en'>sales</name>"
            + table("PRODUCT", "ID", "NAME") + table("SALES", "PRODUCT_ID", "AMOUNT")
            + "<relationship><name locale='en'>SALES_PRODUCT</name><expression><refobj>[sales].[SALES].[PRODUCT_ID]</refobj> = "
            + "<refobj>[sales].[PRODUCT].[ID]</refobj></expression><left><refobj>[sales].[SALES]</refobj><mincard>one</mincard>"
            + "<maxcard>many</maxcard></left><right><refobj>[sales].[PRODUCT]</refobj><mincard>one</mincard><maxcard>one</maxcard>"
            + "</right></relationship></namespace></project>");
        // Cube model: a Product dimension whose single level is keyed and captioned by the product
        // name attribute, and a Product hierarchy with an All level. It has one measure, Amount,
        // summed, and a cube sales using both. modelPath is the absolute path of the model file
        // just written.
        Path cube = dir.resolve("sales.cube.xml");
        Files.writeString(cube, "<olap:metadata xmlns:olap='http://www.ibm.com/olap' version='1'>"
            + "<mdSchema name='Sales' defaultLocale='en-us'><cubeModel name='Common'><modelPath>" + model + "</modelPath>"
            + "<dimension name='Product' type='regular'>"
            + "<attribute name='Name'><queryItem refObject='[sales].[PRODUCT].[NAME]'/></attribute>"
            + "<level name='Product'><levelKeyRef name='Name'/><captionAttributeRef name='Name'/></level>"
            + "<hierarchy name='Product' type='balanced' deployment='levels' hasAllLevel='yes'><levelRef name='Product'/></hierarchy>"
            + "</dimension>"
            + "<facts name='Measures'><measure name='Amount' visible='true'><queryItem refObject='[sales].[SALES].[AMOUNT]'/>"
            + "<aggregation function='sum'/></measure></facts>"
            + "<cube name='sales'><cubeDimensionRef name='Product' category='public'><hierarchyRef name='Product'/>"
            + "<defaultHierarchyRef name='Product'/></cubeDimensionRef>"
            + "<cubeFacts><measureRef name='Amount'/><defaultMeasureRef name='Amount'/></cubeFacts></cube>"
            + "</cubeModel></mdSchema></olap:metadata>");
        Path rolap = Files.createDirectories(dir.resolve("rolap"));
        // Maps the cube name sales to its schema file and to the H2 driver. Backslashes become
        // forward slashes because a backslash is an escape character in a properties file.
        Files.writeString(rolap.resolve("global.properties"), "sales.schema=" + cube.toString().replace("\\", "/")
            + "\nsales.driver=org.h2.Driver\n");
        // Set before the cube is added, as the directory that holds global.properties.
        System.setProperty("rolap.cube.properties.file.dir", rolap.toString());
        Path engine = Files.createDirectories(dir.resolve("engine"));
        // The engine service gets its own subdirectory, apart from the model files.
        CitiesQueryService.start(engine);
        // Each statement gives the same rows on a rerun while the named in-memory database lives
        // on under DB_CLOSE_DELAY=-1. Tables are created only if missing, products are merged by
        // key, and sales are cleared before inserting. Tea (id 1) sells 5 and 7, and Jam (id 2)
        // sells 4.
        try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("create table if not exists product(id int primary key, name varchar(20))");
            s.execute("create table if not exists sales(product_id int, amount int)");
            s.execute("merge into product values (1, 'Tea'), (2, 'Jam')");
            s.execute("delete from sales");
            s.execute("insert into sales values (1, 5), (1, 7), (2, 4)");
        }
        // The cube is added and then started. The first test checks that it reached RUNNING.
        ROLAPCubeManager.getInstance().addCube("sales");
        ROLAPCubeManager.getInstance().startCube("sales");
    }

    /** A query subject over a table of the data source, with an item per column (the fact summed). */
    static String table(String name, String... columns)
    {
        // Each query subject selects every column of the same-named table in DS and is generated
        // as a view.
        StringBuilder qs = new StringBuilder("<querySubject><name locale='en'>" + name + "</name><definition><dbQuery><sources>"
            + "<dataSourceRef>[].[dataSources].[DS]</dataSourceRef></sources><sql type='norbevia'>Select * from [DS]." + name
            + "</sql></dbQuery></definition><generateSQL>asView</generateSQL>");
        for (String column : columns) {
            // Column types follow from the name alone: AMOUNT is a fact with a sum aggregate, NAME
            // is a character column, and any other column is an int32 attribute.
            qs.append("<queryItem><name locale='en'>").append(column).append("</name><externalName>").append(column)
                .append("</externalName><usage>").append(column.equals("AMOUNT") ? "fact" : "attribute").append("</usage><datatype>")
                .append(column.equals("NAME") ? "characterLength16" : "int32").append("</datatype>")
                .append(column.equals("AMOUNT") ? "<regularAggregate>sum</regularAggregate>" : "").append("</queryItem>");
        }
        return qs.append("</querySubject>").toString();
    }

    @AfterAll
    static void stop()
    {
        // The cube is stopped while the engine service is still running, and only then is the
        // service stopped.
        ROLAPCubeManager.getInstance().stopCube("sales");
        CitiesQueryService.stop();
        if (binDir == null) {
            System.clearProperty("ccl.bin.dir");
        }
        else {
            System.setProperty("ccl.bin.dir", binDir);
        }
    }

    private static List<String> names(List<? extends MetadataRecord> records)
    {
        // Unique names are kept in the order the provider returned the records.
        return records.stream().map(MetadataRecord::getUniqueName).collect(Collectors.toList());
    }

    @Test
    void readsTheCubeLoadedFromH2ThroughTheROLAPProvider() throws Exception
    {
        assertEquals(ROLAPCubeStateEnum.RUNNING, ROLAPCubeManager.getInstance().getCubeState("sales"));
        RequestEnvironment request = CitiesQueryService.newRequest("rolap-metadata");
        ExecutionEnvironment env = request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try {
            // A data source of type RO whose cube property names the started cube. The RO provider
            // builds its metadata provider from arguments for this source, the request's
            // environment and the English locale.
            DataSource cube = new DataSource("sales", "sales", "RO", Map.of("cube", "sales"));
            IOLAPMetadataProvider metadata = ProviderManager.getInstance().getOLAPProvider("RO")
                .getMetadataProvider(MetadataQueryArguments.buildArguments(cube, env, Locale.ENGLISH));
            MetadataRestriction restrictions = new MetadataRestriction();
            // The catalog and cube restrictions narrow every later query made with this object to
            // the sales cube.
            restrictions.add(RestrictionType.CATALOG, ROLAPMetadataProvider.ROLAP_CATALOG_NAME);
            restrictions.add(RestrictionType.CUBE, "sales");
            assertEquals(List.of("sales"), names(metadata.getCubes(restrictions)));
            assertEquals(List.of("[Measures].[Amount]"), names(metadata.getMeasures(restrictions)));
            // Adding the level restriction to the same object keeps the catalog and cube ones. The
            // members must be the two products under the All member, Jam before Tea.
            restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, "[Product].[Product].[Product]");
            assertEquals(List.of("[Product].[Product].[All].[Jam]", "[Product].[Product].[All].[Tea]"),
                names(metadata.getMembers(restrictions)));
        }
        finally {
            ctx.exit();
        }
    }

    /** A measure or named set the cube does not define is answered with nothing, not every measure or a fault. */
    @Test
    void answersNothingForAMeasureOrNamedSetTheCubeLacks() throws Exception
    {
        RequestEnvironment request = CitiesQueryService.newRequest("rolap-unknown-names");
        ExecutionEnvironment env = request.getExecutionEnvironment();
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        try {
            DataSource cube = new DataSource("sales", "sales", "RO", Map.of("cube", "sales"));
            IOLAPMetadataProvider metadata = ProviderManager.getInstance().getOLAPProvider("RO")
                .getMetadataProvider(MetadataQueryArguments.buildArguments(cube, env, Locale.ENGLISH));
            MetadataRestriction restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CATALOG, ROLAPMetadataProvider.ROLAP_CATALOG_NAME);
            restrictions.add(RestrictionType.CUBE, "sales");
            // Cost is not a measure of the cube, so the answer must be an empty list.
            restrictions.add(RestrictionType.MEASURE_UNIQUE_NAME, "[Measures].[Cost]");
            assertEquals(List.of(), names(metadata.getMeasures(restrictions)));
            // The measure restriction stays on the object while the named set restriction is added
            // to it.
            restrictions.add(RestrictionType.SET, "[Top Products]");
            assertEquals(List.of(), names(metadata.getNamedSets(restrictions)));
        }
        finally {
            ctx.exit();
        }
    }

    /** The descendants of the All member at the product level are every product, found by id. */
    @Test
    void givesTheIdsOfTheDescendantsOfAMemberAtALowerLevel() throws Exception
    {
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(
            CitiesQueryService.newRequest("rolap-descendant-ids").getExecutionEnvironment());
        ROLAPCube cube = ROLAPCubeManager.getInstance().getCube("sales");
        // The cube is reserved after the request environment is entered. Both are undone in
        // finally, the reservation first.
        ROLAPCubeReservation reservation = cube.reserve();
        try {
            IDimension product = cube.getDimensions().stream().filter(d -> d.getName().equals("Product")).findFirst().get();
            IHierarchy hierarchy = product.getDefaultHierarchy();
            // Level 0 is the All level and its first member is the All member. Level 1 is the
            // product level, holding Tea and Jam.
            IMemberCubics all = (IMemberCubics) hierarchy.getLevels().get(0).getMembers().get(0);
            // The product members' ids, sorted ascending, must equal the All member's descendant
            // ids at level 1 element for element, in the same order. There are two ids, one per
            // product.
            int[] ids = hierarchy.getLevels().get(1).getMembers().stream()
                .mapToInt(m -> (int) ((IMemberCubics) m).getMemberId()).sorted().toArray();
            assertEquals(2, ids.length);
            assertArrayEquals(ids, all.getDescendantsIds(hierarchy.getLevels().get(1)));
        }
        finally {
            cube.unreserve(reservation);
            ctx.exit();
        }
    }

    /** Reading the fact table's selections leaves the common ones, and so the query's columns, as they were. */
    @Test
    void keepsTheCommonColumnsWhenTheFactTableSelectionsAreRead() throws Exception
    {
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(
            CitiesQueryService.newRequest("rolap-attribute-selections").getExecutionEnvironment());
        ROLAPCube cube = ROLAPCubeManager.getInstance().getCube("sales");
        ROLAPCubeReservation reservation = cube.reserve();
        try {
            IDimension product = cube.getDimensions().stream().filter(d -> d.getName().equals("Product")).findFirst().get();
            // Key attribute of the product level, which is the Name attribute of the cube model.
            ROLAPMetaAttribute name = ((ROLAPLevel) product.getDefaultHierarchy().getLevels().get(1)).getMetaLevel().getLevelKeys().get(0);
            ROLAPQuery query = new ROLAPQuery("selections", null, (ROLAPBaseCube) cube, false, false, false);
            // The same attribute is added once for the common target and once for the fact table.
            query.addAttribute(name, QueryTarget.COMMON);
            query.addAttribute(name, QueryTarget.FACT_TABLE);
            // The result of the first read is discarded. A second read must still give two
            // selections, and the query must still count one attribute, so reading the fact
            // table's selections leaves the common set as it was.
            query.getAttributeSelections(QueryTarget.FACT_TABLE);
            assertEquals(2, query.getAttributeSelections(QueryTarget.FACT_TABLE).size());
            assertEquals(1, query.getAttributeCount());
        }
        finally {
            cube.unreserve(reservation);
            ctx.exit();
        }
    }

    /** A started cube has a security manager, so a level's count is the secured one: by default 8^(index+1) estimated. */
    @Test
    void countsALevelOfASecuredCubeBySecurityOrEstimate() throws Exception
    {
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(
            CitiesQueryService.newRequest("rolap-level-cardinality").getExecutionEnvironment());
        ROLAPCube cube = ROLAPCubeManager.getInstance().getCube("sales");
        ROLAPCubeReservation reservation = cube.reserve();
        try {
            IDimension product = cube.getDimensions().stream().filter(d -> d.getName().equals("Product")).findFirst().get();
            ROLAPLevel level = (ROLAPLevel) product.getDefaultHierarchy().getLevels().get(1);
            // With false as argument the level counts its two products. The no-argument count is
            // the estimate for level index 1: 8^(1+1) = 64.
            assertEquals(2, level.getROLAPCardinality(false));
            assertEquals(64, level.getROLAPCardinality());
        }
        finally {
            cube.unreserve(reservation);
            ctx.exit();
        }
    }

    /** A name holding a character beyond the Basic Multilingual Plane is read from the cube's model whole. */
    @Test
    void keepsACharacterBeyondTheBasicPlaneInAModelName() throws Exception
    {
        // Appends a character written as a surrogate pair to every 'Product' in single quotes in
        // the cube file's text. This renames the dimension, level and hierarchy and their
        // references alike, and the text is only parsed, not started.
        String text = Files.readString(dir.resolve("sales.cube.xml")).replace("'Product'", "'Product\uD840\uDC0B'");
        // Dimension 0 of the common cube model must carry the name with both surrogate halves
        // still in place.
        assertEquals("Product\uD840\uDC0B", ROLAPMetaObject.parse(text).getCommonCubeModel().getDimensions()[0].getName());
    }
}
