package com.norbevia.xqe.data.providers.relational.jdbc.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A native connection string turned into a JDBC one through the client definition files in the
 * configuration directory's jdbc folder.
 */
class ConnectionStringConverterTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void configure() throws Exception
    {
        // The converters read their client definition files from the jdbc folder under the
        // configuration directory.
        Files.createDirectories(config.resolve("jdbc"));
        // Node N1 gives host and port for SALES; OLD refers to node N9, which has no section, and
        // the conversion of SALES must still succeed.
        Files.writeString(config.resolve("jdbc/db2config.ini"), "[NODE>N1]\nHostname=db2host\nPortnumber=50000\nServerType=DB2NT\n\n"
            + "[DB>N1:SALES]\nDBName=SALES\n\n[DB>N9:OLD]\nDBName=OLD\n");
        // The Address has no port, so the URL carries only the host.
        Files.writeString(config.resolve("jdbc/ssodbc.ini"), "[ODBC Data Sources]\nSales=SQL Server\n\n[Sales]\nAddress=sqlhost\nDatabase=sales\n");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
    }

    @AfterAll
    static void unconfigure()
    {
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /** The file also lists a database on a node it does not describe. */
    @Test
    void convertsADB2Alias()
    {
        String url = JDBCDB2ConnectionStringConverter.convertConnectionString(";LOCAL;D2;DSN=SALES");
        // Host and port come from the node section, the database name from DBName:
        // db2host:50000/SALES.
        assertTrue(url.contains("URL=jdbc:db2://db2host:50000/SALES;"), url);
    }

    /** The data source's address names the server alone, on the default port. */
    @Test
    void convertsASQLServerDSNWithoutPort() throws Exception
    {
        String url = JDBCSSConnectionStringConverter.convertConnectionString(";LOCAL;SS;DSN=Sales");
        // The result holds other fields beside the URL, so only the URL part is checked.
        assertTrue(url.contains("URL=jdbc:sqlserver://sqlhost;databaseName=sales;"), url);
    }
}
