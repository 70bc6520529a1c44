/*
 * Checks the iterator index of a stitch join over two inputs: after two next calls on the join's
 * result it must read 2. startService builds one configured service, request and pushed data
 * context shared by the test, and stopService pops the context and shuts the service down. The
 * rows helper supplies input nodes whose result sets yield the given strings as one-column rows.
 * The join's result is released in a finally block so a failed assertion still releases it.
 */
package com.norbevia.xqe.runtree.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.Table;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stitch join over two inputs of rows, run in a request's data context. */
class XStitchJoinMendsTest
{
    /**
     * Temp directory used as the config, temp, data and logs directory and for the written
     * configuration file.
     */
    @TempDir
    static Path config;

    /**
     * Data context the join executes in; pushed at setup and popped at teardown.
     */
    private static XDataContext data;

    private static ExecutionEnvironment env;

    /**
     * Planning environment whose node factory builds the join.
     */
    private static PlanningEnvironment plan;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file property already set by the run is left alone.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        // Each of the four directory properties points at the same temp directory.
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        // Initialized only after the configuration is added, and terminated before it is removed.
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("stitch-join-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        env = request.getExecutionEnvironment();
        // The pushed context is kept so stopService pops the same one.
        data = env.pushDataContext();
        plan = QueryPlanner.setupEnvironment(request, false);
    }

    @AfterAll
    static void stopService()
    {
        env.popDataContext(data);
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** An input node whose result set holds one string column with the given rows. */
    private static XNode rows(String... values)
    {
        // Anonymous node with type 0; executeImpl builds a new result set on each execute.
        return new XNode() {
            @Override
            public int getType() { return 0; }

            @Override
            protected IValue executeImpl(XDataContext context)
            {
                RowsetInfo info = new RowsetInfo();
                // One column named c of string type.
                info.addColumnInfo(new ColumnInfo("c", DataTypeFactory.getStringType()));
                return new TabularHybridResultSet(context, new Table(context, info, 1) {
                    @Override
                    public ITabularIterator getTabularIterator()
                    {
                        // A fresh iterator is taken on each getTabularIterator call, so every
                        // reader starts at the first value; List.of throws NullPointerException on
                        // a null element.
                        Iterator<String> it = List.of(values).iterator();
                        return new XTabularIterator(context, 1) {
                            public Object nextImpl()
                            {
                                // Null is returned once the values run out, marking the end of
                                // rows.
                                if (!it.hasNext()) {
                                    return null;
                                }
                                // Each row is a new row value holding one new string value.
                                Value value = DataValueFactory.createStringValue();
                                value.set(it.next());
                                return DataValueFactory.createRowValue(new Value[] { value });
                            }
                        };
                    }
                }, 1);
            }
        };
    }

    @Test
    void theIndexCountsTheRowsRead()
    {
        // Built by name and given its two inputs in child order.
        XStitchJoin join = (XStitchJoin) plan.getNodeFactory().createNodeByName("XStitchJoin");
        join.addChild(rows("a", "b"));
        join.addChild(rows("x", "y"));
        // Executed without an explicit open; the cast to the hybrid result set gives access to its
        // iterator.
        TabularHybridResultSet result = (TabularHybridResultSet) join.execute(data);
        try {
            ITabularIterator it = result.getTabularIterator();
            it.next();
            it.next();
            // Two rows read, so the index is 2: it counts rows read, where a zero-based position
            // of the last row would be 1.
            assertEquals(2, it.getIndex());
        } finally {
            // Released in finally so the result is released even when the assertion fails.
            result.release();
        }
    }
}
