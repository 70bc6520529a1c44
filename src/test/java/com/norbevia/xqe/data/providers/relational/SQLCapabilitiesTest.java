/*
 * Starts the query service once on a temporary configuration folder. It then parses SQL text with
 * the engine's SQL processor, wraps the parsed tree in two parent nodes and prints it with a query
 * formatter against the SQLCapabilities instance. Each test compares the printed text with an
 * exact expected string, so line breaks, indents, quoting and trailing spaces are all checked. The
 * configuration is removed only after the service has been terminated.
 */
package com.norbevia.xqe.data.providers.relational;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's own SQL text of a query, as the planner writes it into the query plan and the SQL
 * feedback: the query tree under its query block and query set, printed by the pretty printer
 * with the generic SQL capabilities (sql.properties, here the copy the service ships).
 */
class SQLCapabilitiesTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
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

    private static String sqlText(String sql) throws Exception
    {
        Properties props = new Properties();
        // printDbName set to true is the only property given to the pretty printer, which is also
        // marked for planning before printing.
        props.setProperty("printDbName", "true");
        SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
        formatter.setForPlanning(true);
        return sqlText(sql, formatter);
    }

    private static String sqlText(String sql, SQLPrettyPrintQueryFormatter formatter) throws Exception
    {
        // A new request with its own environment factory yields a planning environment. Its node
        // factory both parses the SQL and creates the two wrapper nodes.
        RequestEnvironment request = new RequestEnvironment();
        request.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(request, false);
        IXQEQueryNode query = new SQLProcessor(planEnv.getNodeFactory()).parseQuery(sql);
        // The node type codes are passed as they stand, and the cast requires the first one to
        // yield an SQLQueryNode.
        SQLQueryNode block = (SQLQueryNode) planEnv.getNodeFactory().createNode(301004);
        // insertParent puts the block above the parsed query, then the second node above the
        // block. Printing starts from the block, not from the outer node.
        query.insertParent(block);
        block.insertParent(planEnv.getNodeFactory().createNode(101002));
        block.accept(formatter, SQLCapabilities.getInstance());
        // Line endings are normalized to \n so the expected strings match whatever line separator
        // the formatter writes.
        return formatter.toString().replace("\r\n", "\n");
    }

    @Test
    void writesAQueryInTheEnginesSQL() throws Exception
    {
        // Keywords come out upper case and identifiers double-quoted, with each clause on its own
        // line under a four-space indent. AND and OR end their lines with no parentheses added,
        // and ORDER BY 2 stays positional.
        assertEquals("SELECT\n    \"NAME\", \n    COUNT(DISTINCT \"ID\") AS \"N\"\nFROM\n    \"CITY\"\n        INNER JOIN \"COUNTRY\"\n        ON \"CODE\" = \"CC\" \n"
            + "WHERE \n    \"POP\" * 2 >= 10 AND\n    \"NAME\" LIKE 'L%' OR\n    \"REGION\" IS NULL \nGROUP BY \n    \"NAME\"\n HAVING \n"
            + "    SUM(\"POP\") BETWEEN 1 AND 9 \nORDER BY \n    2 DESC",
            sqlText("select NAME, count(distinct ID) as N from CITY inner join COUNTRY on CODE = CC"
                + " where POP * 2 >= 10 and NAME like 'L%' or REGION is null group by NAME having sum(POP) between 1 and 9 order by 2 desc"));
    }

    @Test
    void writesCaseExpressions() throws Exception
    {
        // Covers both the searched CASE and the simple CASE on CC. Each WHEN and ELSE is indented
        // one level below CASE, and END is aligned with CASE.
        assertEquals("SELECT\n    CASE \n        WHEN \"POP\" > 9 THEN 'big'\n        ELSE 'small'\n    END AS \"S\", \n"
            + "    CASE \"CC\"\n        WHEN 'NO' THEN 1\n    END\nFROM\n    \"CITY\"",
            sqlText("select case when POP > 9 then 'big' else 'small' end as S, case CC when 'NO' then 1 end from CITY"));
    }

    /** The planner's note on a query node is written by a plain formatter built without properties. */
    @Test
    void writesANoteWithAPlainFormatter() throws Exception
    {
        // The plain formatter is built without properties and not marked for planning, yet it
        // prints in the same layout.
        assertEquals("SELECT\n    \"NAME\"\nFROM\n    \"CITY\" \nWHERE \n    \"POP\" + 1 > 2",
            sqlText("select NAME from CITY where POP + 1 > 2", new SQLPlainQueryFormatter()));
    }
}
