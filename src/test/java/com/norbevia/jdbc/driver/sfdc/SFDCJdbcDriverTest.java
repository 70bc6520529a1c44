/*
 * A local Partner SOAP service is started once with two described objects, Account and Contact,
 * where Contact's AccountId refers to Account. The driver class is loaded so that DriverManager
 * can hand out a driver for the URL built from the service's endpoint. The tests connect with the
 * service's credentials, check the tables, columns and imported keys the driver reports, and check
 * that a wrong password fails.
 */
package com.norbevia.jdbc.driver.sfdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.SoapType;
import com.sforce.standin.PartnerSoapStandIn;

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
 * Loads the Salesforce JDBC driver by class name, as a JDBC tool does, and reads the objects of
 * the SOAP stand-in on the loopback address. The driver only takes URLs naming salesforce.com, so
 * the stand-in's address carries that name at the end of its path.
 */
class SFDCJdbcDriverTest {

    /**
     * Shared by all tests; set in startService and closed in stopService.
     */
    private static PartnerSoapStandIn service;
    private static String url;

    /**
     * The label equals the name, and the SOAP type is string for every field. nillable decides
     * IS_NULLABLE, so Id gives NO and AccountId gives YES.
     */
    private static Field field(String name, FieldType type, boolean nillable) {
        Field f = new Field();
        f.setName(name);
        f.setLabel(name);
        f.setType(type);
        f.setSoapType(SoapType.string);
        f.setNillable(nillable);
        return f;
    }

    /**
     * Every object is queryable, its label is its name, and its plural label adds an s.
     */
    private static DescribeSObjectResult object(String name, Field... fields) {
        DescribeSObjectResult o = new DescribeSObjectResult();
        o.setName(name);
        o.setLabel(name);
        o.setLabelPlural(name + "s");
        o.setQueryable(true);
        o.setFields(fields);
        return o;
    }

    @BeforeAll
    static void startService() throws Exception {
        service = PartnerSoapStandIn.start("bob@example.org", "pw", "00D000000000001");
        DescribeSObjectResult account = object("Account", field("Id", FieldType.id, false),
                field("Name", FieldType.string, false));
        // Account lists Contact as a child through AccountId under the relationship name Contacts.
        ChildRelationship contacts = new ChildRelationship();
        contacts.setChildSObject("Contact");
        contacts.setField("AccountId");
        contacts.setRelationshipName("Contacts");
        account.setChildRelationships(new ChildRelationship[] {contacts});
        Field accountId = field("AccountId", FieldType.reference, true);
        // This reference yields the imported key row Account Id AccountId: primary key table
        // Account, its column Id, and foreign key column AccountId.
        accountId.setReferenceTo(new String[] {"Account"});
        accountId.setRelationshipName("Account");
        service.addObject(account);
        service.addObject(object("Contact", field("Id", FieldType.id, false), accountId));
        // Built only after start, because the endpoint comes from the running service.
        url = "sfdc:" + service.getAuthEndpoint() + "/login.salesforce.com";
        Class.forName("com.norbevia.jdbc.driver.sfdc.SFDCJdbcDriver");
    }

    @AfterAll
    static void stopService() {
        service.close();
    }

    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (String c : columns) {
                // Values are joined by single spaces, and a null value is written as the text
                // null.
                row.append(row.length() == 0 ? "" : " ").append(rs.getString(c));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Asks DriverManager for the driver that accepts the URL and connects with it, as JDBC tools do. */
    private static Connection connect(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        return DriverManager.getDriver(url).connect(url, info);
    }

    @Test
    void readsObjectsFieldsAndRelationships() throws Exception {
        try (Connection c = connect(url, "bob@example.org", "pw")) {
            DatabaseMetaData md = c.getMetaData();
            // Null arguments ask for every object, expected in the order Account then Contact.
            assertEquals(List.of("Account", "Contact"), rows(md.getTables(null, null, null, null), "TABLE_NAME"));
            assertEquals(List.of("Id NO", "AccountId YES"),
                    rows(md.getColumns(null, null, "Contact", null), "COLUMN_NAME", "IS_NULLABLE"));
            assertEquals(List.of("Account Id AccountId"),
                    rows(md.getImportedKeys(null, null, "Contact"), "PKTABLE_NAME", "PKCOLUMN_NAME", "FKCOLUMN_NAME"));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // The failed login must surface from connect as an SQLException.
        assertThrows(SQLException.class, () -> connect(url, "bob@example.org", "wrong"));
    }
}
