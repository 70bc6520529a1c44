/*
 * Builds small expression trees with the planning environment's node factory and runs DMR rewrites
 * or checks on them. The first test applies a count-replacing rule to a node inside a comparison
 * and checks that the comparison's operand order survives. The second checks that a conversion
 * test reports false for a filter joining a set condition and a two-member tuple. Each test gets a
 * new environment from the helper.
 */
package com.norbevia.xqe.transformation.dmr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** DMR expression rewrites that the planner applies to filters and calculations. */
class DMRFilterRewriteTest
{
    /**
     * Wires a new EnvironmentFactory into a fresh request environment before the planner sets it
     * up. Each call yields a separate environment, so tests share no planner state.
     */
    private static PlanningEnvironment environment()
    {
        RequestEnvironment reqEnv = new RequestEnvironment();
        reqEnv.setEnvFactory(new EnvironmentFactory());
        return QueryPlanner.setupEnvironment(reqEnv, false);
    }

    /** count(measure for ...) > 5 keeps the measure on the left once the count is replaced. */
    @Test
    void countReplacedByMeasureKeepsItsOperandPosition()
    {
        PlanningEnvironment env = environment();
        IXQENodeFactory factory = env.getNodeFactory();
        // The cast requires the factory to return a V5BoundModelIdentifier for this code;
        // otherwise a ClassCastException ends the test.
        V5BoundModelIdentifier measure = (V5BoundModelIdentifier) factory.createNode(201116);
        measure.setMetadata(new MeasureWrapper());
        V5ValueSummaryFunction count = (V5ValueSummaryFunction) factory.createNode(201031);
        count.setSubType(2);
        // The count gets the measure as its first child and another node as its second.
        count.addChild(measure);
        count.addChild(factory.createNode(201037));
        IXQEQueryNode five = factory.createNode(201026);
        IXQEQueryNode comparison = factory.createNode(201013);
        // The count sits at index 0 and the constant at index 1. The rule is applied to the count,
        // so it must replace that node inside this parent.
        comparison.addChild(count);
        comparison.addChild(five);

        new SubstituteCountWithForClauseWithMeasureWrapper().apply(count, env);

        // assertSame requires the very measure node at index 0, not a copy, with the constant
        // still at index 1.
        assertSame(measure, comparison.getChild(0));
        assertSame(five, comparison.getChild(1));
    }

    /** A set under a plain comparison does not stop the check of a later multi-member tuple. */
    @Test
    void filterWithSetAndUnsupportedTupleIsNotConvertible()
    {
        IXQENodeFactory factory = environment().getNodeFactory();
        IXQEQueryNode set = factory.createNode(201101);
        set.addChild(factory.createNode(201026));
        IXQEQueryNode in = factory.createNode(201011);
        in.addChild(factory.createNode(201026));
        in.addChild(set);
        IXQEQueryNode tuple = factory.createNode(201110);
        tuple.addChild(factory.createNode(201026));
        tuple.addChild(factory.createNode(201026));
        // The and node takes the in condition first and the two-child tuple second, so the check
        // must go past the set to reach the tuple.
        IXQEQueryNode and = factory.createNode(201003);
        and.addChild(in);
        and.addChild(tuple);
        IXQEQueryNode filter = factory.createNode(101008);
        filter.addChild(and);

        // The check must return false when given the filter root above the whole tree.
        assertFalse(DMRUtilities.allOLAPFunctionsCanBeConvertedToRelationalExpr(filter));
    }
}
