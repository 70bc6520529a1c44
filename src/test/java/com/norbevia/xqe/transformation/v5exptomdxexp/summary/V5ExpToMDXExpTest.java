/*
 * Tests for rules that turn V5 expressions into MDX expressions, each given a small input built
 * with a fresh environment's node factory and MDXBuilder constants. One test calls a static
 * builder and checks how children are moved into its result; the others check that a rule's
 * condition rejects input that lacks the context the rule expects.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5AggregateTupleClause;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInDetailGroupBody;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5MemberAnalyticFunctionsToMDXExpressions;

/** Rules that turn V5 expressions into MDX expressions, on plain input. */
class V5ExpToMDXExpTest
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
    void rankOrderTakesEveryTupleMember()
    {
        V5AggregateTupleClause tuple = (V5AggregateTupleClause) factory.createNode(201038);
        for (int i = 1; i <= 3; i++)
            tuple.addChild(MDXBuilder.buildMDXNumericConstant(factory, i));
        AbstractMDXValueExpression measure = MDXBuilder.buildMDXNumericConstant(factory, 0);

        AbstractMDXNumericValueExpression order = ConvertV5MemberAnalyticFunctionsToMDXExpressions
                .generateRankOrderValue(null, null, measure, tuple, null, 0, factory);

        // The tuple's members are moved out, not copied, which leaves the tuple empty.
        assertEquals(0, tuple.getNumberChildren());
        // Three tuple members plus the measure give the 4 children under the result's first child.
        assertEquals(4, order.getChild(0).getNumberChildren());
    }

    @Test
    void calculatedMemberOutsideAnySetIsNotTaken()
    {
        // The node has no parent, so no enclosing set exists for the condition to find.
        IXQEQueryNode calcRef = factory.createNode(1013);

        assertFalse(new AssignHierarchyToCalculatedMembersInDetailGroupBody().passesNodeCondition(calcRef, env));
    }

    @Test
    void summaryWhoseSecondChildIsNoWithinClauseIsNotTaken()
    {
        IXQEQueryNode summary = factory.createNode(201032);
        IXQEQueryNode value = factory.createNode(1069);
        // The first child is a value node that wraps one constant.
        value.addChild(MDXBuilder.buildMDXNumericConstant(factory, 1));
        summary.addChild(value);
        // The second child is a plain constant where the condition expects something else, so it
        // must return false.
        summary.addChild(MDXBuilder.buildMDXNumericConstant(factory, 2));

        assertFalse(new ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction().passesNodeCondition(summary, env));
    }
}
