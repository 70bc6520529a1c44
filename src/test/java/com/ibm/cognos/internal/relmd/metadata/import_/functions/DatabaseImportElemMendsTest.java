/*
 * Runs a full metadata import request against an in-memory H2 database. It checks that column
 * import is decided per schema: S1 asks for its columns, and S2, listed after it, opts out. S1's
 * table must still come out with its column. The nested Request supplies the parsed command and a
 * generic-vendor connection to that database, with the other environment hooks stubbed. The test
 * creates the schemas, points two configuration properties at a temporary startup file, runs the
 * request, restores the properties, and searches the written XML.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.norbevia.internal.relmd.bibus.RelmdServiceConnection;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseImportElemMendsTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the setup connection
     * closes. Without it, the import's own connection would not see the schemas and tables.
     */
    private static final String URL = "jdbc:h2:mem:relmdDatabaseImport;DB_CLOSE_DELAY=-1";

    /** An import request whose data source resolves to the H2 database, read as the generic vendor. */
    private static final class Request implements RelmdServiceConnection.IRequestEnvironment
    {
        private final Element command;

        Request(String xml) throws Exception { command = DocumentHelper.parseText(xml).getRootElement(); }

        public Element getCommandElem() { return command; }
        public boolean currentUserHasImportCapability() { return true; }
        /**
         * Ignores the source and always connects to the H2 URL as user sa, through the generic
         * vendor type.
         */
        public ConnectionParameters connectionParameters(MetadataSource source)
        {
            return RelmdGateway.relmd().vendorToolkit().vendorConnectionToolkit().connectionParameters(
                Database.EVendorType.generic, Database.EVendorType.generic, URL, "org.h2.Driver", "sa", "", null, "en");
        }
        public VendorAccessHandler vendorAccessHandler() { return null; }
        public BIBusEnvelope getRequestEnvelope() { return null; }
        public BiBusHeader getAxisHeader() { return null; }
        /**
         * Throws if reached, so any call to it fails the test.
         */
        public ContentManagerService_PortType getPort() { throw new UnsupportedOperationException(); }
        public ValueDecryption getValueDecryption() { return null; }
    }

    @Test
    void columnsOfASchemaThatAsksForThemAreImportedWhenALaterSchemaDoesNot(@TempDir Path dir) throws Exception
    {
        // try-with-resources closes the statement and then the connection. The tables survive
        // because of the close delay.
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("create schema S1");
            s.execute("create schema S2");
            s.execute("create table S1.A(ID int)");
            s.execute("create table S2.B(ID int)");
        }
        // The configuration file holds only an empty root element, which is enough for startup to
        // find one.
        Files.writeString(dir.resolve("startup.xml"), "<configuration/>");
        // Saves the current values so the finally block can put them back. Either value may be
        // null when the property is unset.
        String configFile = System.getProperty("ccl.config.file");
        String binDir = System.getProperty("ccl.bin.dir");
        System.setProperty("ccl.config.file", dir.resolve("startup.xml").toString());
        System.setProperty("ccl.bin.dir", dir.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The selections name S1 with all tables and default column import, then S2 with
            // importColumns='false'. The response's write call fills the byte stream.
            new RelmdServiceConnection(null, null, null).executeRequest(new Request(
                "<importMetadataRequest><metadataSource dataSourceName='h2'/><metadataObjectSelections>"
                + "<schemaSelection name='S1'><allTablesSelection/></schemaSelection>"
                + "<schemaSelection name='S2' importColumns='false'><allTablesSelection/></schemaSelection>"
                + "</metadataObjectSelections></importMetadataRequest>")).write("relmd.xsd", out);
        }
        finally {
            restore("ccl.config.file", configFile);
            restore("ccl.bin.dir", binDir);
        }
        String result = out.toString(StandardCharsets.UTF_8);
        // A column element directly inside S1's table shows that S2's later setting did not turn
        // column import off for S1. The full output becomes the failure message.
        assertTrue(result.contains("<relmd:table name=\"A\"><relmd:column name=\"ID\""), result);
    }

    private static void restore(String key, String value)
    {
        // A null saved value means the property was unset before. It is cleared instead, because
        // System.setProperty rejects a null value.
        if (value == null) {
            System.clearProperty(key);
        }
        else {
            System.setProperty(key, value);
        }
    }
}
