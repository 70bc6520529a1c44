/*
 * Starts the query service once for the class on a temporary configuration folder. It then feeds
 * MSAS numeric format strings through MSASCommonFormatter and checks which format type it derives.
 * Setup writes a minimal xqe.config.xml that names the CAM crypto provider, points all four
 * directory properties at the folder, registers the XQE configuration and initializes the service.
 * Teardown terminates the service and only then removes the configuration, reversing the setup
 * order.
 */
package com.norbevia.xqe.data.olap.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MSAS cell format strings turned into format properties, as the XMLA provider's format parser
 * does, with the query service started.
 */
class MSASCommonFormatterTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file path that is already set as a system property is kept. Otherwise the key file
        // is placed in the temporary folder.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    @AfterAll
    static void stopService()
    {
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /**
     * Uses a US-locale formatter with currency USD, the numeric type group, the false flag as
     * given and locale ID 1033 (US English). Only the name of the resulting format type is
     * returned.
     */
    private static String formatType(String formatString)
    {
        return new MSASCommonFormatter(Locale.US, "USD")
            .constructFormatString(MSASTypeGroupEnum.TYPE_GROUP_NUMERIC, false, formatString, 1033).getFormatTypeName();
    }

    /**
     * Each string either starts with the decimal point or has it after a grouping mark. All three
     * must still come out as a plain numberFormat.
     */
    @Test
    void convertsNumericFormatsWithADecimalPointFirstOrAfterAPaddedGroup()
    {
        assertEquals("numberFormat", formatType(".00"));
        assertEquals("numberFormat", formatType(".0,0"));
        assertEquals("numberFormat", formatType("#,#."));
    }
}
