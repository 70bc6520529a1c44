/*
 * Checks when the intersect rule accepts an intersect of two member sets. Two level member sets of
 * one shell hierarchy are expected to be rejected. A level member set paired with the members of
 * the hierarchy itself is expected to pass.
 */
package com.norbevia.xqe.transformation.olap.optimization.intersect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.metadata.shell.ShellLevel;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqeqte.QTESharedPassNumbers;

class OptimizeIntersectLevelWithHierarchyMendsTest
{
  /**
   * Fields initialize in declaration order, so env must come before factory, which reads from it.
   * time is built with a null dimension.
   */
  private final PlanningEnvironment env = newEnvironment();
  private final IXQENodeFactory factory = env.getNodeFactory();
  private final ShellHierarchy time = new ShellHierarchy("Time", 3, null);

  private static PlanningEnvironment newEnvironment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  private IXQEQueryNode levelMembers(String name, int index)
  {
    BaseLevel level = (BaseLevel) factory.createNode(1065);
    // Every level built here belongs to time, and the index gives its place in it: Year is 1 and
    // Month is 2.
    level.bind(new ShellLevel(name, index, time));
    IXQEQueryNode members = factory.createNode(1040);
    members.addChild(level);
    return members;
  }

  private IXQEQueryNode intersect(IXQEQueryNode first, IXQEQueryNode second)
  {
    IXQEQueryNode intersect = factory.createNode(1038);
    intersect.addChild(first);
    intersect.addChild(second);
    return intersect;
  }

  @Test
  void twoLevelsOfOneHierarchyAreNotTheFirstLevel()
  {
    BaseHierarchy hierarchy = (BaseHierarchy) factory.createNode(1073);
    hierarchy.bind(time);
    IXQEQueryNode hierarchyMembers = factory.createNode(1040);
    hierarchyMembers.addChild(hierarchy);
    OptimizeIntersectLevelWithHierarchy rule = new OptimizeIntersectLevelWithHierarchy(new QTESharedPassNumbers(new int[] { 0 }));

    assertFalse(rule.passesNodeCondition(intersect(levelMembers("Year", 1), levelMembers("Month", 2)), env));
    // This intersect differs from the one above only in its second operand, the members of the
    // hierarchy bound to time. That operand alone turns the expected result from false to true.
    assertTrue(rule.passesNodeCondition(intersect(levelMembers("Year", 1), hierarchyMembers), env));
  }
}
