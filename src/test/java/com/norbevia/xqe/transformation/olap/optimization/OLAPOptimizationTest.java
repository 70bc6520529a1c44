/*
 * Builds OLAP expression trees with the planner's node factory and runs optimization rules on a
 * node inside a larger tree. One test checks that a summary rewrite keeps the summary on the left
 * of its parent operator. The other checks that a node condition rejects an Item call nested in a
 * tuple of a set. The environment and factory come from the constructor.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/** OLAP plan rewrites on plain expression trees, built with the planner's node factory. */
class OLAPOptimizationTest
{
  private final PlanningEnvironment env;
  private final IXQENodeFactory factory;

  /**
   * JUnit creates a new instance for each test method by default, so each test gets its own
   * environment and factory.
   */
  OLAPOptimizationTest()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    env = QueryPlanner.setupEnvironment(reqEnv, false);
    factory = env.getNodeFactory();
  }

  /**
   * Builds a numeric constant holding a boxed Integer. Each call returns a new node.
   */
  private MDXNumericConstant constant(int value)
  {
    MDXNumericConstant c = (MDXNumericConstant) factory.createNode(1064);
    c.setConstantValue(Integer.valueOf(value));
    return c;
  }

  /** Sum(Except(Members, Set)) - 5 must stay (Sum(Members) - Sum(Set)) - 5, not 5 - (...). */
  @Test
  void summaryOfOthersKeepsItsOperandPosition()
  {
    MDXNumericOperator minus = (MDXNumericOperator) factory.createNode(1084);
    minus.setOperatorProperty(MDXNumericOperator.NUM_OP_MINUS);
    MDXSummaryFunction sum = (MDXSummaryFunction) factory.createNode(1060);
    sum.setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
    IXQEQueryNode except = factory.createNode(1032);
    except.addChild(factory.createNode(1040));
    except.addChild(factory.createNode(1039));
    sum.addChild(except);
    MDXNumericConstant five = constant(5);
    // The summary sits at index 0 and the constant at index 1, the order that must survive the
    // rewrite.
    minus.addChild(sum);
    minus.addChild(five);

    // The rule is applied to the summary, not to the operator, so the replacement happens inside
    // the operator's child list.
    new OptimizeSummaryOfOthers().apply(sum, env);

    assertEquals(2, minus.getNumberChildren());
    // Index 0 must now hold a node of the same type code as the operator itself, and the original
    // constant must remain at index 1.
    assertEquals(1084, minus.getChild(0).getType());
    assertSame(five, minus.getChild(1));
  }

  /** An Item() on an empty set, taken inside a tuple of a set, is not replaced by Null. */
  @Test
  void tupleItemInsideATupleOfASetIsKept()
  {
    IXQEQueryNode set = factory.createNode(1039);
    IXQEQueryNode tuple = factory.createNode(1069);
    IXQEQueryNode tupleItem = factory.createNode(1055);
    IXQEQueryNode setItem = factory.createNode(1054);
    setItem.addChild(factory.createNode(1039));
    setItem.addChild(constant(0));
    tupleItem.addChild(setItem);
    tupleItem.addChild(constant(0));
    tuple.addChild(tupleItem);
    // Nests the nodes as set, then tuple, then tuple item, then set item. The set item holds an
    // empty set node and a constant 0.
    set.addChild(tuple);

    // The rule's node condition must reject the tuple item, so the rule would not fire on it.
    assertFalse(new ReplaceVETupleItemOnSetItemOnEmptySetWithNull().passesNodeCondition(tupleItem, env));
  }
}
