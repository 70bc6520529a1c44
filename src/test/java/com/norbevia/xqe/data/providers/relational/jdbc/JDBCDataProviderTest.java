/*
 * Creates an in-memory H2 table, writes the configuration files the query service reads at start,
 * registers the configuration and starts the service once for the class. The tests then run SQL
 * through XSql and XFlintSql runtree nodes and collect the rows. Each node comes from
 * XNodeTypeEnum and gets a GenericDataSource whose connection string names the JDBC provider type
 * and the H2 URL. It is executed inside a request set up through QueryEngine. After all tests the
 * service is stopped and its configuration removed.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.filedatasource.GenericDataSource;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFlintSql;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The relational (JDBC) data provider run as the engine runs it: the query service is started on
 * a configuration folder that registers the provider for the JDBC type, and a runtree SQL node
 * reads an H2 database through a pooled provider connection.
 */
class JDBCDataProviderTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * the provider's own connections still see the table.
     */
    private static final String URL = "jdbc:h2:mem:jdbcprovider;DB_CLOSE_DELAY=-1";

    /**
     * This field is static so JUnit fills it before the BeforeAll method, which writes every
     * configuration file into it.
     */
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        // The three rows with ids 1 to 3 give the ordered and filtered results the tests expect.
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             Statement s = c.createStatement()) {
            s.execute("create table city(id int primary key, name varchar(20))");
            s.execute("insert into city values (1, 'Oslo'), (2, 'Lima'), (3, 'Kyiv')");
        }
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        // The crypto provider class is named here so the service installs it at start, where the
        // file data source test installs it by hand.
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        // Maps the provider type JDBC, which is the third field of the test's connection string,
        // to an instance of JDBCDataProvider.
        Files.writeString(config.resolve("xqe.providers.xml"), "<providers><providerInstances><instance name='JDBCInstance'"
            + " className='" + JDBCDataProvider.class.getName() + "'/></providerInstances><providerTypes>"
            + "<provider name='JDBC' type='JDBC' instance='JDBCInstance'/></providerTypes></providers>");
        Files.createDirectories(config.resolve("xqe"));
        // The capability file goes into an xqe subfolder of the configuration folder.
        Files.writeString(config.resolve("xqe/xqe.capability.xml"), "<capabilities><provider name='JDBC'><configuration>"
            + "<properties configName='JDBC.metadata'/></configuration></provider></capabilities>");
        Properties props = new Properties();
        // All four folders point to the one temporary folder, so the service writes nothing
        // outside it.
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        // The service is started only after its configuration has been registered under
        // ServiceEnumeration.XQE.
        XQEService.initialize();
    }

    @AfterAll
    static void stopService()
    {
        // Stops the service before removing its configuration, the reverse of the startup order.
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** Runs the SQL through an XSql runtree node in a request set up as the query engine sets one up. */
    private static List<String> run(String sql) throws Exception
    {
        XSql node = (XSql) XNodeTypeEnum.getNodeByType(XNodeTypeEnum.XSQL);
        node.setDataSource(cities());
        node.setSqlText(sql);
        return run(node);
    }

    private static IDataSource cities() throws Exception
    {
        // create fills the UID and PWD placeholders with the given user and password. DRIVER_NAME
        // names the H2 driver class.
        return GenericDataSource.create("cities",
            "x;LOCAL;JDBC;URL=" + URL + ";DRIVER_NAME=org.h2.Driver;UID=%s;PWD=%s", "sa", "");
    }

    private static List<String> run(XNode node) throws Exception
    {
        // Sets up a request the way the query engine does: a session context id first, then the
        // request environment and the multi-request context. Only after that is the execution
        // environment available.
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("jdbc-provider-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        ExecutionEnvironment env = request.getExecutionEnvironment();
        // The execution environment is entered and a data context pushed before execute. The
        // finally block pops the context and exits, so a failing query does not leave them in
        // place for the next test.
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(env);
        XDataContext data = env.pushDataContext();
        try {
            ITabularIterator it = ((TabularHybridResultSet) node.execute(data)).getTabularIterator();
            List<String> rows = new ArrayList<>();
            // next returns null after the last row. Each row becomes its first two columns joined
            // by a space; for example, id 2 and name Lima give "2 Lima".
            for (RowValue row; (row = (RowValue) it.next()) != null; ) {
                rows.add(row.getColumn(0) + " " + row.getColumn(1));
            }
            return rows;
        }
        finally {
            env.popDataContext(data);
            ctx.exit();
        }
    }

    @Test
    void runsAQueryThroughTheProvider() throws Exception
    {
        assertEquals(List.of("1 Oslo", "2 Lima", "3 Kyiv"), run("select id, name from city order by id"));
        // The pattern 'L%' keeps only the row whose name starts with L.
        assertEquals(List.of("2 Lima"), run("select id, name from city where name like 'L%'"));
    }

    /** A Flint SQL node that names no promoted data sources runs its query as it stands. */
    @Test
    void runsAFlintSqlNodeWithoutPromotedDataSources() throws Exception
    {
        XFlintSql node = (XFlintSql) XNodeTypeEnum.getNodeByType(XNodeTypeEnum.XFLINTSQL);
        node.setDataSource(cities());
        node.setSqlText("select id, name from city where id = 2");
        assertEquals(List.of("2 Lima"), run(node));
    }

    @Test
    void reportsADatabaseErrorAsAnAdapterError()
    {
        // A missing table makes the database fail. The error reaches the caller as an
        // XQERuntimeException with the adapter error key, not as an SQLException.
        XQERuntimeException e = assertThrows(XQERuntimeException.class, () -> run("select id, name from no_such_table"));
        assertSame(XQEMessageKeys.DAT_DataSourceAdapterError, e.getMessageKey());
    }
}
