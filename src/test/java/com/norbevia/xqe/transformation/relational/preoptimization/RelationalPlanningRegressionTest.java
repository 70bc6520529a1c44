/*
 * Builds small relational trees by hand and checks one rule or helper per test. The tests cover
 * removing literals from a group by, the join check of a product under stacked equijoin filters,
 * the join type of a generated hash join, aliases after collapsing two projections, and the
 * columns of a projection built from a source mask. A new environment and factory are made before
 * each test, and the helpers create column references, aliases, a literal and XIDs through that
 * factory.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.util.CollapseAdjacentProjections;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHashJoin;

/** Relational planning rules (group by, joins, hash join, projections), on plain input. */
class RelationalPlanningRegressionTest
{
    /** Held as the interface, so that calls reach the rules' own overloads. */
    private IPlanningEnvironment env;
    private IXQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        factory = env.getNodeFactory();
    }

    private IXQEQueryNode node(int type, IXQEQueryNode... children)
    {
        IXQEQueryNode n = factory.createNode(type);
        for (IXQEQueryNode child : children)
            n.addChild(child);
        return n;
    }

    private SQLFid fid(int column)
    {
        SQLFid fid = (SQLFid) factory.createNode(301032);
        fid.setColumnNo(column);
        fid.setVirtualColumnNo(column);
        return fid;
    }

    private SQLAlias alias(String name)
    {
        SQLAlias alias = (SQLAlias) factory.createNode(301028);
        alias.setName(name);
        return alias;
    }

    private SQLLiteral literal()
    {
        SQLLiteral literal = (SQLLiteral) factory.createNode(301031);
        // Every literal built here holds boolean TRUE.
        literal.setValue(BooleanValue.TRUE);
        return literal;
    }

    @Test
    void groupByOfOnlyLiteralsLosesItsListButKeepsItsInput()
    {
        IXQEQueryNode relation = node(301016);
        // The group by holds its input relation first, an empty value list second and a list with
        // one literal third. Once the literal is removed, the list is expected to be gone while
        // the node keeps both its place under the block and its input.
        SQLGroupBy groupBy = (SQLGroupBy) node(301010, relation, node(301030), node(301029, literal()));
        IXQEQueryNode block = node(301004, groupBy);

        new RemoveLiteralsFromGroupBy(new int[] { 0 }).apply(groupBy, env);

        assertNull(groupBy.getGroupByList());
        assertSame(block, groupBy.getParent());
        assertSame(relation, groupBy.getChild(0));
    }

    @Test
    void equijoinsThatNeverMeetTheFirstOneEndTheCheck()
    {
        // Every boolean capability answers true and any other answers null. The data source
        // answers only getCapabilities, with these capabilities.
        IDataSourceCapabilities caps = (IDataSourceCapabilities) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDataSourceCapabilities.class }, (p, m, a) -> m.getReturnType() == boolean.class ? true : null);
        IDataSource ds = (IDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDataSource.class }, (p, m, a) -> m.getName().equals("getCapabilities") ? caps : null);
        IXQEQueryNode product = node(301014, node(301016), node(301016), node(301016), node(301016));
        IXQEQueryNode top = product;
        // Each pass wraps the current top in a new filter. Read from the top, the finished stack
        // is {0,1}, then {2,3} twice, then the product, and the {0,1} factor shares no source with
        // either {2,3} factor.
        for (int[] sources : new int[][] { { 2, 3 }, { 2, 3 }, { 0, 1 } }) {
            SQLFilter factor = (SQLFilter) node(301009, top, node(301026));
            BitMask incidence = new BitMask();
            incidence.set(sources[0]);
            incidence.set(sources[1]);
            factor.setIncidence(incidence);
            factor.setFactorType(FactorAnalyzer.FactorType.EQUIJOIN);
            top = factor;
        }
        SQLQueryBlock block = (SQLQueryBlock) node(301004, top);
        block.setForeign(true);
        block.setDataSource(ds);

        // assertTimeoutPreemptively runs the check on another thread and fails it after 5 seconds,
        // so a check that never ends fails the test instead of hanging it. The check runs on the
        // product node, below all filters, and is expected to pass.
        boolean status = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> new RewriteProductAsJoinedTable().passesQueryCondition(product, env));
        assertTrue(status);
    }

    @Test
    void outerHashJoinKeepsItsJoinType() throws Exception
    {
        QEPJoin join = (QEPJoin) node(901015);
        join.setJoinType(SQLJoin.SubType.LEFT_OUTER);
        IXQEQueryNode parent = node(901015, join);

        new GenerateXHashJoin().apply(join, (PlanningEnvironment) env);

        // getDeclaredField finds only fields declared on XJoin itself, and get fails unless child
        // 0 of parent is an XJoin. The left outer type must carry over to that node.
        Field joinType = XJoin.class.getDeclaredField("joinType");
        joinType.setAccessible(true);
        assertEquals(XJoin.JoinType.LEFT_OUTER, joinType.get(parent.getChild(0)));
    }

    @Test
    void computedOutputKeepsTheAliasesOfLaterColumnsInPlace()
    {
        SQLValueList childList = (SQLValueList) node(301030, fid(0), fid(1));
        childList.setAliasList(Arrays.asList(alias("A"), alias("B")));
        IXQEQueryNode child = node(301015, node(301016), childList);
        // The parent computes column 0 from a literal and passes child column 1 through. After the
        // collapse, index 0 is expected to have no alias and index 1 to keep B from the child,
        // rather than B shifting to index 0.
        SQLValueList parentList = (SQLValueList) node(301030, literal(), fid(1));
        IXQEQueryNode parent = node(301015, child, parentList);
        node(301004, parent);

        new CollapseAdjacentProjections().apply(parent, env);

        List<SQLAlias> aliases = parentList.getAliasList();
        assertNull(aliases.get(0));
        assertEquals("B", aliases.get(1).getName());
    }

    private SQLXid xid(int sourceNo)
    {
        SQLXid xid = (SQLXid) factory.createNode(301082);
        xid.setSourceNo(sourceNo);
        xid.setColumnNo(0);
        // The virtual column number equals the source number, so xid(1) and xid(2) get virtual
        // columns 1 and 2.
        xid.setVirtualColumnNo(sourceNo);
        return xid;
    }

    @Test
    void xidsOfEveryMaskedSourceAreProjected()
    {
        BitMask incidence = new BitMask();
        incidence.set(1);
        incidence.set(2);

        // The mask holds sources 1 and 2, and the starting list is empty. The projection is
        // expected to have one column per masked source, and its second child to have type 301032,
        // the code fid() casts to SQLFid, rather than the SQLXid code 301082.
        SQLValueList projection = SQLPreoptimizerUtil.buildProjection(env, new ArrayList<IXQEQueryNode>(), incidence, 0, 0,
                null, Arrays.asList(xid(1), xid(2)));

        assertEquals(2, projection.getNumberChildren());
        assertEquals(301032, projection.getChild(1).getType());
    }
}
