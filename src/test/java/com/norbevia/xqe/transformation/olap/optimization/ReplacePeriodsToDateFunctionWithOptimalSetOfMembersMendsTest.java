/*
 * Checks that applying ReplacePeriodsToDateFunctionWithOptimalSetOfMembers to a periods-to-date
 * node leaves that node in place under its parent. The node holds a year level and a month member,
 * both built on shell metadata.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.shell.ShellCube;
import com.norbevia.xqe.metadata.shell.ShellDimension;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.metadata.shell.ShellLevel;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

class ReplacePeriodsToDateFunctionWithOptimalSetOfMembersMendsTest
{
  @Test
  void aCubeThatIsNoLongerThereLeavesThePeriodsToDate()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
    IXQENodeFactory factory = env.getNodeFactory();
    // Time belongs to a shell dimension of a shell cube named Sales. Year is bound at index 1 and
    // the month's level at index 2, both in this one hierarchy.
    ShellHierarchy time = new ShellHierarchy("Time", 2, new ShellDimension("Time", new ShellCube("Sales")));
    BaseLevel year = (BaseLevel) factory.createNode(1065);
    year.bind(new ShellLevel("Year", 1, time));
    BaseMember month = (BaseMember) factory.createNode(1067);
    month.bindLevel(new ShellLevel("Month", 2, time));
    month.bindExternalName("[Time].[2024].[May]");
    IXQEQueryNode periodsToDate = factory.createNode(1075);
    periodsToDate.addChild(year);
    periodsToDate.addChild(month);
    IXQEQueryNode sum = factory.createNode(1060);
    sum.addChild(periodsToDate);

    new ReplacePeriodsToDateFunctionWithOptimalSetOfMembers().apply(periodsToDate, env);

    // assertSame checks identity, so replacing the node, even with an equal copy, fails. The node
    // must remain child 0 of sum.
    assertSame(periodsToDate, sum.getChild(0));
  }
}
