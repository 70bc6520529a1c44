/*
 * Regression tests that each build a small query tree by hand with the planning environment's node
 * factory, then call one planning rule, or one static helper of a rule, directly on that tree.
 * Each test starts from a fresh environment made in setUp, so no tree or state carries over
 * between tests. Every node code passed to createNode is cast to the class the test needs, so a
 * code that yields another class fails with a ClassCastException before any rule runs.
 */
package com.norbevia.xqe.transformation.v5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5InRangeExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralNull;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.runtree.relational.ResolveParametersForSubQuery;
import com.norbevia.xqe.transformation.v5.binding.ConvertV5ExpressionToBinary;

/** V5 planning rules and the subquery parameter rule, on plain input. */
class V5PlanningRuleRegressionTest
{
    private PlanningEnvironment env;
    private IXQENodeFactory factory;

    @BeforeEach
    void setUp()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        // The environment factory is set first, so the request environment handed to
        // setupEnvironment already carries it.
        reqEnv.setEnvFactory(new EnvironmentFactory());
        env = QueryPlanner.setupEnvironment(reqEnv, false);
        // Every node in a test comes from this factory, the one the environment under test owns.
        factory = env.getNodeFactory();
    }

    /**
     * Builds a literal holding a character value, with its data type copied from that Value so the
     * two agree; for example, literal("a") gets the type that createCharValue gave to "a".
     */
    private V5LiteralValue literal(String text)
    {
        V5LiteralValue literal = (V5LiteralValue) factory.createNode(201026);
        Value value = DataValueFactory.createCharValue(text);
        literal.setDataType(value.getDataType());
        literal.setValue(value);
        return literal;
    }

    /**
     * Returns a new node that wraps the child when one is given; with null it returns the node
     * with no children.
     */
    private IXQEQueryNode expression(IXQEQueryNode child)
    {
        IXQEQueryNode expression = factory.createNode(101004);
        if (child != null)
            expression.addChild(child);
        return expression;
    }

    @Test
    void concatenationWithNullLiteralIsNotCollapsed()
    {
        V5ComparisonExpression equals = (V5ComparisonExpression) factory.createNode(201013);
        equals.setSubType(2);
        V5ValueExpression concat = (V5ValueExpression) factory.createNode(201014);
        concat.setSubType(0);
        concat.addChild(literal("a"));
        concat.addChild(factory.createNode(201023));
        equals.addChild(concat);
        equals.addChild(literal("anull"));

        // The helper is asked whether concat equals "anull" can be decided while planning, and
        // UNKNOWN is expected; reading the null child as the four-letter text would give "a" +
        // "null" = "anull", which would match the right side.
        assertEquals(RefineIfThenElseExpression.EvaluationTypeEnum.UNKNOWN,
                RefineIfThenElseExpression.evaluateConditionClauseForCollapsing(concat, equals.getChild(1), env));
    }

    @Test
    void inRangeWithOnlyANullLiteralBecomesAnInExpression()
    {
        V5Query query = (V5Query) factory.createNode(101006);
        V5InRangeExpression inRange = (V5InRangeExpression) factory.createNode(201012);
        inRange.setNativeName("in_range");
        inRange.addChild(literal("x"));
        V5LiteralNull nullLiteral = (V5LiteralNull) factory.createNode(201023);
        nullLiteral.setInclusive(Boolean.TRUE);
        inRange.addChild(nullLiteral);
        // The in-range node needs a parent, because the result is read from that parent after the
        // rule runs.
        query.addChild(inRange);

        // The rule replaces inRange in its parent, so the check reads query's first child rather
        // than inRange itself.
        new ConvertV5InRangeToCondition(new int[] { 1 }).apply(inRange, env);

        // The node left in the parent has a different type code from the 201012 that inRange
        // started with.
        assertEquals(201011, query.getChild(0).getType());
    }

    @Test
    void rollupIsTakenFromTheReferencedItemThatIsNotTheFirstChild()
    {
        V5DataItem referenced = (V5DataItem) factory.createNode(101003);
        referenced.setRollupAggregateProperty("total");
        V5DataItem item = (V5DataItem) factory.createNode(101003);
        item.setRollupAggregateProperty("calculated");
        // This empty expression takes the first child slot, so the referenced item sits second and
        // the rule has to look past the first child to find it.
        item.addChild(expression(null));
        item.addChild(referenced);

        new ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate().apply(item, env);

        // The item's own "calculated" value must give way to the "total" of the item it
        // references.
        assertEquals("total", item.getRollupAggregateProperty());
    }

    @Test
    void queryItemWithUnknownAggregateDoesNotBreakExpressionAggregation()
    {
        V5DataItem target = (V5DataItem) factory.createNode(101003);
        // The aggregate name matches no known aggregate, so a lookup of it cannot succeed.
        target.setAggregateProperty("noSuchAggregate");
        target.addChild(expression(literal("abc")));
        V5BoundQueryItemReference ref = (V5BoundQueryItemReference) factory.createNode(201097);
        ref.setRefDataItem(target);
        V5ValueExpression plus = (V5ValueExpression) factory.createNode(201014);
        plus.setSubType(1);
        plus.addChild(ref);

        // The helper is called with null as its last argument and must return NONE for the sum
        // over the reference instead of failing on the unknown aggregate.
        assertEquals(RefineAutomaticXtab.AggrTypeEnum.NONE,
                RefineAutomaticXtab.determineDefaultExpressionAggregation(env, plus, null));
    }

    @Test
    void parsedQueryIsRevisitedForANewlyReferencedDataItem()
    {
        V5Query query = (V5Query) factory.createNode(101006);
        query.setIsReferenced();
        // Marked as parsed, yet the item added below still holds raw expression text.
        query.setPropertyValue("isParsed", "true");
        IXQEQueryNode selection = factory.createNode(101009);
        V5DataItem item = (V5DataItem) factory.createNode(101003);
        item.setIsReferenced();
        IXQEQueryNode unparsed = expression(null);
        // The expression is present only as the text of a property, with no parsed children under
        // the node.
        unparsed.setPropertyValue("expression", "[Sales]");
        item.addChild(unparsed);
        selection.addChild(item);
        query.addChild(selection);

        // The rule's condition must still accept the query even though it is flagged as parsed.
        assertTrue(new ConvertV5ExpressionToBinary().passesNodeCondition(query, env));
    }

    @Test
    void correlatedSubqueryInsideAQueryBlockGetsParameters()
    {
        IXQEQueryNode block = factory.createNode(301004);
        SQLSubQuery subQuery = (SQLSubQuery) factory.createNode(301059);
        // The subquery is marked correlated and placed under a block node, the setting the
        // condition is checked in.
        subQuery.setCorrelatedSubQuery(true);
        block.addChild(subQuery);

        // The cast changes the static type to the interface, and Java uses that static type to
        // choose among passesNodeCondition overloads at compile time.
        assertTrue(new ResolveParametersForSubQuery().passesNodeCondition(subQuery, (IPlanningEnvironment) env));
    }
}
