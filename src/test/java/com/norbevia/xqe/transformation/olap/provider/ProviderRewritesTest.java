/*
 * Builds MDX expression trees with the planner's node factory and applies provider rewrites to
 * them. The tests check the reshaped tree through parent links and node identity. The op, tuple
 * and string helpers each create new nodes, so no node is ever shared between two parents. One
 * environment and factory serve all tests of an instance.
 */
package com.norbevia.xqe.transformation.olap.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.metadata.shell.ShellLevel;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.provider.essbase.FixEssbaseDateTimeValue;
import com.norbevia.xqe.transformation.olap.provider.essbase.direct.ResolveUnSupportedComparisonOperator;

/** Provider rewrites of MDX expressions, applied to the nodes the planner builds. */
class ProviderRewritesTest
{
  /**
   * Field initializers run in textual order, so env must be set before factory reads it.
   */
  private final PlanningEnvironment env = newEnvironment();
  private final IXQENodeFactory factory = env.getNodeFactory();

  private static PlanningEnvironment newEnvironment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  /**
   * Makes a numeric operator with the given code and two operands in order. The tests pair code 0
   * with the subtraction and 1 with the addition named in their comments.
   */
  private IXQEQueryNode op(int operator, IXQEQueryNode left, IXQEQueryNode right)
  {
    MDXNumericOperator op = (MDXNumericOperator) factory.createNode(1084);
    op.setOperatorProperty(operator);
    op.addChild(left);
    op.addChild(right);
    return op;
  }

  /**
   * Wraps one member bound to the given level in a new tuple. Two calls with the same level give
   * two members of one hierarchy.
   */
  private IXQEQueryNode tuple(ShellLevel level)
  {
    BaseMember member = (BaseMember) factory.createNode(1067);
    member.bindLevel(level);
    IXQEQueryNode tuple = factory.createNode(1069);
    tuple.addChild(member);
    return tuple;
  }

  private IXQEQueryNode string(String value)
  {
    MDXStringConstant constant = (MDXStringConstant) factory.createNode(1127);
    constant.setConstantValue(value);
    return constant;
  }

  @Test
  void additionWithSumKeepsEachOtherOperandOnceAndItsSign()
  {
    // ((x - y) + a1) + a2, where a1 and a2 are members of one hierarchy
    ShellLevel level = new ShellLevel("Year", 1, new ShellHierarchy("Time", 2, null));
    IXQEQueryNode x = string("x");
    IXQEQueryNode y = string("y");
    IXQEQueryNode minus = op(0, x, y);
    IXQEQueryNode root = op(1, op(1, minus, tuple(level)), tuple(level));
    // The holder gives root a parent, so the rule can replace root and the test can find the new
    // top through holder.
    IXQEQueryNode holder = factory.createNode(1059);
    holder.addChild(root);

    new ReplaceAdditionWithSum().apply(root, env);

    // (SUM({a1, a2}) + x) - y
    MDXNumericOperator top = (MDXNumericOperator) holder.getChild(0);
    // Top code 0 must have y on its right and x as the right operand of its left child.
    assertEquals(0, top.getOperatorProperty());
    assertSame(y, top.getChild(1));
    assertSame(x, top.getChild(0).getChild(1));
    // The old subtraction node must end up with no children, showing that x and y were moved out,
    // not copied.
    assertEquals(0, minus.getNumberChildren());
  }

  @Test
  void endsWithBecomesRightOfLenWithEachOperandUnderOneParent()
  {
    MDXComparisonOperator endsWith = (MDXComparisonOperator) factory.createNode(1070);
    // The result is checked against a different type code afterwards.
    endsWith.setOperatorType(8);
    IXQEQueryNode left = string("Cameras");
    IXQEQueryNode right = string("ras");
    endsWith.addChild(left);
    endsWith.addChild(right);

    // The rewrite moves left and right into new nodes under the comparison.
    new ResolveUnSupportedComparisonOperator().apply(endsWith, env);

    // Right(left, Len(right)) = right
    IXQEQueryNode rightFn = endsWith.getChild(0);
    assertEquals(1, endsWith.getOperatorType());
    assertSame(left, rightFn.getChild(0));
    // The original right constant must now hang under the second argument of the new function
    // node.
    assertSame(rightFn.getChild(1), right.getParent());
    // The comparison's right side must be a separate node with the same text, because the original
    // right already has a new parent.
    assertNotSame(right, endsWith.getChild(1));
    assertEquals("ras", ((MDXStringConstant) endsWith.getChild(1)).getConstantValue());
  }

  @Test
  void essbaseDateFixLeavesATimeConstantAsItIs()
  {
    // Builds a date-time constant holding a time-only value.
    MDXDateTimeConstant constant = (MDXDateTimeConstant) factory.createNode(1151);
    TimeValue time = DataValueFactory.createTimeValue();
    time.set("10:30:00");
    constant.setConstantValue(time);

    new FixEssbaseDateTimeValue().apply(constant, env);

    // The rule must leave the same TimeValue object in place, not a converted one.
    assertSame(time, constant.getConstantValue());
  }
}
