package com.ibm.cognos.internal.relmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The relmd toolkits as the physical metadata loader (039_mfwa4j) calls them: the vendor rules
 * configured under 004_com, a connection made by the vendor connection toolkit, a session on it,
 * and the columns of one SQL object looked up by its path.
 */
class RelmdToolkitsTest
{
    private static final String URL = "jdbc:h2:mem:relmdtoolkits;DB_CLOSE_DELAY=-1";

    private String binDir;
    private String configFile;

    @BeforeAll
    static void createDatabase() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             Statement s = c.createStatement()) {
            s.execute("create table city(id int primary key, name varchar(20))");
            s.execute("create schema other");
            s.execute("create table other.city(code char(3))");
        }
    }

    /** The installation's folders: the rules of 004_com and a global configuration file. */
    @BeforeEach
    void pointAtTheInstallation(@TempDir Path dir) throws Exception
    {
        binDir = System.getProperty("ccl.bin.dir");
        configFile = System.getProperty("ccl.config.file");
        Files.writeString(dir.resolve("startup.xml"), "<configuration/>");
        System.setProperty("ccl.config.file", dir.resolve("startup.xml").toString());
        System.setProperty("ccl.bin.dir", "004_com");
    }

    @AfterEach
    void restore()
    {
        restore("ccl.bin.dir", binDir);
        restore("ccl.config.file", configFile);
    }

    private static void restore(String key, String value)
    {
        if (value == null) {
            System.clearProperty(key);
        }
        else {
            System.setProperty(key, value);
        }
    }

    /** Looks the object up as the gateway's queryTarget does and lists what the import reports. */
    private static List<String> lookUp(String schema, String object) throws Exception
    {
        Relmd relmd = RelmdGateway.relmd();
        Map<Database.EVendorType, VendorRules> rules = relmd.vendorToolkit().configuredRules(CCLConfigurationFactory.getInstance());
        VendorRules generic = rules.get(Database.EVendorType.generic);
        ConnectionParameters parameters = relmd.vendorToolkit().vendorConnectionToolkit().connectionParameters(
            Database.EVendorType.generic, Database.EVendorType.generic, URL, "org.h2.Driver", "sa", "", null, "en");
        List<String> seen = new ArrayList<>();
        VendorAccessHandler events = new RelmdToolkits().vendorAccessHandler(e -> { }, e -> { }, e -> { },
            e -> seen.add("error " + e.message()), e -> { }, e -> seen.add("error " + e.message()));
        try (Connection connection = relmd.vendorToolkit().vendorConnectionToolkit().connection(parameters)) {
            SessionAccess session = relmd.sessionToolkit().sessionAccessToolkit().sessionAccess(connection, parameters,
                generic.sessionQueryRules(), relmd.vendorToolkit().vendorAccessToolkit().vendorAccessResults(events));
            relmd.metadataToolkit().metadataImportToolkit().sqlObjectColumnsImport(session,
                relmd.metadataToolkit().metadataObjectPathsToolkit().sqlObjectQueryPath(
                    generic.sessionQueryRules().catalogSupport(), null, schema, object),
                generic.metadataImportRules().sqlObjectColumnsImportRules(), new SqlObjectColumnsResults() {
                    public Handler<Column> columnHandler() { return o -> seen.add("column " + o.objectName()); }
                    public Handler<Catalog> catalogHandler() { return o -> seen.add("catalog " + o.objectName()); }
                    public Handler<Schema> schemaHandler() { return o -> seen.add("schema " + o.objectName()); }
                    public Handler<Table> tableHandler() { return o -> seen.add("table " + o.objectName()); }
                    public Handler<View> viewHandler() { return o -> seen.add("view " + o.objectName()); }
                    public Handler<Synonym> synonymHandler() { return o -> seen.add("synonym " + o.objectName()); }
                    public Handler<SqlObjectConflict> sqlObjectConflictHandler()
                    {
                        return o -> seen.add("conflict " + o.sqlObjectPathCollection().size());
                    }
                }).run(connection);
        }
        return seen;
    }

    @Test
    void importsTheColumnsOfATable() throws Exception
    {
        assertEquals(List.of("catalog RELMDTOOLKITS", "schema PUBLIC", "table CITY", "column ID", "column NAME"),
            lookUp("PUBLIC", "CITY"));
        assertEquals(List.of("catalog RELMDTOOLKITS", "schema OTHER", "table CITY", "column CODE"), lookUp("OTHER", "CITY"));
    }

    @Test
    void reportsAConflictWhenTheNameIsAmbiguous() throws Exception
    {
        assertEquals(List.of("conflict 2"), lookUp(null, "CITY"));
        assertTrue(lookUp("PUBLIC", "NO_SUCH_TABLE").isEmpty());
    }
}
