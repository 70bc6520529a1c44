/*
 * Parses an MDX statement with one calculated member and applies the planner's calculated-member
 * rule to its parsed specification. It then reads the SOLVE_ORDER property from the node that took
 * the specification's place. The test checks that a leading minus survives and a leading plus is
 * dropped.
 */
package com.norbevia.xqe.transformation.mdx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMemberSpecification;
import com.norbevia.xqe.ast.olap.util.MDXParserUtility;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;

/**
 * A calculated member of an MDX statement turned into its run tree node, as the planner does
 * after parsing: a signed SOLVE_ORDER reaches the parser as a factor over the number.
 */
class GenerateXMdxCalculatedMemberTest
{
  /**
   * Finds the specification and records its index under its parent before applying the rule. The
   * property is read at that index afterwards, because the rule can put a new node there.
   */
  private static Object solveOrder(String value)
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    PlanningEnvironment env = QueryPlanner.setupEnvironment(reqEnv, false);
    IXQEQueryNode root = MDXParserUtility.parseMDX("WITH MEMBER [Measures].[M] AS '1', SOLVE_ORDER = " + value
        + " SELECT {[Measures].[M]} ON 0 FROM [C]", env, MDXParserUtility.ParseType.STATEMENT);
    IXQEQueryNode spec = root;
    // Only first children are followed, so the specification must lie on the leftmost path of the
    // parsed tree.
    while (!(spec instanceof ASTMemberSpecification)) {
      spec = spec.getChild(0);
    }
    IXQEQueryNode parent = spec.getParent();
    int index = 0;
    // Compares by identity to find the slot that the rule will fill.
    while (parent.getChild(index) != spec) {
      index++;
    }
    new GenerateXMdxCalculatedMember().apply(spec, env);
    return parent.getChild(index).getPropertyValue("SOLVE_ORDER");
  }

  @Test
  void signedSolveOrderIsKept()
  {
    // Both results are strings: "-2" keeps its sign and "+2" comes back as "2".
    assertEquals("-2", solveOrder("-2"));
    assertEquals("2", solveOrder("+2"));
  }
}
