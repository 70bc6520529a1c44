/*
 * Tests run RelmdServiceConnection.executeRequest end to end against a named in-memory H2
 * database, which is created once for the class. Before each test, two system properties point at
 * a temporary folder, and they are put back afterwards. The Request class supplies the command XML
 * and the connection parameters. The run helper writes each result to a UTF-8 string, and the
 * tests check that text by substring or suffix, so element and attribute order in the output
 * matter.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The relational metadata service's requests (importMetadataRequest, browseMetadataRequest) run
 * by the service connection against an H2 database, with the vendor rules shipped on the class path.
 */
class RelmdServiceConnectionTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection in createDatabase
     * closes, so the tables are still there when the service connects to the same URL.
     */
    private static final String URL = "jdbc:h2:mem:relmdservice;DB_CLOSE_DELAY=-1";

    /**
     * Values the properties had before the test, or null when unset, which restore writes back.
     */
    private String binDir;
    private String configFile;

    /**
     * The request's link to Content Manager: the user may import, and the data source named in
     * the request resolves to the H2 database.
     */
    private static final class Request implements RelmdServiceConnection.IRequestEnvironment
    {
        private final Element command;

        Request(String xml) throws Exception
        {
            // Only the root element is kept; its name is the command, as refusesAnUnknownCommand
            // relies on.
            command = DocumentHelper.parseText(xml).getRootElement();
        }

        public Element getCommandElem() { return command; }
        public boolean currentUserHasImportCapability() { return true; }
        public ConnectionParameters connectionParameters(MetadataSource source)
        {
            // Fails the test if the service resolves a data source other than the one the request
            // names. The parameters select the generic vendor type with the H2 driver, user sa and
            // an empty password, matching createDatabase.
            assertEquals("h2", source.dataSourceName());
            return RelmdGateway.relmd().vendorToolkit().vendorConnectionToolkit().connectionParameters(
                Database.EVendorType.generic, Database.EVendorType.generic, URL, "org.h2.Driver", "sa", "", null, "en");
        }
        public VendorAccessHandler vendorAccessHandler() { return null; }
        public BIBusEnvelope getRequestEnvelope() { return null; }
        public BiBusHeader getAxisHeader() { return null; }
        /**
         * Throws so that any use of the port by the service fails the test instead of passing
         * unnoticed.
         */
        public ContentManagerService_PortType getPort() { throw new UnsupportedOperationException(); }
        public ValueDecryption getValueDecryption() { return null; }
    }

    @BeforeAll
    static void createDatabase() throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             Statement s = c.createStatement()) {
            // The primary key on code yields the unique key CODE. The reference from city.country
            // yields the foreign key whose COUNTRY references the import test expects.
            s.execute("create table country(code char(2) primary key, name varchar(30))");
            s.execute("create table city(id int primary key, name varchar(20), country char(2) references country(code))");
        }
    }

    /**
     * The installation's folders: a bin folder that holds no vendor rules (those shipped on the class
     * path are read) and a global configuration file.
     */
    @BeforeEach
    void pointAtTheInstallation(@TempDir Path dir) throws Exception
    {
        // Saved before being overwritten below, so restore can put them back.
        binDir = System.getProperty("ccl.bin.dir");
        configFile = System.getProperty("ccl.config.file");
        Files.writeString(dir.resolve("startup.xml"), "<configuration/>");
        System.setProperty("ccl.config.file", dir.resolve("startup.xml").toString());
        System.setProperty("ccl.bin.dir", dir.toString());
    }

    @AfterEach
    void restore()
    {
        restore("ccl.bin.dir", binDir);
        restore("ccl.config.file", configFile);
    }

    private static void restore(String key, String value)
    {
        // System.setProperty rejects a null value, so a property that was unset before the test is
        // cleared instead.
        if (value == null) {
            System.clearProperty(key);
        }
        else {
            System.setProperty(key, value);
        }
    }

    private static String run(String xml) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RelmdServiceConnection(null, null, null).executeRequest(new Request(xml)).write("relmd.xsd", out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void importsTablesColumnsAndKeysOfASchema() throws Exception
    {
        String result = run("<importMetadataRequest><metadataSource dataSourceName='h2'/>"
            + "<importTables/><importColumns/><importUniqueKeys/><importForeignKeys/>"
            + "<metadataObjectSelections><schemaSelection name='PUBLIC'><allTablesSelection/></schemaSelection>"
            + "</metadataObjectSelections></importMetadataRequest>");

        assertTrue(result.contains("<relmd:importSummary function=\"partial\"/>"), result);
        // CITY is expected before COUNTRY, with ID as its first column, and the catalog is the
        // database name in upper case.
        assertTrue(result.contains("<relmd:database dataSourceName=\"h2\" vendorType=\"generic\"><relmd:catalog name=\"RELMDSERVICE\">"
            + "<relmd:schema name=\"PUBLIC\"><relmd:table name=\"CITY\"><relmd:column name=\"ID\" datatype=\"INTEGER\""), result);
        // COUNTRY has no NOT NULL, so it is reported nullable, and its size of 2 comes from
        // char(2).
        assertTrue(result.contains("<relmd:column name=\"COUNTRY\" datatype=\"CHAR\" size=\"2\" isNullable=\"true\"/>"), result);
        assertTrue(result.contains("<relmd:uniqueKeyColumnRef columnName=\"CODE\"/>"), result);
        assertTrue(result.contains("importedTableRef=\"COUNTRY\""), result);
        assertTrue(result.contains("<relmd:exportedColumnRef columnName=\"COUNTRY\"/>"), result);
    }

    @Test
    void browsesTheTablesOfASchema() throws Exception
    {
        String result = run("<browseMetadataRequest><metadataSource dataSourceName='h2'/>"
            + "<tablesBrowse parentSchemaName='PUBLIC'/></browseMetadataRequest>");

        // The result must end with exactly these two objects in name order, so no other browsed
        // object may follow them.
        assertTrue(result.endsWith("<relmd:browsedObject name=\"CITY\"/><relmd:browsedObject name=\"COUNTRY\"/>"
            + "</relmd:browseMetadataResult>"), result);
    }

    @Test
    void refusesAnUnknownCommand()
    {
        // dropMetadataRequest names no known command, so executeRequest must throw with the
        // commandNotFound code instead of returning a result.
        RelmdException e = assertThrows(RelmdException.class, () -> run("<dropMetadataRequest/>"));
        assertEquals(RelmdException.EErrorCode.commandNotFound, e.getErrorCode());
    }
}
