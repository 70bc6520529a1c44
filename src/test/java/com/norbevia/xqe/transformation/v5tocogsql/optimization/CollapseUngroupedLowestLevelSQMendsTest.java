/*
 * Checks CollapseUngroupedLowestLevelSQ on the default summary query of a root query named Q. The
 * summary item m holds an expression made of two total aggregates, and root items a and b each
 * hold a reference to m. After apply, each user's expression is expected to contain two
 * aggregates, and every one of them must have a for clause. This covers both users, not only the
 * first to be processed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;

class CollapseUngroupedLowestLevelSQMendsTest
{
    @Test
    void everyAggregateOfAnItemReferencedTwiceGetsAForClause()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();

        RQPQuery root = (RQPQuery) factory.createNode(RQPNodeTypeEnum.RQPQUERY);
        root.setName("Q");
        // The summary query comes from root, so the two queries are related before any items are
        // added.
        RQPSummaryQuery summaryQuery = root.createDefaultSummaryQuery(env);
        // total(1) - total(2), referenced by two projections of the root query
        IXQEQueryNode expression = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
        for (int i = 0; i < 2; i++)
        {
            V5AggregateFunction total = (V5AggregateFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            total.setSubType(V5AggregateFunctionSubtype.SUBTYPE_TOTAL);
            // Each total has one literal operand and no for clause yet.
            total.addChild(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE));
            expression.addChild(total);
        }
        RQPDataItem item = RQPDataItem.create(env, "m");
        item.addChild(expression);
        // m is projected by the summary query only, not by root.
        summaryQuery.addToProjectionList(env, item);
        RQPDataItem[] users = { RQPDataItem.create(env, "a"), RQPDataItem.create(env, "b") };
        for (RQPDataItem user : users)
        {
            // Each user references m through its own RQPDataItemRef, so m is referenced twice.
            user.addChild(RQPDataItemRef.create(env, item));
            root.addToProjectionList(env, user);
        }

        new CollapseUngroupedLowestLevelSQ().apply(summaryQuery, env);

        for (RQPDataItem user : users)
        {
            // Collects the aggregates now reachable in this user's expression; exactly two are
            // expected for each user.
            IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(user.getExpression());
            assertEquals(2, aggregates.length);
            for (IXQEQueryNode aggregate : aggregates)
            {
                assertNotNull(((V5AggregateFunction) aggregate).getForClause());
            }
        }
    }
}
