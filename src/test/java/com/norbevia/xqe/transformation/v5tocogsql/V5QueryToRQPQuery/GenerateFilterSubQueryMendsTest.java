/*
 * Checks that GenerateFilterSubQuery's node condition rejects an IN expression whose list holds
 * data item references to two different queries, Q1 and Q2. The IN node sits under an RQP query,
 * and its first child is the row value constructor on the left of IN. The test expects no single
 * subquery to be formed from references to two queries.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class GenerateFilterSubQueryMendsTest
{
    @Test
    void inListOperandsOfTwoQueryRefsDoNotBecomeOneSubQuery()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();

        // (...) IN ([Q1].[x], [Q2].[y])
        IXQEQueryNode in = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
        in.addChild(factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR));
        // Each entry gives the name parts in order: query name, then item name.
        for (String[] nameParts : new String[][] { { "Q1", "x" }, { "Q2", "y" } })
        {
            V5BoundDataItemReference ref = (V5BoundDataItemReference) factory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
            ref.setNameParts(nameParts);
            // Each reference is flagged as a query reference item before it is appended after the
            // row value constructor.
            ref.setIsQueryRefItem();
            in.addChild(ref);
        }
        // The query node only gives the IN expression a parent; no reference to it is kept.
        factory.createNode(RQPNodeTypeEnum.RQPQUERY).addChild(in);

        assertFalse(new GenerateFilterSubQuery().passesNodeCondition(in, env));
    }
}
