/*
 * Checks that ConvertDifference turns a DIFFERENCE aggregate in a foreign block into a
 * subtraction. Each side of the subtraction must hold its own copy of the operand, with matching
 * parent links. The data source is a proxy whose capabilities answer "x" to every method returning
 * String and null to anything else.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** A DIFFERENCE aggregate of a foreign block, rewritten as value minus the previous row's value. */
class ConvertDifferenceMendsTest
{
    @Test
    void theOperandStandsOnceUnderEachSideOfTheSubtraction()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        IPlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
        IXQENodeFactory factory = env.getNodeFactory();
        IDataSourceCapabilities caps = (IDataSourceCapabilities) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDataSourceCapabilities.class }, (p, m, a) -> m.getReturnType() == String.class ? "x" : null);
        // The data source answers only getCapabilities. The block is marked foreign and given this
        // source before the rule runs.
        IDataSource ds = (IDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDataSource.class }, (p, m, a) -> m.getName().equals("getCapabilities") ? caps : null);
        SQLAggregate difference = (SQLAggregate) factory.createNode(301034);
        difference.setSubType(SQLAggregate.SubType.DIFFERENCE);
        difference.addChild(factory.createNode(301032));
        difference.addChild(factory.createNode(301041));
        SQLQueryBlock block = (SQLQueryBlock) factory.createNode(301004);
        block.addChild(difference);
        block.setForeign(true);
        block.setDataSource(ds);

        new ConvertDifference().apply(difference, env);

        // After the rewrite the subtraction stands as child 0 of the block in place of the
        // aggregate, and its second child holds the previous-row side.
        IXQEQueryNode subtraction = block.getChild(0);
        IXQEQueryNode previous = subtraction.getChild(1);
        // Each side's first child must point back to its own parent, and the two must be distinct
        // objects, so one node shared under both sides fails.
        assertSame(subtraction, subtraction.getChild(0).getParent());
        assertSame(previous, previous.getChild(0).getParent());
        assertNotSame(subtraction.getChild(0), previous.getChild(0));
    }
}
