/*
 * Checks the static generateForecastTuple when the context clause holds a member of Time, the same
 * hierarchy as the modeled set. The test expects that member to be moved out of the context and to
 * become the only member of the forecast tuple. The first argument is null and no rule instance is
 * created.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

class ConvertV5MemberForecastToMDXForecastMendsTest
{
  @Test
  void contextMemberOnTheModeledHierarchyJoinsTheForecastTuple()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
    IXQENodeFactory factory = env.getNodeFactory();
    ShellHierarchy time = new ShellHierarchy("Time", 3, null);

    // The modeled set holds Time's default member, built as a separate node from contextMember.
    AbstractMDXSet modeledSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXDefaultMemberExpr(factory, time));
    V5AggregateTupleClause context = (V5AggregateTupleClause) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE);
    IXQEQueryNode contextMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, time);
    // The context clause starts with this one child.
    context.addChild(contextMember);
    MDXTuple forecastTuple = (MDXTuple) factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);

    ConvertV5MemberForecastToMDXForecast.generateForecastTuple(null, modeledSet, forecastTuple, context, factory);

    // The context is left with no children and the tuple holds the very same node object, so the
    // member was moved rather than copied.
    assertEquals(0, context.getNumberChildren());
    assertEquals(1, forecastTuple.getNumberChildren());
    assertSame(contextMember, forecastTuple.getChild(0));
  }
}
