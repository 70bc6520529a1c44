/*
 * Starts the cities service once per class, prepares list queries without running them and
 * inspects the plan. It checks the chain of node class names down the first children, the SQL text
 * of the XSql node, and the message key of a rejected query.
 */
package com.norbevia.xqe.query.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.relational.XSql;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A V5 query arriving at the engine is planned by the transformation libraries the default
 * configuration lists: the query is bound to the data module, laid out as a result set, turned
 * into SQL and finally into a run tree.
 */
class QueryPlannerTest
{
    @TempDir
    static Path config;

    @BeforeAll
    static void startService() throws Exception
    {
        CitiesQueryService.start(config);
    }

    @AfterAll
    static void stopService()
    {
        CitiesQueryService.stop();
    }

    /**
     * Records the simple class name of each node down the first child only, so sibling nodes never
     * appear; a leaf ends the walk.
     */
    private static void shape(IXQEQueryNode node, List<String> out)
    {
        out.add(node.getClass().getSimpleName());
        if (node.getChildren().length > 0) {
            shape(node.getChildren()[0], out);
        }
    }

    @Test
    void plansAListQueryToARunTree() throws Exception
    {
        PlannedV5QuerySet plan = QueryEngine.getInstance().prepareRequest(
            CitiesQueryService.listQuery("select ID, NAME from CITY", "[SQL1].[NAME]"),
            CitiesQueryService.newRequest("planner-shape"), false);

        List<String> shape = new ArrayList<>();
        shape(plan, shape);
        // The plan is expected to be a single chain from the query set down to the SQL node, with
        // XSql as the deepest first child.
        assertEquals(List.of("PlannedV5QuerySet", "RSAPIDataset", "XTree", "XValueDecoration", "XProject", "XSql"), shape);
        // The first descendant the lookup returns is cast to XSql. The SQL is only checked for the
        // table and column names, not for its exact text.
        String sql = ((XSql) plan.getDescendantsOfType(501013, false)[0]).getSqlText();
        assertTrue(sql.contains("CITY") && sql.contains("NAME"), sql);
    }

    @Test
    void rejectsAnItemTheQueryDoesNotHave() throws Exception
    {
        XQERuntimeException e = assertThrows(XQERuntimeException.class, () -> QueryEngine.getInstance().prepareRequest(
            CitiesQueryService.listQuery("select ID, NAME from CITY", "[SQL1].[POPULATION]"),
            CitiesQueryService.newRequest("planner-unknown"), false));
        // assertSame compares the key object itself, so the error must carry exactly
        // V5_IdentifierNotFound, raised for POPULATION, which SQL1 does not project.
        assertSame(XQEMessageKeys.V5_IdentifierNotFound, e.getMessageKey());
    }
}
