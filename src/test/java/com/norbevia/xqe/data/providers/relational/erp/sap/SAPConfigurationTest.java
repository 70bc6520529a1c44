/*
 * Writes an empty xqe.config.xml and an xqeerp.config.xml into a JUnit temporary directory,
 * registers an XQE configuration pointing at that directory with the process-wide
 * XQEConfigurationManager, then builds SAPConfiguration objects and checks what they report. Each
 * test first saves whatever XQE configuration was registered. In its finally block it puts that
 * back, or removes its own when there was none, so the singleton does not carry this directory
 * into other tests. The first test runs SAPConfiguration.main before reading a full SAP
 * datasource. The second reads a datasource with most settings left out and checks the fallback
 * values.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAP settings tool run from its main against an xqeerp.config.xml in the XQE configuration
 * directory, then read back as the SAP client factory reads them.
 */
class SAPConfigurationTest
{
    @Test
    void readsTheSAPDataSourceSettingsFromTheConfigurationDirectory(@TempDir Path dir) throws Exception
    {
        Files.write(dir.resolve("xqe.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        // The ERP-SFDC datasource comes first with maxNoOfThreads 9, and the assertion of 4 below
        // shows the values come from the ERP-SAP datasource, not the first one in the file. The
        // two rfc entries differ in rowLength and parseDecimalValues, so the per-name lookups can
        // be told apart.
        Files.write(dir.resolve("xqeerp.config.xml"), String.join("\n",
            "<configuration><datasources>",
            " <datasource type='ERP-SFDC'><performance><maxNoOfThreads value='9'/></performance></datasource>",
            " <datasource type='ERP-SAP'>",
            "  <performance><sapTableQueryBatchSize value='500'/><maxNoOfThreads value='4'/></performance>",
            "  <sapRFC><rfc name='RFC_READ_TABLE' rowLength='512' parseDecimalValues='true'/>",
            "   <rfc name='BBP_RFC_READ_TABLE' rowLength='8000' parseDecimalValues='false'/></sapRFC>",
            "  <handleSAPDateTime><dateTime sapValue='99991231' displayValue='9999-12-31'/></handleSAPDateTime>",
            " </datasource>",
            "</datasources></configuration>").getBytes(StandardCharsets.UTF_8));
        Properties props = new Properties();
        // All four directory properties name the same temporary directory, so any of them resolves
        // to where the files were written.
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, dir.toString());
        }
        XQEConfigurationManager manager = XQEConfigurationManager.getInstance();
        // A null here means nothing was registered, and the finally block then removes the entry
        // instead of restoring one.
        XQEConfiguration previous = manager.getConfiguration(ServiceEnumeration.XQE);
        // Replacing the XQE entry is what lets the SAPConfiguration calls below find the temporary
        // directory.
        manager.add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        try {
            // Run with no arguments and before any instance is built; the test only needs it to
            // return without throwing.
            SAPConfiguration.main(new String[0]);

            SAPConfiguration config = new SAPConfiguration();
            // The batch size comes back as the string "500", while the thread count is an int.
            assertEquals("500", config.getSapTableQueryBatchSize());
            assertEquals(4, config.getMaxNoOfThreads());
            assertEquals(512, config.getRowLength("RFC_READ_TABLE"));
            assertTrue(config.isParseDecimalEnabled("RFC_READ_TABLE"));
            assertFalse(config.isParseDecimalEnabled("BBP_RFC_READ_TABLE"));
            // An RFC name with no rfc element gives -1 for the row length and false for
            // areRFCPropertiesConfigured.
            assertEquals(-1, config.getRowLength("Z_NOT_CONFIGURED"));
            assertFalse(config.areRFCPropertiesConfigured("Z_NOT_CONFIGURED"));
            assertEquals("9999-12-31", config.getDateTimeValues().get("99991231"));
            // The map holds a key 00000000 that the file never lists, mapped to null; containsKey
            // being true while get returns null tells a present null mapping apart from a missing
            // key.
            assertTrue(config.getDateTimeValues().containsKey("00000000"));
            assertNull(config.getDateTimeValues().get("00000000"));
        }
        finally {
            // Later tests in this JVM see the configuration they had before.
            if (previous != null) {
                manager.add(ServiceEnumeration.XQE, previous);
            } else {
                manager.remove(ServiceEnumeration.XQE);
            }
        }
    }

    /** Settings the SAP datasource leaves out keep their defaults instead of failing the load. */
    @Test
    void keepsDefaultsForSettingsLeftOut(@TempDir Path dir) throws Exception
    {
        // The main configuration file is again empty, with the ERP file beside it in the same
        // directory.
        Files.write(dir.resolve("xqe.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        // No performance block and no rowLength: only parseDecimalValues is given, for one RFC.
        Files.write(dir.resolve("xqeerp.config.xml"), String.join("\n",
            "<configuration><datasources><datasource type='ERP-SAP'>",
            " <sapRFC><rfc name='RFC_READ_TABLE' parseDecimalValues='true'/></sapRFC>",
            "</datasource></datasources></configuration>").getBytes(StandardCharsets.UTF_8));
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, dir.toString());
        }
        XQEConfigurationManager manager = XQEConfigurationManager.getInstance();
        XQEConfiguration previous = manager.getConfiguration(ServiceEnumeration.XQE);
        manager.add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        try {
            // Unlike the first test, main is not run here; constructing the object alone is enough
            // to read the file.
            SAPConfiguration config = new SAPConfiguration();
            // A missing maxNoOfThreads reads as 0.
            assertEquals(0, config.getMaxNoOfThreads());
            assertTrue(config.isParseDecimalEnabled("RFC_READ_TABLE"));
            // An rfc element that omits rowLength still gives -1, the same as a name that is not
            // configured at all.
            assertEquals(-1, config.getRowLength("RFC_READ_TABLE"));
        }
        finally {
            if (previous != null) {
                manager.add(ServiceEnumeration.XQE, previous);
            } else {
                manager.remove(ServiceEnumeration.XQE);
            }
        }
    }
}
