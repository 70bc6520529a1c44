/*
 * Regression tests for relational query formulation and SQL generation, plus one MDX summary rule,
 * each on a tree built from a fresh environment's node factory. Small helpers build range
 * variables, relations and V5 queries that name the query they depend on. Each test runs one
 * rule's apply or condition and checks the shape of the tree afterwards. The dependency test runs
 * under a preemptive timeout, so a cycle that makes the rule loop fails the test instead of
 * stalling the run.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.BuildQueryDependencyList;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CollapseSimpleCommonTable;
import com.norbevia.xqe.util.Governors;

/** Relational query formulation and SQL generation rules (and an MDX summary rule), on plain input. */
class RelationalPlanningRegressionTest
{
    private PlanningEnvironment env;
    private IXQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        factory = env.getNodeFactory();
    }

    /**
     * Wraps one child under a named range variable, which stands for either a table reference or a
     * subquery body.
     */
    private SQLRangeVar rangeVar(String name, IXQEQueryNode child)
    {
        SQLRangeVar rangeVar = (SQLRangeVar) factory.createNode(301007);
        rangeVar.setName(name);
        rangeVar.addChild(child);
        return rangeVar;
    }

    /**
     * A null database name is used for a reference to a common table, which has no database.
     */
    private SQLRelation relation(String name, String database)
    {
        SQLRelation relation = (SQLRelation) factory.createNode(301016);
        relation.setName(name);
        relation.setDatabaseName(database);
        return relation;
    }

    /**
     * Builds a query whose source names the query it depends on, which is how the dependency cycle
     * is set up.
     */
    private V5Query query(String name, String referencedQuery)
    {
        V5Query query = (V5Query) factory.createNode(101006);
        query.setV5QueryName(name);
        V5Source source = (V5Source) factory.createNode(101007);
        source.addReferencedQuery(referencedQuery);
        query.addChild(source);
        return query;
    }

    @Test
    void everyJoinPathIsRemovedOnceConvertedToFilters()
    {
        IXQEQueryNode rqpQuery = factory.createNode(801017);
        for (int i = 0; i < 2; i++)
        {
            RQPJoinPath joinPath = (RQPJoinPath) factory.createNode(801039);
            // Each join path gets an empty, mutable list together with one child node.
            joinPath.setJoinPath(new ArrayList<>());
            joinPath.addChild(factory.createNode(201003));
            rqpQuery.addChild(joinPath);
        }

        new ConvertJoinsToWherePredicate().apply(rqpQuery, env);

        // No join path may remain under the query after the rule runs.
        assertEquals(0, rqpQuery.getChildrenOfType(801039).length);
        // The node of code 801011 ends up with two children, the same count as the join paths that
        // were removed.
        assertEquals(2, rqpQuery.getFirstChildByType(801011).getNumberChildren());
    }

    @Test
    void starOverASimpleCommonTableIsExpandedToItsColumns()
    {
        // WITH LT1 AS (SELECT S.a AS a FROM db.S S) SELECT * FROM LT1 X
        IXQEQueryNode cteProjection = factory.createNode(301015);
        // The common table reads column a of table S in database db, under the range name S.
        cteProjection.addChild(rangeVar("S", relation("S", "db")));
        SQLColumn column = (SQLColumn) factory.createNode(301005);
        column.setName("a");
        column.setTableName("S");
        SQLAlias alias = (SQLAlias) factory.createNode(301028);
        alias.setName("a");
        alias.addChild(column);
        IXQEQueryNode cteValues = factory.createNode(301030);
        cteValues.addChild(alias);
        cteProjection.addChild(cteValues);

        IXQEQueryNode projection = factory.createNode(301015);
        projection.addChild(rangeVar("X", relation("LT1", null)));
        IXQEQueryNode values = factory.createNode(301030);
        // The outer select list holds only the star node, code 301006, which the rule should
        // expand.
        values.addChild(factory.createNode(301006));
        projection.addChild(values);

        IXQEQueryNode with = factory.createNode(301022);
        with.addChild(rangeVar("LT1", cteProjection));
        with.addChild(rangeVar("Q", projection));
        // The WITH node is attached under a parent before the rule runs, so it is not the root of
        // its tree.
        factory.createNode(301004).addChild(with);

        new CollapseSimpleCommonTable().apply(with, env);

        assertEquals(0, values.getChildrenOfType(301006).length);
        // The star is replaced by the common table's single alias "a".
        assertEquals("a", ((SQLAlias) values.getChild(0)).getName());
    }

    @Test
    void mutuallyDependentQueriesFailInsteadOfHanging()
    {
        V5QuerySet querySet = (V5QuerySet) factory.createNode(101002);
        // The query set gets its governors before the rule runs.
        querySet.setGovernors(new Governors());
        querySet.addChild(query("A", "B"));
        querySet.addChild(query("B", "A"));
        // The set is made the environment root, so the rule's lookups by query name can reach it.
        env.setRoot(querySet);

        // The assertion runs in a separate thread and is cut off after 10 seconds, so if A → B → A
        // loops forever the test fails instead of hanging; an IllegalStateException is expected.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
            assertThrows(IllegalStateException.class, () -> new BuildQueryDependencyList().apply(querySet, env)));
    }

    @Test
    void summaryNotYetValidatedIsNotRewritten()
    {
        IXQEQueryNode mdxQuery = factory.createNode(1002);
        V5ValueSummaryFunction median = (V5ValueSummaryFunction) factory.createNode(201031);
        median.setSubType(5);
        // Its only operand is a nested node of the same code, and the parent of both is an MDX
        // query node.
        median.addChild(factory.createNode(201031));
        mdxQuery.addChild(median);

        // The condition must reject this summary instead of rewriting it.
        assertFalse(new ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction()
            .passesNodeCondition(median, env));
    }
}
