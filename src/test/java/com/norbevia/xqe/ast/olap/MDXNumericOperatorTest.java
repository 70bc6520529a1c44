/*
 * Checks that distributing an aggregate over a unary plus produces a new numeric operator node
 * rather than returning the original. The node and its child come from the node factory of a
 * planning environment that QueryPlanner sets up on a request with an EnvironmentFactory.
 */
package com.norbevia.xqe.ast.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** Distributing an aggregate over a numeric operator, as the planner does for calculated measures. */
class MDXNumericOperatorTest
{
  @Test
  void distributesOverUnaryPlus()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    IXQENodeFactory factory = QueryPlanner.setupEnvironment(reqEnv, false).getNodeFactory();
    // The node made by this factory id is cast to MDXNumericOperator, and the next line makes it a
    // unary plus with a single child.
    MDXNumericOperator plus = (MDXNumericOperator) factory.createNode(1084);
    plus.setOperatorProperty(MDXNumericOperator.NUM_OP_UNARY_PLUS);
    plus.addChild(factory.createNode(1089));

    // Called with a null first argument, 0 and an empty list. The result must be a different
    // object that still has exactly one child.
    AbstractMDXNumericValueExpression copy = plus.distributeCogMDXAggregate(null, 0, new ArrayList<>(), factory);

    assertNotSame(plus, copy);
    assertEquals(1, copy.getNumberChildren());
  }
}
