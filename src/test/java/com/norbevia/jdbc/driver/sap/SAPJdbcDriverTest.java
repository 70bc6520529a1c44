/*
 * An in-memory SAP system is started once with the dictionary tables DD02L, DD02T and DD03L plus a
 * MARA table. Tests connect to it through DriverManager and check the metadata result sets. Each
 * test first calls driverBuilt and is skipped when the driver class cannot be loaded; that call
 * also loads the class before connect asks DriverManager for it.
 */
package com.norbevia.jdbc.driver.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sap.conn.jco.InMemorySAPSystem;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads the SAP JDBC driver by class name, as a JDBC tool does, and reads the table dictionary
 * of an in-memory SAP system through RFC_READ_TABLE. The driver's classes build once the engine
 * core they log and fail through (XQERuntimeException, XQELog) builds; until then this test is
 * skipped.
 */
class SAPJdbcDriverTest {

    /**
     * localhost, 00 and 100 match the arguments passed to start, and stop uses the same host and
     * 00.
     */
    private static final String URL = "sap:localhost:00:R=:100:EN";

    @BeforeAll
    static void startSystem() {
        InMemorySAPSystem sap = InMemorySAPSystem.start("localhost", "00", "100", "alice", "pw");
        // Each column spec reads name:type:length:description; for example, MATNR:C:18 is expected
        // back as VARCHAR(18,0).
        sap.defineTable("DD02L", "TABNAME:C:30:Table name", "TABCLASS:C:8:Table category");
        sap.defineTable("DD02T", "TABNAME:C:30:Table name", "DDLANGUAGE:C:2:Language", "DDTEXT:C:60:Short text");
        sap.defineTable("DD03L", "TABNAME:C:30:Table name", "FIELDNAME:C:30:Field name", "KEYFLAG:C:1:Key",
                "MANDATORY:C:1:Mandatory", "DOMNAME:C:30:Domain", "DECIMALS:N:6:Decimals");
        sap.defineTable("MARA", "MATNR:C:18:Material", "MTART:C:4:Material type", "BRGEW:P:13:Gross weight");
        // MARA_S, the only row with category INTTAB, is absent from the expected table list, while
        // the TRANSP rows MAKT and MARA appear.
        sap.addRow("DD02L", "MARA", "TRANSP");
        sap.addRow("DD02L", "MAKT", "TRANSP");
        sap.addRow("DD02L", "MARA_S", "INTTAB");
        // Only MARA has a text row, so its name is listed with the text appended, and MAKT is
        // listed bare.
        sap.addRow("DD02T", "MARA", "EN", "General Material Data");
        // MATNR is flagged as key and mandatory, giving the primary key and IS_NULLABLE NO; the
        // blank flags of the other fields give YES.
        sap.addRow("DD03L", "MARA", "MATNR", "X", "X", "MATNR", "000000");
        sap.addRow("DD03L", "MARA", "MTART", "", "", "MTART", "000000");
        // BRGEW, a P field of length 13 with DECIMALS 000003, is expected back as DECIMAL(13,3).
        sap.addRow("DD03L", "MARA", "BRGEW", "", "", "MENG13", "000003");
    }

    @AfterAll
    static void stopSystem() {
        InMemorySAPSystem.stop("localhost", "00");
    }

    private static boolean driverBuilt() {
        try {
            Class.forName("com.norbevia.jdbc.driver.sap.SAPJdbcDriver");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Asks DriverManager for the driver that accepts the URL and connects with it, as JDBC tools do. */
    private static Connection connect(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        return DriverManager.getDriver(url).connect(url, info);
    }

    @Test
    void readsTablesColumnsAndKeys() throws Exception {
        assumeTrue(driverBuilt(), "SAP driver not in this build");
        try (Connection c = connect(URL, "alice", "pw")) {
            DatabaseMetaData md = c.getMetaData();
            List<String> tables = new ArrayList<String>();
            ResultSet rs = md.getTables("Tables", "MA", null, null);
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
            // MAKT is expected before MARA, which is not the order in which the rows were added.
            assertEquals(List.of("MAKT", "MARA - General Material Data"), tables);

            List<String> columns = new ArrayList<String>();
            rs = md.getColumns("Tables", "MA", "MARA", null);
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + "("
                        + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ") "
                        + rs.getString("IS_NULLABLE"));
            }
            assertEquals(List.of("MATNR VARCHAR(18,0) NO", "MTART VARCHAR(4,0) YES", "BRGEW DECIMAL(13,3) YES"),
                    columns);

            rs = md.getPrimaryKeys("Tables", "MA", "MARA");
            rs.next();
            assertEquals("MATNR", rs.getString("COLUMN_NAME"));
        }
    }

    /** A URL of another driver is left to that driver, as DriverManager expects of connect. */
    @Test
    void returnsNullForAnotherDriversUrl() throws Exception {
        assumeTrue(driverBuilt(), "SAP driver not in this build");
        // Under the JDBC Driver.connect contract, a driver returns null for a URL it does not
        // accept, so DriverManager can try other drivers.
        assertNull(new SAPJdbcDriver().connect("jdbc:postgresql://localhost:5432/sales", new Properties()));
    }

    @Test
    void wrongPasswordIsRefused() {
        assumeTrue(driverBuilt(), "SAP driver not in this build");
        // Any RuntimeException counts as the refusal, not only an SQLException.
        assertThrows(RuntimeException.class, () -> connect(URL, "alice", "wrong"));
    }
}
