/*
 * Builds small SQL expression trees through the planning environment's node factory and checks how
 * single preoptimization rules and utilities rewrite or judge them. setUp rebuilds the environment
 * and factory before each test, so trees from one test never meet another test's. The helpers fid,
 * node, equal, logical, compare and literal all create nodes through that factory. node appends
 * children in argument order, which the assertions depend on when they read getChild(0) and
 * getChild(1). Each test builds the whole parent chain first and then calls apply or
 * passesNodeCondition on an inner node. The rules replace nodes inside their parents, so the
 * assertions inspect the parents afterwards.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import static com.norbevia.xqe.ast.sql.SQLLogical.SubType.AND;
import static com.norbevia.xqe.ast.sql.SQLLogical.SubType.NOT;
import static com.norbevia.xqe.ast.sql.SQLLogical.SubType.OR;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.optimization.util.RestoreOlapMemberOrderUtil;

/** Boolean law rewrites, windowed group-by validation and order column propagation, on plain input. */
class RelationalPredicateAndGroupingRulesTest
{
    /**
     * Rebuilt by setUp before every test, and passed to each rule's apply or passesNodeCondition
     * call.
     */
    private IPlanningEnvironment env;
    /**
     * Taken from env; every node in a test comes from it, so all nodes in a tree share one
     * factory.
     */
    private XQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        // The environment factory is set on the request environment before setupEnvironment builds
        // the planning environment from it.
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        factory = env.getNodeFactory();
    }

    /**
     * Creates a column reference with source 0, using the given number as both column and virtual
     * column. Two calls with the same arguments give distinct nodes that describe the same column,
     * which is how the absorption and redundancy tests build their duplicate operands.
     */
    private SQLFid fid(String name, int column)
    {
        // The cast requires this type code to yield an SQLFid; any other node class would throw
        // ClassCastException here.
        SQLFid fid = (SQLFid) factory.createNode(301032);
        fid.setName(name);
        fid.setSourceNo(0);
        fid.setColumnNo(column);
        fid.setVirtualColumnNo(column);
        return fid;
    }

    /**
     * Creates a node of the given type code and appends each child in the order given; with no
     * children it returns a bare node.
     */
    private IXQEQueryNode node(int type, IXQEQueryNode... children)
    {
        IXQEQueryNode node = factory.createNode(type);
        for (IXQEQueryNode child : children)
            node.addChild(child);
        return node;
    }

    /**
     * Builds an EQUAL comparison of two columns, each named C followed by its number; equal(0, 1)
     * compares C0 with C1.
     */
    private SQLComparison equal(int left, int right)
    {
        SQLComparison comparison = (SQLComparison) node(301026, fid("C" + left, left), fid("C" + right, right));
        comparison.setSubType(SQLComparison.SubType.EQUAL);
        return comparison;
    }

    /**
     * Same as node, with the logical subtype set after the children are attached.
     */
    private SQLLogical logical(SQLLogical.SubType subType, IXQEQueryNode... children)
    {
        SQLLogical logical = (SQLLogical) node(301027, children);
        logical.setSubType(subType);
        return logical;
    }

    @Test
    void doubleNegationOverAndLeavesTheAndUntouched()
    {
        // The tree is NOT(NOT(C0=C1 AND C2=C3)) under a parent node, and only the inner NOT is
        // handed to the rule.
        SQLLogical and = logical(AND, equal(0, 1), equal(2, 3));
        SQLLogical inner = logical(NOT, and);
        IXQEQueryNode filter = node(301009, logical(NOT, inner));

        // The test expects both negations to leave the tree, with the original AND object placed
        // directly under filter and its comparisons still EQUAL.
        new ApplyDeMorgansLaws().apply(inner, env);

        assertSame(and, filter.getChild(0));
        assertEquals(AND, and.getSubType());
        assertEquals(SQLComparison.SubType.EQUAL, ((SQLComparison) and.getChild(0)).getSubType());
    }

    @Test
    void tripleNegationKeepsTheEnclosingFilter()
    {
        // Three NOTs stack over the AND. Removing one pair leaves a single NOT, which the test
        // expects to be pushed through the AND.
        SQLLogical inner = logical(NOT, logical(AND, equal(0, 1), equal(2, 3)));
        IXQEQueryNode filter = node(301009, logical(NOT, logical(NOT, inner)));
        IXQEQueryNode top = node(301015, filter);

        // The expected result is an OR of NOTEQUAL comparisons in filter's first slot, while
        // filter itself stays the child of top.
        new ApplyDeMorgansLaws().apply(inner, env);

        assertSame(filter, top.getChild(0));
        SQLLogical or = (SQLLogical) filter.getChild(0);
        assertEquals(OR, or.getSubType());
        assertEquals(SQLComparison.SubType.NOTEQUAL, ((SQLComparison) or.getChild(0)).getSubType());
    }

    @Test
    void absorptionKeepsTheAbsorbingOperandWhenBothChildrenAreLogical()
    {
        // ((A OR B) AND C) OR (A OR B) absorbs to (A OR B)
        SQLLogical absorbing = logical(OR, equal(0, 1), equal(2, 3));
        SQLLogical or = logical(OR, logical(AND, logical(OR, equal(0, 1), equal(2, 3)), equal(4, 5)), absorbing);
        IXQEQueryNode filter = node(301009, or);

        // Only the OR root is handed to the rule. The test expects the separately built absorbing
        // object itself to replace the OR under filter, rather than the equal copy nested on the
        // left.
        new ApplyAbsorptionLaws().apply(or, env);

        assertSame(absorbing, filter.getChild(0));
    }

    @Test
    void identicalConjunctionsFactorIntoOneAnd()
    {
        // (A AND B) OR (A AND B) becomes A AND (B OR B)
        SQLLogical or = logical(OR, logical(AND, equal(0, 1), equal(2, 3)), logical(AND, equal(0, 1), equal(2, 3)));
        IXQEQueryNode filter = node(301009, or);

        // The test expects a new AND to take the OR's place under filter, with a comparison first
        // and the original OR object reused second, still holding two comparisons.
        new ApplyRedundancyLaws().apply(or, env);

        SQLLogical and = (SQLLogical) filter.getChild(0);
        assertEquals(AND, and.getSubType());
        assertEquals(301026, and.getChild(0).getType());
        assertSame(or, and.getChild(1));
        assertEquals(301026, or.getChild(0).getType());
        assertEquals(301026, or.getChild(1).getType());
    }

    /**
     * Builds a tree whose second child holds an aggregate over the given column plus an empty
     * node, and whose last child lists C0. Column 0 therefore also appears outside the aggregate,
     * while any other column appears only inside it.
     */
    private IXQEQueryNode groupByWithWindowedAggregateOver(int column)
    {
        IXQEQueryNode aggregate = node(301034, fid("C" + column, column), node(301041));
        return node(301010, node(301016), node(301030, aggregate), node(301029, fid("C0", 0)));
    }

    @Test
    void windowedAggregateOverAnUngroupedColumnIsRejected()
    {
        DecomposeSQLGroupByWithWindowedAggregates rule = new DecomposeSQLGroupByWithWindowedAggregates();
        // With column 0 validation passes. With column 1 the aggregated column is missing from the
        // last child, and validation throws XQERuntimeException.
        assertDoesNotThrow(() -> rule.validateGroupByExpression(groupByWithWindowedAggregateOver(0), env));
        assertThrows(XQERuntimeException.class,
                () -> rule.validateGroupByExpression(groupByWithWindowedAggregateOver(1), env));
    }

    @Test
    void orderColumnStopsAtADistinctWithoutFailing()
    {
        // ORD is column 1, the second output of the project under the distinct.
        SQLFid order = fid("ORD", 1);
        SQLValueList outputs = (SQLValueList) node(301030, fid("NAME", 0), order);
        List<SQLAlias> aliases = new ArrayList<SQLAlias>();
        for (String name : new String[] {"NAME", "ORD"}) {
            SQLAlias alias = (SQLAlias) factory.createNode(301028);
            alias.setName(name);
            aliases.add(alias);
        }
        // The alias list gives one name per output, in the same order as the two outputs.
        outputs.setAliasList(aliases);
        IXQEQueryNode project = node(301015, node(301016), outputs);
        IXQEQueryNode distinct = node(301008, project);
        // The outermost node only gives distinct a parent; no reference to it is kept.
        node(301015, distinct);

        // Propagation starts from order. The test expects no exception, and a new node of
        // project's type inserted between distinct and project whose second child holds exactly
        // one entry.
        RestoreOlapMemberOrderUtil.propagateOrderColumn(order, factory);

        IXQEQueryNode added = distinct.getChild(0);
        assertEquals(301015, added.getType());
        assertSame(project, added.getChild(0));
        assertEquals(1, added.getChild(1).getNumberChildren());
    }

    /**
     * Like equal, but with any subtype and any operands, such as a column against a literal or an
     * expression.
     */
    private SQLComparison compare(SQLComparison.SubType subType, IXQEQueryNode left, IXQEQueryNode right)
    {
        SQLComparison comparison = (SQLComparison) node(301026, left, right);
        comparison.setSubType(subType);
        return comparison;
    }

    /**
     * Creates a literal of the given data type, with its value given as a string such as "10" or
     * "-3".
     */
    private SQLLiteral literal(com.norbevia.xqe.data.types.IDataType type, String value)
    {
        SQLLiteral literal = (SQLLiteral) factory.createNode(301031);
        literal.setDataType(type);
        literal.setValue(value);
        return literal;
    }

    /**
     * Builds X = 10 OR X <> 10 from two separate X nodes that share a name and column, places the
     * OR under two parents and asks only the rule's precondition. In SQL's three-valued logic a
     * null X makes both comparisons unknown, so the OR is always true only when X cannot be null.
     */
    private boolean tautologyFoundOn(boolean nullable)
    {
        SQLFid x1 = fid("X", 0), x2 = fid("X", 0);
        x1.setIsNullable(nullable);
        x2.setIsNullable(nullable);
        SQLLogical or = logical(OR, compare(SQLComparison.SubType.EQUAL, x1, literal(DataTypeFactory.getIntegerType(), "10")),
                compare(SQLComparison.SubType.NOTEQUAL, x2, literal(DataTypeFactory.getIntegerType(), "10")));
        // The OR becomes the second child of its parent, so the rule has ancestors to inspect.
        node(301004, node(301009, node(301016), or));
        return new ApplyTautologyLaws().passesNodeCondition(or, env);
    }

    @Test
    void complementaryComparisonsOnANullableColumnAreNotATautology()
    {
        // Nullable X is expected to be rejected and non-nullable X accepted.
        assertFalse(tautologyFoundOn(true));
        assertTrue(tautologyFoundOn(false));
    }

    /**
     * Builds a filter whose predicate is a boolean literal, runs FactorAnalyzer over it, places it
     * under a query block with an empty SQLQueryItemList and asks whether
     * CollapseNoDataExpressions would fire.
     */
    private boolean collapsesFilterOn(BooleanValue value)
    {
        SQLLiteral predicate = (SQLLiteral) factory.createNode(301031);
        predicate.setValue(value);
        SQLFilter filter = (SQLFilter) node(301009, node(301016), predicate);
        // Analysis runs once the predicate is attached and before the filter gets its parents.
        FactorAnalyzer.analyze(filter);
        SQLQueryBlock block = (SQLQueryBlock) node(301004, node(301015, filter, node(301030)));
        block.setQueryItemList(new SQLQueryItemList());
        return new CollapseNoDataExpressions().passesNodeCondition(filter, env);
    }

    @Test
    void aConstantTrueFilterKeepsItsRows()
    {
        // A constant FALSE filter yields no rows, so only it may collapse; a TRUE filter must keep
        // its rows.
        assertFalse(collapsesFilterOn(BooleanValue.TRUE));
        assertTrue(collapsesFilterOn(BooleanValue.FALSE));
    }

    @Test
    void aNegativeIntervalKeepsItsSignAsAnInteger()
    {
        // D1 - D2, a subtraction of two columns, forms the left side of the comparison.
        SQLValueExpression difference = (SQLValueExpression) node(301025, fid("D1", 0), fid("D2", 1));
        difference.setSubType(SQLValueExpression.SubType.SUBTRACT);
        // The interval literal is the string "-3" with a day qualifier, so the sign sits inside
        // the string.
        SQLLiteral interval = literal(DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY), "-3");
        SQLComparison comparison = compare(SQLComparison.SubType.GREATER, difference, interval);
        node(301009, node(301016), comparison);

        new ConvertDateTimeDifferenceExpression().apply(comparison, env);

        // After conversion the right-hand literal is expected to read back as integer -3, with its
        // sign kept.
        assertEquals(-3, ((SQLLiteral) comparison.getChild(1)).getValue().getInteger());
    }

    @Test
    void aNegatedRowComparisonBecomesAnAndOfNegatedTests()
    {
        // The two operands are (A, B) and (C, D), each with two columns; setNegated then makes the
        // test a NOT DISTINCT check.
        SQLIsDistinctFrom notDistinct = (SQLIsDistinctFrom) node(301075,
                node(301040, fid("A", 0), fid("B", 1)), node(301040, fid("C", 2), fid("D", 3)));
        notDistinct.setNegated(true);
        IXQEQueryNode filter = node(301009, node(301016), notDistinct);

        // The test expects the filter's second slot to hold an AND whose two children are both
        // negated distinctness tests.
        new RewriteIsDistinctFromPredicate().apply(notDistinct, env);

        SQLLogical and = (SQLLogical) filter.getChild(1);
        assertEquals(AND, and.getSubType());
        assertTrue(((SQLIsDistinctFrom) and.getChild(0)).isNegated());
        assertTrue(((SQLIsDistinctFrom) and.getChild(1)).isNegated());
    }
}
