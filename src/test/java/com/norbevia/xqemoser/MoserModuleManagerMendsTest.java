/*
 * Runs a local HTTP server that answers module requests with an empty JSON object, and points the
 * query service's module base path at it. It then checks that connecting to a module through
 * MoserMetadataConnection fails with the metadata connection failure key. Setup writes the startup
 * and custom configuration files and sets the system properties before the service initializes.
 * Teardown stops the service and the server and puts back the earlier value of the ccl.config.file
 * property.
 */
package com.norbevia.xqemoser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.sun.net.httpserver.HttpServer;

/**
 * The query service started on a stand-in of the modelling service that answers every module
 * request with no module definitions.
 */
class MoserModuleManagerMendsTest
{
    @TempDir
    static Path config;

    /**
     * The server lives for the whole class so teardown can stop it.
     */
    private static HttpServer modellingService;

    /**
     * Holds the value ccl.config.file had before the test, or null if it had none.
     */
    private static String cclConfigFile;

    @BeforeAll
    static void startService() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        modellingService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /modules/ gets status 200 with the body "{}"; the requested module name
        // is ignored.
        modellingService.createContext("/modules/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // The length header is sent from the byte count before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modellingService.start();
        String local = "http://127.0.0.1:" + modellingService.getAddress().getPort();
        Files.writeString(config.resolve("startup.xml"),
            "<configuration><internalDispatcher><value>" + local + "/</value></internalDispatcher></configuration>");
        // System.setProperty returns the previous value, which is saved here for restoring in
        // stopService.
        cclConfigFile = System.setProperty("ccl.config.file", config.resolve("startup.xml").toString());
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The module base path ends in /modules/ so that requests reach the server's one context.
        Files.writeString(config.resolve("xqe.config.custom.xml"), "<configuration><metadataService><moserBasepath>" + local
            + "/modules/</moserBasepath></metadataService></configuration>");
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
        // stop(0) does not wait for exchanges in progress.
        modellingService.stop(0);
        // The property is cleared if it was unset before, otherwise its old value is put back.
        if (cclConfigFile == null) {
            System.clearProperty("ccl.config.file");
        }
        else {
            System.setProperty("ccl.config.file", cclConfigFile);
        }
    }

    /** A module whose definition the service does not return fails to connect as a metadata connection failure. */
    @Test
    void unreadableTopModuleFailsTheConnection()
    {
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("unreadable-module");
        // The engine configures the request environment first, then the multi-request context,
        // before the execution environment is read for connect.
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);

        XQERuntimeException e = assertThrows(XQERuntimeException.class,
            () -> new MoserMetadataConnection().connect("gone", null, request.getExecutionEnvironment(), null));
        // Checks the message key, not the message text.
        assertEquals(XQEMessageKeys.MD_MetadataConnectionFailed, e.getMessageKey());
    }
}
