/*
 * Calls the private replaceAggOnSharedDimensionWithCaseStmtOnRowID through reflection on a total
 * aggregate that is the second operand of 100 - total(...). The test expects the parent to keep
 * two children, with the literal still first and a CASE expression second. It also expects the
 * original aggregate to end up nested inside that CASE, so the replacement happens in the
 * aggregate's own slot.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class DistributeProjectionsInFactQueriesMendsTest
{
    @Test
    void footerAggregateOnASharedDimensionIsReplacedInItsOwnPlace() throws Exception
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();

        // 100 - total(x for)
        IXQEQueryNode minus = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
        IXQEQueryNode literal = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        minus.addChild(literal);
        V5AggregateFunction total = (V5AggregateFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        total.setSubType(V5AggregateFunctionSubtype.SUBTYPE_TOTAL);
        // The aggregate's children are a literal operand and a break clause, in that order.
        total.addChild(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE));
        total.addChild(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
        minus.addChild(total);

        // the call adjustScopeAggregateOnSharedDimension makes for such a footer aggregate
        Method replace = DistributeProjectionsInFactQueries.class.getDeclaredMethod(
            "replaceAggOnSharedDimensionWithCaseStmtOnRowID", IXQENodeFactory.class, IXQEQueryNode.class,
            V5AggregateFunction.class);
        // The method is private, so it has to be made accessible before invoke.
        replace.setAccessible(true);
        // The parent argument is minus, the aggregate's current parent. Any exception from the
        // method arrives wrapped in InvocationTargetException, which the test lets propagate.
        replace.invoke(new DistributeProjectionsInFactQueries(), factory, total.getParent(), total);

        assertEquals(2, minus.getNumberChildren());
        assertSame(literal, minus.getChild(0));
        assertEquals(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, minus.getChild(1).getType());
        // The CASE found above total is the same object now in the second slot.
        assertSame(minus.getChild(1), total.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP));
    }
}
