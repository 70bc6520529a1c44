/*
 * Checks single decomposition rules and helpers on small query trees built by hand: LIKE pattern
 * kinds, refinement of automatic aggregates and rollups, references gathered into a sub-query
 * group body, type name categories, and a condition on a scalar function. setUp makes a fresh
 * planning environment and node factory before each test, and the helpers build every node through
 * that factory.
 */
package com.norbevia.xqe.transformation.decomposition;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.moser.ReferenceResolver;

/** Planning rules of logical decomposition and the Moser helpers they rely on, on plain input. */
class PlanningRulesTest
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

    private V5DataItem dataItem(String name, String rollup)
    {
        // The node is made by type code and cast, so the factory must return a V5DataItem for this
        // code or the cast throws. A null rollup leaves that property untouched.
        V5DataItem item = (V5DataItem) factory.createNode(101003);
        item.setNameProperty(name);
        if (rollup != null)
            item.setRollupAggregateProperty(rollup);
        return item;
    }

    private V5BoundDataItemReference reference(V5DataItem target)
    {
        // target may be null, as in the set-function test, to get a reference that resolves to
        // nothing.
        V5BoundDataItemReference ref = (V5BoundDataItemReference) factory.createNode(201060);
        ref.setRefDataItem(target);
        return ref;
    }

    private V5LiteralValue literal(String text)
    {
        V5LiteralValue literal = (V5LiteralValue) factory.createNode(201026);
        Value value = DataValueFactory.createCharValue(text);
        // The data type is taken from the value, so the literal's type and value always agree.
        literal.setDataType(value.getDataType());
        literal.setValue(value);
        return literal;
    }

    @Test
    void likeWithWildcardInsideTheTextIsNotSubstituted()
    {
        SubstituteLikeForOLAP rule = new SubstituteLikeForOLAP();
        IXQEQueryNode like = factory.createNode(201004);
        // The LIKE node holds only the pattern literal. In "%a_b%" the underscore is a
        // one-character wildcard inside the text, and UNKNOWN is expected. "%ab%" has wildcards
        // only at both ends and maps to CONTAINS.
        like.addChild(literal("%a_b%"));
        assertEquals(SubstituteLikeForOLAP.WildCardPattern.UNKNOWN, rule.getWildcardPattern(like));

        IXQEQueryNode plain = factory.createNode(201004);
        plain.addChild(literal("%ab%"));
        assertEquals(SubstituteLikeForOLAP.WildCardPattern.CONTAINS, rule.getWildcardPattern(plain));
    }

    @Test
    void automaticAggregateWithoutRollupResolvesToNone()
    {
        V5DataItem item = dataItem("Code", null);
        item.setAggregateProperty("automatic");
        IXQEQueryNode expression = factory.createNode(101004);
        // The expression holds only a character literal and no rollup is set, so nothing refers to
        // another data item. The automatic aggregate is expected to become none.
        expression.addChild(literal("abc"));
        item.addChild(expression);

        new RefineAutomatic().apply(item, env);

        assertEquals("none", item.getAggregateProperty());
    }

    @Test
    void automaticRollupTakesTheReferenceThatRollsUp()
    {
        V5DataItem notRolled = dataItem("Name", "none");
        V5DataItem rolled = dataItem("Revenue", "total");
        V5DataItem item = dataItem("Share", "automatic");
        IXQEQueryNode expression = factory.createNode(101004);
        // The reference that does not roll up comes first. The expected total therefore means the
        // rule looks past the first reference to the one that rolls up.
        expression.addChild(reference(notRolled));
        expression.addChild(reference(rolled));
        item.addChild(expression);

        new RefineAutomaticTabularLocalRolap().apply(item, env);

        assertEquals("total", item.getRollupAggregateProperty());
    }

    @Test
    void setFunctionWhoseFirstReferenceIsUnresolvedIsExposed()
    {
        V5Selection selection = (V5Selection) factory.createNode(101009);
        V5DataItem item = dataItem("Top", null);
        item.setIsOriginal();
        IXQEQueryNode setFunction = factory.createNode(201101);
        // The first reference has a null target and the second points at Product. The group body
        // is expected to end with exactly one child.
        setFunction.addChild(reference(null));
        setFunction.addChild(reference(dataItem("Product", null)));
        item.addChild(setFunction);
        selection.addChild(item);
        IXQEQueryNode groupBody = factory.createNode(101051);

        DecomposeQRD.buildDataItemRefsInGroupBodyForSubQuery(factory, groupBody, selection);

        assertEquals(1, groupBody.getNumberChildren());
    }

    @Test
    void typeNameWithSpaceBeforeTheLengthIsKnown()
    {
        // A space between the name and "(42)" must still give the string category and the same
        // high-level type as bare VARCHAR.
        assertEquals(ReferenceResolver.DT_CATEGORY_STRING, ReferenceResolver.generateDatatypeCategory("VARCHAR (42)"));
        assertEquals(ReferenceResolver.generateHighLevelDatatype("VARCHAR"),
                ReferenceResolver.generateHighLevelDatatype("VARCHAR (42)"));
    }

    private IXQEQueryNode node(int type, IXQEQueryNode... children)
    {
        IXQEQueryNode node = factory.createNode(type);
        for (IXQEQueryNode child : children)
            node.addChild(child);
        return node;
    }

    @Test
    void isNullWithoutATwoArgumentFunctionIsNotDecomposed()
    {
        DecomposeConditionOnScalarFunction rule = new DecomposeConditionOnScalarFunction();
        V5GenericFunction daysBetween = (V5GenericFunction) node(V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, literal("2020-01-01"), literal("2020-02-01"));
        daysBetween.setSubType(V5GenericFunction.SUBTYPE_DAYS_BETWEEN);
        // inner pairs a literal with DAYS_BETWEEN over two date literals, and the outer filter
        // pairs inner with ISNULL over a literal. This shape is expected to fail the condition.
        IXQEQueryNode inner = node(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, literal("Orders"), daysBetween);
        IXQEQueryNode filter = node(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, inner, node(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, literal("x")));
        assertFalse(rule.passesNodeCondition(filter, env));

        V5DataItem age = dataItem("Age", null);
        // This is a deep copy, so Age does not reuse the DAYS_BETWEEN node already placed under
        // inner.
        age.addChild(node(101004, factory.deepCopyNode(daysBetween)));
        V5DataItem name = dataItem("Name", null);
        name.addChild(node(101004, literal("x")));
        IXQEQueryNode byReference = node(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, reference(age), node(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, reference(name)));
        // Here both operands are reached through data item references. The rule is applied only
        // when its condition passes, and neither step may throw.
        assertDoesNotThrow(() -> {
            if (rule.passesNodeCondition(byReference, env))
                rule.apply(byReference, env);
        });
    }
}
