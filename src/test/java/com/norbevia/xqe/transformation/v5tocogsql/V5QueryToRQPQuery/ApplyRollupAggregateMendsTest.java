/*
 * Checks that ApplyRollupAggregate does not throw on a footer data item that is a non-projected
 * sort item. The item's only child is a bare data item reference that names no data item. The item
 * sits in the projection list of an RQP query. The rule is applied only when its node condition
 * passes.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class ApplyRollupAggregateMendsTest
{
    @Test
    void nonProjectedSortItemWithoutItsDataItemIsLeftAlone()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        RQPDataItem sortItem = (RQPDataItem) factory.createNode(RQPNodeTypeEnum.RQPDATAITEM);
        sortItem.setIsFooterItem(true);
        sortItem.setIsNonProjectedSortItem();
        // The reference is created without a name or target.
        sortItem.addChild(factory.createNode(V5NodeTypeEnum.DATAITEMREF));
        IXQEQueryNode projections = factory.createNode(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        projections.addChild(sortItem);
        // The query node only gives the projection list a parent; no reference to it is kept.
        factory.createNode(RQPNodeTypeEnum.RQPQUERY).addChild(projections);
        ApplyRollupAggregate rule = new ApplyRollupAggregate();

        // Either result of passesNodeCondition is acceptable; the test fails only on an exception.
        assertDoesNotThrow(() -> {
            if (rule.passesNodeCondition(sortItem, env))
                rule.apply(sortItem, env);
        });
    }
}
