/*
 * Starts the query service once for the class on a configuration built in a temporary folder,
 * opens a request environment and pushes a data context that the test hands to a HashIterator. The
 * iterator's input throws on its first read. With threads enabled, the test expects next to
 * surface that failure as an XQERuntimeException whose root cause keeps the original message.
 * stopService undoes the setup in reverse order: it pops the data context, stops the service and
 * drops the configuration.
 */
package com.soldavel.runtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hash join's lookup side, loaded on a pool thread when the request runs with threads, as the
 * run tree builds it with the request's data context.
 */
class HashIteratorTest
{
    @TempDir
    static Path config;

    private static XDataContext data;

    private static ExecutionEnvironment env;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file path already given to the JVM is kept; otherwise one inside the temp folder
        // is used.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // Registers the crypto provider class before the configuration and service below are
        // created with this folder as configDirectory.
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        // The service is initialized before the request environment is configured, and the data
        // context is pushed last, from the environment that this configuration produced.
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("hash-iterator-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        env = request.getExecutionEnvironment();
        data = env.pushDataContext();
    }

    @AfterAll
    static void stopService()
    {
        env.popDataContext(data);
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    @Test
    void aFailedBackgroundLoadIsReportedToTheReader()
    {
        // hasNext always claims a row and next always throws, so the first read of the input
        // fails.
        ITabularIterator failingInput = new ITabularIterator() {
            public Object next() { throw new IllegalStateException("input read failed"); }
            public boolean hasNext() { return true; }
            public long getIndex() { return 0; }
            public void reset() { }
            public long getTotalCPUTime() { return 0; }
            public long getTotalElapsedTime() { return 0; }
            public Object nextBatch() { return null; }
            public void release() { }
        };
        // Enables the threaded path, where the load runs on a pool thread and its failure must be
        // carried back to the caller of next.
        data.setProperty(XDataContext.USE_THREADS, true);
        HashIterator hash = new HashIterator(data, new RowsetInfo(), failingInput, new int[] { 0 }, new int[] { 0 }, true);
        try {
            // The preemptive timeout fails the test if next takes over ten seconds, and
            // assertThrows hands back the exception it caught.
            XQERuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(XQERuntimeException.class, hash::next));
            // The root cause is the IllegalStateException from the input, however many wrappers
            // lie between them.
            assertEquals("input read failed", ExceptionUtils.getRootCause(e).getMessage());
        } finally {
            hash.release();
        }
    }
}
