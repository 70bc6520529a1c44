/*
 * Registers the Siebel JDBC driver by loading its class and fills an in-memory Siebel server with
 * repository records. It then reaches the driver the way a JDBC tool does:
 * DriverManager.getDriver, then connect with user and password properties. The shared server is
 * started once before any test and stopped after the last. One test starts and stops a second
 * server of its own for another URL. The metadata tests read single columns of the returned result
 * sets and compare them as ordered lists, so they depend on the row order the driver returns.
 */
package com.norbevia.jdbc.driver.siebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.siebel.data.InMemorySiebelServer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads the Siebel JDBC driver by class name, as a JDBC tool does, and walks the metadata of an
 * in-memory Siebel object manager whose repository holds two business objects.
 */
class SiebelJdbcDriverTest {

    private static final String URL = "siebel://localhost:2321/ent/objmgr";
    private static final String BO = "Repository Business Object";

    /**
     * Builds one record from alternating key and value arguments, so ("Id", "1", "Name",
     * "Account") yields Id=1 and Name=Account. An odd count throws ArrayIndexOutOfBoundsException
     * on the missing value. Every record is then tagged with the default repository name, which
     * callers overwrite when they need another.
     */
    private static Map<String, String> record(String... keyValues) {
        Map<String, String> r = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            r.put(keyValues[i], keyValues[i + 1]);
        }
        r.put("Repository Name", "Siebel Repository");
        return r;
    }

    @BeforeAll
    static void startServer() throws Exception {
        InMemorySiebelServer server = InMemorySiebelServer.start(URL, "sadmin", "secret");
        server.addRecord(BO, BO, record("Id", "1", "Name", "Account"));
        server.addRecord(BO, BO, record("Id", "2", "Name", "Contact"));
        // Component rows link to their business object through Parent Id. The Inactive=Y row for
        // Old Account is the one the listing test expects to be left out, so Account lists only
        // Account and Account Note.
        server.addRecord(BO, BO + " Component", record("Parent Id", "1", "BusComp", "Account", "Inactive", "N"));
        server.addRecord(BO, BO + " Component", record("Parent Id", "1", "BusComp", "Account Note", "Inactive", "N"));
        server.addRecord(BO, BO + " Component", record("Parent Id", "1", "BusComp", "Old Account", "Inactive", "Y"));
        server.addRecord(BO, BO + " Component", record("Parent Id", "2", "BusComp", "Contact", "Inactive", "N"));
        // one business service, with its method, in an older repository and in the default one
        String bs = "Repository Business Service";
        // Ids 10 and 11 give the same service and method names in two repositories. Each has one
        // argument named after its id, so the procedure-column test can tell from Arg10 or Arg11
        // which repository was read.
        for (String id : new String[] {"10", "11"}) {
            String repository = id.equals("10") ? "Old Repository" : "Siebel Repository";
            Map<String, String> service = record("Id", id, "Name", "Svc", "Inactive", "N");
            Map<String, String> method = record("Parent Id", id, "Name", "Run", "Inactive", "N");
            // Overrides the default repository name set by record, so id 10 goes into Old
            // Repository and id 11 keeps Siebel Repository.
            service.put("Repository Name", repository);
            method.put("Repository Name", repository);
            server.addRecord(bs, bs, service);
            server.addRecord(bs, bs + " Method", method);
            server.addRecord(bs, bs + " Method Arg", record("Parent Id", id, "Name", "Arg" + id,
                    "Data Type", "String", "Type", "Input", "Optional", "N"));
        }
        // Loading the class runs its static initializer, which a JDBC driver uses to register with
        // DriverManager; without this, getDriver below finds no driver for the siebel URL.
        Class.forName("com.norbevia.jdbc.driver.siebel.SiebelJdbcDriver");
    }

    @AfterAll
    static void stopServer() {
        InMemorySiebelServer.stop(URL);
    }

    /**
     * Drains the result set, so each one can be read only once, and collects the named column of
     * every row in row order.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    /** Asks DriverManager for the driver that accepts the URL and connects with it, as JDBC tools do. */
    private static Connection connect(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        // getDriver throws SQLException when no registered driver accepts the URL, so a refused
        // URL fails here rather than returning null.
        return DriverManager.getDriver(url).connect(url, info);
    }

    @Test
    void listsBusinessObjectsAndTheirActiveComponents() throws Exception {
        try (Connection c = connect(URL, "sadmin", "secret")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("Business Objects"), column(md.getCatalogs(), "TABLE_CAT"));
            assertEquals(List.of("Account", "Contact"),
                    column(md.getSchemas("Business Objects", null), "TABLE_SCHEM"));
            assertEquals(List.of("Account", "Account Note"),
                    column(md.getTables("Business Objects", "Account", null, null), "TABLE_NAME"));
            // The asterisk acts as a wildcard in the table pattern: *Note matches Account Note but
            // not Account.
            assertEquals(List.of("Account Note"),
                    column(md.getTables("Business Objects", "Account", "*Note", null), "TABLE_NAME"));
        }
    }

    @Test
    void procedureColumnsComeFromTheConnectionsRepository() throws Exception {
        try (Connection c = connect(URL, "sadmin", "secret")) {
            // Only Arg11 is expected, the argument of the copy in Siebel Repository; Arg10, from
            // the copy in Old Repository, must not appear.
            assertEquals(List.of("Arg11"), column(c.getMetaData().getProcedureColumns("Business Services", "Svc", "Run", null),
                    "COLUMN_NAME"));
        }
    }

    @Test
    void connectsToServerWhoseHostNameHasAHyphen() throws Exception {
        String url = "siebel://sieb-app01:2321/ent/objmgr";
        // A second server is registered under the hyphenated host. The finally block stops it even
        // when the assertion fails, so it does not outlive the test.
        InMemorySiebelServer.start(url, "sadmin", "secret");
        try (Connection c = connect(url, "sadmin", "secret")) {
            assertEquals(List.of("Business Objects"), column(c.getMetaData().getCatalogs(), "TABLE_CAT"));
        } finally {
            InMemorySiebelServer.stop(url);
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // The server was started with the password secret, so connecting with any other password
        // is expected to fail with SQLException.
        assertThrows(SQLException.class, () -> connect(URL, "sadmin", "wrong"));
    }
}
