/*
 * Exercises caches that sit between a source table and several readers: a scrollable cache, a
 * forward-only columnar cache fed in batches, a forward-only cache whose rows outgrow its memory
 * part, and the axis iterators of a tabular hybrid result set. Sources are anonymous Table
 * subclasses that replay fixed string values as one-column rows, and the tests read them back
 * through iterators the caches hand out. One engine service is started for the class over a
 * temporary configuration directory. All tests share the one data context pushed in setup, which
 * is popped before the service is shut down.
 */
package com.norbevia.xqe.resultsets.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.BaseIterator;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.resultsets.tabular.Table;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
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

/** The row caches of XStore and XValueDecoration, read by several iterators over one source. */
class TabularCacheTest
{
    /**
     * Serves as the configuration, temp, data and logs directory of the service, and holds the
     * crypto key file when no key file property is already set.
     */
    @TempDir
    static Path config;

    /**
     * Pushed once in setup and shared by every table, iterator and cache. It is popped with this
     * same object after the last test.
     */
    private static XDataContext data;

    /**
     * Execution environment of the request prepared in setup; the data context is pushed on it and
     * popped from it.
     */
    private static ExecutionEnvironment env;

    @BeforeAll
    static void startService() throws Exception
    {
        // A key file property that is already set is kept. Otherwise the property is pointed at a
        // file in the temporary directory.
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The configuration holds nothing but the crypto provider class under dependency
        // injection.
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        // The configuration is registered under the XQE service key before the service is
        // initialized, and stopService removes it again after terminating the service.
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("tabular-cache-test");
        // Both configure calls run on the request before its execution environment is taken. The
        // multi-request context is configured with null as its second argument.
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

    /**
     * Builds a one-column string table whose iterator gives one row per value, in order, then
     * null. Each call of getTabularIterator starts a new pass over the values, so several
     * iterators of the same table each see every row.
     */
    private static Table table(String... values)
    {
        RowsetInfo info = new RowsetInfo();
        info.addColumnInfo(new ColumnInfo("c", DataTypeFactory.getStringType()));
        return new Table(data, info, 1) {
            @Override
            public ITabularIterator getTabularIterator()
            {
                Iterator<String> it = List.of(values).iterator();
                return new XTabularIterator(data, 1) {
                    public Object nextImpl()
                    {
                        // Once the values run out, every further call answers null, which ends the
                        // pass.
                        if (!it.hasNext()) {
                            return null;
                        }
                        return row(it.next());
                    }
                };
            }
        };
    }

    /**
     * Puts the text into a new string value and wraps it in a single-column row. Each call makes
     * new value objects.
     */
    private static IRow row(String text)
    {
        Value value = DataValueFactory.createStringValue();
        value.set(text);
        return DataValueFactory.createRowValue(new Value[] { value });
    }

    /**
     * Reads the next row and returns its first column as text. If the iterator is exhausted, the
     * null it returns fails on getColumn.
     */
    private static String text(ITabularIterator it)
    {
        return ((IRow) it.next()).getColumn(0).toString();
    }

    /** A second reader of an XStore cache gets the rows of the source, whatever order both read in. */
    @Test
    void aSecondReaderSeesEachRowOfTheSource()
    {
        // The source repeats "a", so duplicates are covered as well. The first reader pulls two
        // rows before the second starts and one more between its reads, yet the second must still
        // see a, b, a, c in source order.
        ScrollableTabularCache cache = new ScrollableTabularCache(data, table("a", "b", "a", "c"));
        try {
            ITabularIterator first = cache.getTabularIterator(data);
            ITabularIterator second = cache.getTabularIterator(data);
            first.next();
            first.next();
            assertEquals("a", text(second));
            first.next();
            assertEquals("b", text(second));
            assertEquals("a", text(second));
            assertEquals("c", text(second));
        } finally {
            // Release runs in finally, so the cache is freed even when an assertion fails.
            cache.release();
        }
    }

    /** A vectorized reader positioned on row 0 of a fresh columnar cache reads the first batch first. */
    @Test
    void positioningOnTheFirstFetchedBatchKeepsItsRows()
    {
        // The empty table only supplies the rowset info, one string column "c", for the batches.
        Table source = table();
        // Three batches: two rows, then one row, then none. Each nextBatch call takes the next
        // one, so a fourth call would throw NoSuchElementException.
        Iterator<List<String>> batches = List.of(List.of("a", "b"), List.of("c"), List.<String>of()).iterator();
        ForwardOnlyColumnarCache cache = new ForwardOnlyColumnarCache(data, new Table(data, source.getTabularRowsetInfo(), 1) {
            @Override
            public ITabularIterator getTabularIterator()
            {
                return new XTabularIterator(data, 1) {
                    public Object nextImpl()
                    {
                        // Row-at-a-time reads give nothing, so rows reach the cache only through
                        // nextBatch.
                        return null;
                    }

                    @Override
                    public Object nextBatch()
                    {
                        XVectorRowBatch batch = XVectorRowBatchUtil.createRowBatch(source.getTabularRowsetInfo(), null);
                        for (String value : batches.next()) {
                            batch.addRow(row(value));
                        }
                        // Only the empty third batch is flagged as end of data.
                        batch.eod = batch.size == 0;
                        return batch;
                    }
                };
            }
        }, 1, 1);
        try {
            ITabularIterator reader = cache.getTabularIterator(data);
            ((BaseIterator) reader).positionOnRow(0, true);
            assertEquals("a", text(reader));
            assertEquals("b", text(reader));
        } finally {
            cache.release();
        }
    }

    /** Rows read past the memory part after positioning back on a memory row are the source's rows. */
    @Test
    void readsTheSpilledRowsAgainAfterPositioningBack()
    {
        // Twelve distinct rows, each led by its index: index 0 gives "0" plus 60,000 x's (60,001
        // characters) and index 11 gives "11" plus 60,000 (60,002). Together they come to about
        // 720,000 characters.
        String[] rows = new String[12];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i + "x".repeat(60_000);
        }
        ForwardOnlyTabularCache cache = new ForwardOnlyTabularCache(data, table(rows), 1, 1);
        try {
            // The loader pulls every source row through the cache before the reader starts, so the
            // reader's rows come only from what the cache holds.
            ITabularIterator loader = cache.getTabularIterator(data);
            ITabularIterator reader = cache.getTabularIterator(data);
            for (String row : rows) {
                loader.next();
            }
            for (String row : rows) {
                assertEquals(row, text(reader));
            }
            ((BaseIterator) reader).positionOnRow(0, true);
            for (String row : rows) {
                assertEquals(row, text(reader));
            }
        } finally {
            cache.release();
        }
    }

    /** Axis 0 of a tabular hybrid result set is the table's rows, read plainly or scrollably. */
    @Test
    void theAxisOfATabularHybridResultSetIsItsRows()
    {
        TabularHybridResultSet result = new TabularHybridResultSet(data, table("a", "b"), 1);
        // Axis 0 yields a, then b, then null. A scrollable axis iterator taken afterwards still
        // starts at the first row.
        XIterator axis = result.getAxisIterator(0);
        assertEquals("a", ((IRow) axis.next()).getColumn(0).toString());
        assertEquals("b", ((IRow) axis.next()).getColumn(0).toString());
        assertNull(axis.next());
        assertEquals("a", ((IRow) result.getScrollableAxisIterator(0).next()).getColumn(0).toString());
    }
}
