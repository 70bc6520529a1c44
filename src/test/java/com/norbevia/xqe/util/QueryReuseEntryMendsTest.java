/*
 * Starts the query service once for the whole class, using a temporary directory whose
 * configuration names the CAM crypto provider class. It then checks that the reuse manager's find
 * returns an entry that was added with an expiry of 0 when the lookup passes an expiry of 60. The
 * configuration is registered before the service initializes, and teardown undoes these steps in
 * reverse order.
 */
package com.norbevia.xqe.util;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryReuseEntryMendsTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // The key file property is set only when it is unset, so any value given to the whole run
        // is kept.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        // All four directory settings point at the same temporary directory.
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
        // The service terminates before its configuration is removed, the reverse of the setup
        // order.
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** A cursor cached with no data cache expiry (0) is still found by a request that sets one. */
    @Test
    void anEntryWithoutExpiryIsReusedByARequestWithAnExpiry() throws Exception
    {
        QueryReuseManager manager = QueryReuseManager.getInstance();
        Object securityContext = new Object();
        QueryReuseEntry entry = manager.addQueryReuseEntry("cursor", null, securityContext, null, 0);
        // The sleep makes the entry a few milliseconds old when it is looked up.
        Thread.sleep(5);
        // The lookup uses the same security context object and null arguments as the add; only the
        // expiry differs, 60 against 0.
        assertSame(entry, manager.find(Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY, null, securityContext, null, null, 60, null));
    }
}
