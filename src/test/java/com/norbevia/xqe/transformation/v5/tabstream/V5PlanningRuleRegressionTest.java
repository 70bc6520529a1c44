/*
 * Regression tests for rules on V5 queries, for the unwinding and multi-model utilities and for
 * the V5-to-MDX rules, each run on a small tree built by hand. Each test builds a fresh planning
 * environment, builds its input with that environment's node factory and checks one rule
 * condition, one rewrite or one helper result. Some tests first assert the node categories their
 * input depends on, so a change in how categories are assigned shows up as a failed premise and
 * not as a wrong outcome.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.unwinding.ReplaceV5QueryWithUnwoundV5Query;
import com.norbevia.xqe.transformation.v5.util.V5MultiModelsUtil;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertV5ComparisonOperatorToMDXComparisonOperator;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertV5RangeSetToMDXRangeSet;

/** The V5 tabular-stream, unwinding, util and V5-to-MDX rules, on plain input. */
class V5PlanningRuleRegressionTest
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

    @Test
    void comparisonOfNullsWithUnmappedSubtypeIsNotConverted()
    {
        V5ComparisonExpression comparison = (V5ComparisonExpression) factory.createNode(201013);
        comparison.setSubType(6);
        // Both operands are nodes of the same code; the comparison subtype 6 is the case under
        // test.
        comparison.addChild(factory.createNode(1089));
        comparison.addChild(factory.createNode(1089));

        // nodeCondition is static and takes a StringBuilder; it must reject this comparison, not
        // convert it.
        assertFalse(ConvertV5ComparisonOperatorToMDXComparisonOperator.nodeCondition(comparison, new StringBuilder()));
    }

    @Test
    void rangeSetWithOneMemberIsNotConverted()
    {
        IXQEQueryNode rangeSet = factory.createNode(201134);
        IXQEQueryNode member = factory.createNode(1046);
        // This checks the test's own premise: the member has to be of category 1022 for the
        // one-member case to be the thing being tested.
        assertTrue(member.isOfCategory(1022));
        rangeSet.addChild(member);

        // A range set with a single member child must fail the condition.
        assertFalse(new ConvertV5RangeSetToMDXRangeSet().passesNodeCondition(rangeSet, env));
    }

    @Test
    void leafModelWithoutTopModelPathNeedsSwitch()
    {
        V5QuerySet querySet = (V5QuerySet) factory.createNode(101002);
        V5Query query = (V5Query) factory.createNode(101006);
        query.setV5QueryName("q1");
        IXQEQueryNode source = factory.createNode(101007);
        // The source carries only this metadata path, the input the switch decision is based on.
        source.setPropertyValue("metadataPath", "/content/package[@name='P']/model[@name='model']");
        query.addChild(source);
        querySet.addChild(query);
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) factory.createNode(101055);
        // The result definition refers to the query by its name "q1", which is what ties it to the
        // query's source.
        qrd.setRefQueryProperty("q1");
        querySet.addChild(qrd);

        // With that leaf-model path the helper must report that the metadata connection needs
        // switching.
        assertTrue(V5MultiModelsUtil.needToSwitchMetadataConnection(env, querySet));
    }

    @Test
    void memberSetReferencesToItemsMissingFromNewQueryKeepTheirValueSets()
    {
        V5Query query = (V5Query) factory.createNode(101006);
        // The only other child is an empty node, so neither named data item can be found under the
        // query.
        query.addChild(factory.createNode(101009));
        V5BoundMemberSetReference memberSet = (V5BoundMemberSetReference) factory.createNode(201138);
        query.addChild(memberSet);
        HashMap<V5DataItem, HashSet<String>> refs = new HashMap<V5DataItem, HashSet<String>>();
        // Two distinct items, "Region" and "Year", each map to their own one-element value set,
        // "RegionSet" and "YearSet".
        for (String name : new String[] {"Region", "Year"})
        {
            V5DataItem item = (V5DataItem) factory.createNode(101003);
            item.setNameProperty(name);
            HashSet<String> valueSets = new HashSet<String>();
            valueSets.add(name + "Set");
            refs.put(item, valueSets);
        }
        memberSet.setRefDataItemsToValueSets(refs);

        // An anonymous subclass with an instance initializer calls
        // reBindDataItemsInMemberSetReference, reaching it through a subclass of the rule.
        new ReplaceV5QueryWithUnwoundV5Query() {{ reBindDataItemsInMemberSetReference(query); }};

        // If both missing items were rebound to null, the two entries would fold into one null key
        // and the size would be 1, not 2.
        assertEquals(2, memberSet.getRefDataItemsToValueSets().size());
        assertFalse(memberSet.getRefDataItemsToValueSets().containsKey(null));
    }

    @Test
    void olapConstructOverRelationalNestedInAnExpressionIsReported()
    {
        IXQEQueryNode relational = factory.createNode(201031);
        // Marks the innermost node with the flag that checkthrowOLAPFuncOnRelError looks for.
        relational.setPropertyValue(MixedDMRRelUtil.WRAP_VALUE_SUMMARY_FUNCTION, Boolean.TRUE);
        IXQEQueryNode olapConstruct = factory.createNode(201059);
        olapConstruct.addChild(relational);
        IXQEQueryNode outer = factory.createNode(201004);
        outer.addChild(olapConstruct);
        assertTrue(outer.isOfCategory(201120));
        // This checks the premise: the outer node is of category 201120 but not an OLAP construct,
        // so the flagged node sits two levels below the node that is passed in.
        assertFalse(outer.isOfCategories(MixedDMRRelUtil.V5OLAPCONSTRUCT));

        // With true as the last argument, the check has to search through the nested construct and
        // throw.
        assertThrows(XQEOlapUnsupportedQueryException.class,
                () -> MixedDMRRelUtil.checkthrowOLAPFuncOnRelError(env, outer, true));
    }
}
