/*
 * Boots the XQE service from a temporary configuration directory and builds one request whose
 * execution environment, data context and planning environment all the tests share through static
 * fields; stopService tears them down in reverse. CubeQuery children return an empty cube result
 * set whose axis i reports 10 + i tuples and which records its release. One test runs XRemoveAxes
 * over such a child and checks which axis sizes are left. The other runs a shared
 * XDimensionalStore a second time on an interrupted thread and checks that the child's result was
 * not released.
 */
package com.norbevia.xqe.runtree.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.EmptyCubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run tree nodes over a child's cube result set, executed in a request's data context. The child
 * stands in for a provider query: a cube whose axis i holds 10 + i tuples.
 */
class CubeResultNodesTest
{
    @TempDir
    static Path config;

    private static XDataContext data;

    private static ExecutionEnvironment env;

    private static PlanningEnvironment plan;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file given from outside is kept; only when the property is absent does it point
        // into the temporary directory.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The configuration names CAMCryptoProvider as the crypto provider under dependency
        // injection.
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        // All four service directories point at the one temporary directory.
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The configuration is registered before the service is initialized.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("cube-result-nodes-test");
        // The request environment is configured first, then its multi-request context with no
        // second argument.
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        env = request.getExecutionEnvironment();
        // Pushed once for the whole class and popped in stopService.
        data = env.pushDataContext();
        plan = QueryPlanner.setupEnvironment(request, false);
    }

    @AfterAll
    static void stopService()
    {
        // The data context is popped before the service is terminated and its configuration
        // removed.
        env.popDataContext(data);
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** A query node whose cube has the given number of axes and records its release. */
    private static final class CubeQuery extends XNode
    {
        private final int axes;

        /**
         * Set by the result set's releaseImpl and read by the cancellation test.
         */
        boolean released;

        CubeQuery(int axes) { this.axes = axes; }

        @Override
        public int getType() { return 0; }

        @Override
        protected IValue executeImpl(XDataContext context)
        {
            // An anonymous subclass, so the sizes and the release flag come from this query and
            // not from the empty result set.
            return new EmptyCubeResultSet(context, axes, getId()) {
                @Override
                public long getAxisSize(int axisNumber) { return 10 + axisNumber; }

                @Override
                public void releaseImpl() { released = true; }
            };
        }
    }

    private static ICubeResultSet removeAxes(int childAxes, int... removed)
    {
        // Created by name through the planning environment's node factory rather than by
        // constructor.
        XRemoveAxes node = (XRemoveAxes) plan.getNodeFactory().createNodeByName("XRemoveAxes");
        node.setAxesToRemove(removed);
        node.addChild(new CubeQuery(childAxes));
        return (ICubeResultSet) node.execute(data);
    }

    @Test
    void removedAxesAreSkippedInTheChildsOrder()
    {
        // The child has four axes of sizes 10, 11, 12 and 13; removing axes 1 and 2 leaves axes 0
        // and 3, so the result has sizes 10 and 13 in the child's order.
        ICubeResultSet cube = removeAxes(4, 1, 2);
        assertEquals(2, cube.getNumAxes());
        assertEquals(10, cube.getAxisSize(0));
        assertEquals(13, cube.getAxisSize(1));
        // A two-axis child has sizes 10 and 11; removing axis 0 leaves 11 as the new axis 0.
        assertEquals(11, removeAxes(2, 0).getAxisSize(0));
    }

    @Test
    void aCanceledConsumerLeavesTheSharedStoreToTheOthers()
    {
        XDimensionalStore store = (XDimensionalStore) plan.getNodeFactory().createNodeByName("XDimensionalStore");
        CubeQuery query = new CubeQuery(1);
        store.addChild(query);
        // The first execution runs with the thread not interrupted.
        store.execute(data);
        // With the interrupt flag set, the next execution is expected to end in
        // RequestCanceledException.
        Thread.currentThread().interrupt();
        assertThrows(RequestCanceledException.class, () -> store.execute(data));
        // The canceled consumer must not release the child's result, which the store shares with
        // its other consumers.
        assertFalse(query.released);
    }
}
