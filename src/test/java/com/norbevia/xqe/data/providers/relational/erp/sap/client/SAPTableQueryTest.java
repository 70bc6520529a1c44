/*
 * Starts an in-memory SAP system holding a two-row MARA table once for the class, registers the
 * destination provider, calls SAPClient.initialize with 2 and builds one shared client. Each test
 * runs a new table query for MATNR and MTART and walks it with next. The system is stopped by host
 * and system number after all tests.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.InMemorySAPSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads a table of an in-memory SAP system through the client's table query, as the SAP data
 * provider's table result set does, in batches on the client's thread pool.
 */
class SAPTableQueryTest {

    /**
     * Built once in startSystem and shared by both tests, which each start their own query on it.
     */
    private static SAPClient client;

    @BeforeAll
    static void startSystem() {
        // Host, system number, client, user and password match the connection info set below.
        InMemorySAPSystem sap = InMemorySAPSystem.start("localhost", "17", "100", "bob", "pw");
        sap.defineTable("MARA", "MATNR:C:18:Material", "MTART:C:4:Material type");
        sap.addRow("MARA", "M-1", "FERT");
        sap.addRow("MARA", "M-2", "ROH");
        // Registered before the client is built from the connection info.
        SAPDestinationManager.registerDestinationProvider();
        SAPClient.initialize(2);
        SAPConnectionInfo info = new SAPConnectionInfo();
        info.setServer("localhost");
        info.setSystemNo("17");
        info.setClient("100");
        info.setUser("bob");
        info.setPassword("pw");
        info.setLanguage("EN");
        SAPAdvancedProperties props = new SAPAdvancedProperties();
        props.setReadTableFunctionName("RFC_READ_TABLE");
        // Too short for both fields, so each row is read in two field groups.
        props.setTableReadFunDataFieldMaxLength(20);
        client = new SAPClient(info, props);
    }

    @AfterAll
    static void stopSystem() {
        InMemorySAPSystem.stop("localhost", "17");
    }

    private static SAPQueryTable query() {
        List<SAPFieldMetadata> fields = new ArrayList<SAPFieldMetadata>();
        // The lengths 18 and 4 add up to 22, over the limit of 20 set on the client, which is what
        // forces each row into two field groups.
        for (String[] f : new String[][] { { "MATNR", "18" }, { "MTART", "4" } }) {
            SAPFieldMetadata field = new SAPFieldMetadata();
            field.setName(f[0]);
            field.setLength(Integer.parseInt(f[1]));
            fields.add(field);
        }
        // Every call starts a new query, so the two tests never share a cursor.
        return client.executeTableQuery("MARA", fields, null);
    }

    @Test
    void rowsReadInSeveralFieldGroupsStayTogether() {
        SAPQueryTable table = query();
        List<String> rows = new ArrayList<String>();
        while (table.next()) {
            // Both values are read on the same row, so a row whose field groups were paired
            // wrongly would show the wrong material type.
            rows.add(table.getFieldValue("MATNR") + " " + table.getFieldValue("MTART"));
        }
        assertEquals(List.of("M-1 FERT", "M-2 ROH"), rows);
    }

    @Test
    void askingAgainAfterTheLastRowReturnsFalse() {
        SAPQueryTable table = query();
        // The preemptive timeout fails the test after 20 seconds if any next call does not return.
        // The second false checks that asking again past the end returns at once instead of
        // blocking.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertTrue(table.next());
            assertTrue(table.next());
            assertFalse(table.next());
            assertFalse(table.next());
        });
    }
}
