/*
 * Checks that closing the JDBC ResultSet taken from the multiset the node returns leaves the
 * input's result set unreleased, and that closing the node then releases it. startService sets up
 * one configured service, a request and a pushed data context that the test shares, and
 * stopService undoes them in reverse order. The test opens the node before execute and closes it
 * only after the returned result set is closed.
 */
package com.norbevia.xqe.runtree.relational;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.Table;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The multiset a user function receives over the rows of the node's input, run in a request's data context. */
class XMultisetValueConstructorMendsTest
{
    /**
     * JUnit creates this directory once for the class; it serves as the config, temp, data and
     * logs directory and holds the written configuration file.
     */
    @TempDir
    static Path config;

    /**
     * Data context pushed in startService and popped in stopService; the node is opened, executed
     * and closed against it.
     */
    private static XDataContext data;

    private static ExecutionEnvironment env;

    /**
     * Planning environment whose node factory creates the node under test.
     */
    private static PlanningEnvironment plan;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file property the run has already set is kept; otherwise it is pointed at a file
        // in the temp directory.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The configuration file names CAMCryptoProvider as the crypto provider under dependency
        // injection.
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The configuration is registered before XQEService.initialize and removed in stopService
        // only after terminate.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("multiset-value-test");
        // Both configure calls run before the execution environment is read from the request.
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        env = request.getExecutionEnvironment();
        data = env.pushDataContext();
        plan = QueryPlanner.setupEnvironment(request, false);
    }

    @AfterAll
    static void stopService()
    {
        // The data context is popped before the service terminates, reversing the setup order.
        env.popDataContext(data);
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** An input node whose result set has no rows and records its release. */
    private static final class Input extends XNode
    {
        /**
         * Set by releaseImpl so the test can see the moment the input is released.
         */
        boolean released;

        @Override
        public int getType() { return 0; }

        @Override
        protected IValue executeImpl(XDataContext context)
        {
            // Table over an empty RowsetInfo whose iterator returns null at once, so the input has
            // no rows.
            return new TabularHybridResultSet(context, new Table(context, new RowsetInfo(), 1) {
                @Override
                public ITabularIterator getTabularIterator()
                {
                    return new XTabularIterator(context, 1) {
                        public Object nextImpl() { return null; }
                    };
                }
            }, 1) {
                // Records the release instead of freeing anything.
                @Override
                public void releaseImpl() { released = true; }
            };
        }
    }

    @Test
    void aFunctionClosingItsTableLeavesTheInputToTheNode() throws Exception
    {
        // Built by name through the planning environment's factory and cast to the concrete class.
        XMultisetValueConstructor node = (XMultisetValueConstructor) plan.getNodeFactory().createNodeByName("XMultisetValueConstructor");
        Input input = new Input();
        node.addChild(input);
        // Opened with a null second argument before execute.
        node.open(data, null);
        ((ResultSet) ((MultisetValue) node.execute(data)).getObject()).close();
        // Closing the ResultSet the function sees must not release the input the node still holds.
        assertFalse(input.released);
        node.close(data);
        // Closing the node is what releases the input.
        assertTrue(input.released);
    }
}
