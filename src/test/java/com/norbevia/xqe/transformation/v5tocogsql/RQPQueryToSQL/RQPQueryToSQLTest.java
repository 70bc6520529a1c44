/*
 * Tests for the rules that turn RQP queries into SQL, each on a tree built with the varargs node
 * helper from a fresh environment's factory. Two tests run a rule's apply and check where nodes
 * moved to. The third places a dynamic query subject, given as a proxy that returns null for every
 * call, in the environment's query set, and checks under a timeout that a search for a sort item
 * ends with null.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** RQP to SQL rules, on plain input. */
class RQPQueryToSQLTest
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
     * Children are added in argument order, so node(a, b, c) has b at index 0 and c at index 1.
     */
    private IXQEQueryNode node(int type, IXQEQueryNode... children)
    {
        IXQEQueryNode node = factory.createNode(type);
        for (IXQEQueryNode child : children)
            node.addChild(child);
        return node;
    }

    private V5Query query(String name)
    {
        V5Query query = (V5Query) factory.createNode(101006);
        query.setV5QueryName(name);
        return query;
    }

    @Test
    void everyChildBesideTheSortMovesUnderIt()
    {
        IXQEQueryNode sort = node(301019, node(301021));
        // There are three children, and the sort is the last of them.
        IXQEQueryNode rqpQuery = node(801017, node(301015, node(301030)), node(801022, node(801017)), sort);

        new FinalizeSQL().apply(rqpQuery, env);

        // Only the sort is left directly under the query.
        assertEquals(1, rqpQuery.getNumberChildren());
        assertEquals(3, sort.getNumberChildren());
        // The two other children are moved in ahead of the sort's own child, so 2 + 1 = 3
        // children, with the original child now at index 2.
        assertEquals(301021, sort.getChild(2).getType());
    }

    @Test
    void detailFilterIsMovedPastAnEmbeddedFilter()
    {
        SQLRangeVar right = (SQLRangeVar) node(301007, node(301016));
        right.setName("R");
        // A mutable list holds the single derived column "a", in case the rule changes it.
        right.setDerivedColumnList(new ArrayList<>(Arrays.asList("a")));
        IXQEQueryNode join = node(301011, node(301007), right);
        IXQEQueryNode filter = node(101008);
        // The filter names "R", the range variable on the right-hand side of the join.
        filter.setPropertyValue("RMQueryOperationName", "R");
        IXQEQueryNode outerFilters = node(801011, node(801035), filter);
        // This parent holds outerFilters and join side by side, and the test keeps no reference to
        // it.
        node(801017, outerFilters, join);

        new MoveDetailFilterToInsideOuterJoin().apply(join, env);

        // Only the other node, 801035, stays in the outer filter list.
        assertEquals(1, outerFilters.getNumberChildren());
        assertEquals(801011, filter.getParent().getType());
        // The filter now hangs under a new node of the same code, not under the original list.
        assertNotSame(outerFilters, filter.getParent());
    }

    @Test
    void sortItemThroughDynamicQuerySubjectEndsTheWalk()
    {
        V5Query root = query("Root");
        V5Query dynamic = query("Dyn");
        // Every method on this query subject returns null, and attaching it marks the "Dyn" query
        // as dynamic.
        dynamic.setPropertyValue("dynamicSQSQuery", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IQuerySubject.class }, (proxy, method, args) -> null));
        RQPQuery contextQuery = (RQPQuery) node(801017);
        // The context query refers back to "Root", which it is a child of.
        contextQuery.setPropertyValue("refQuery", "Root");
        root.addChild(contextQuery);
        V5QuerySet querySet = (V5QuerySet) node(101002, root, dynamic);
        env.setRoot(querySet);
        V5BoundDataItemReference ref = (V5BoundDataItemReference) factory.createNode(201060);
        // The reference goes through "Dyn" to item "x", so the walk has to pass through the
        // dynamic query.
        ref.setNameParts(new String[] { "Dyn", "x" });

        // Both query arguments are the same context query, and within 10 seconds the search must
        // end with null instead of looping.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(
            new ReplaceV5SummaryFunction().findProjectionMatchingSortItem(env, ref, contextQuery, contextQuery)));
    }
}
