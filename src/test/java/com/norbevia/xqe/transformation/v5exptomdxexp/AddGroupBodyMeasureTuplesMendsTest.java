/*
 * Checks AddGroupBodyMeasureTuples on a group body measure tuple whose own group sits inside a
 * report summary. The tree is built bottom up. The calculated value's tuple holds the Measures
 * default member, and a Products calculated member reference wraps that value. The tuple's group
 * is nested as the summary's second set, and the summary hangs from an edge of the query. The test
 * expects apply to mark the summary as projecting details only and to add a second member to the
 * calculated value's tuple.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

class AddGroupBodyMeasureTuplesMendsTest
{
  /**
   * JUnit by default creates a new instance for each test method, so each test gets a fresh
   * environment through this initialiser.
   */
  private final PlanningEnvironment env = newEnvironment();
  /**
   * Field initialisers run in declaration order, so env must stay declared above this line or env
   * would still be null here.
   */
  private final IXQENodeFactory factory = env.getNodeFactory();

  private static PlanningEnvironment newEnvironment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  /**
   * Creates a node of the given type with exactly one child.
   */
  private IXQEQueryNode node(int type, IXQEQueryNode child)
  {
    IXQEQueryNode node = factory.createNode(type);
    node.addChild(child);
    return node;
  }

  @Test
  void reportSummaryEnclosingTheTuplesGroupIsTheAncestorGroup()
  {
    ShellHierarchy products = new ShellHierarchy("Products", 3, null);
    ShellHierarchy measures = new ShellHierarchy("Measures", 1, null);
    MDXQuery query = (MDXQuery) factory.createNode(OLAPNodeTypeEnum.MDX_QUERY);

    // the group body measure's own group, as TransformNonDetailGroupBodyValue builds it
    IXQEQueryNode calcTuple = node(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE, MDXBuilder.buildMDXDefaultMemberExpr(factory, measures));
    AbstractMDXNode calcValue = (AbstractMDXNode) node(OLAPNodeTypeEnum.MDX_VALUE, calcTuple);
    IXQEQueryNode tuple = node(OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE,
        MDXBuilder.buildMDXCalculatedMemberReference(factory, query, products, "_CM", calcValue, 0));
    IXQEQueryNode ownGroup = node(OLAPNodeTypeEnum.COGMDX_GROUP, node(OLAPNodeTypeEnum.MDX_SET, tuple));
    // its value set became a report summary, the outermost node of the edge
    CogMDXGroup summary = (CogMDXGroup) node(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY,
        node(OLAPNodeTypeEnum.MDX_SET, MDXBuilder.buildMDXCurrentMemberExpr(factory, products)));
    // Added after construction, so the set holding ownGroup follows the set of the Products
    // current member.
    summary.addChild(node(OLAPNodeTypeEnum.MDX_SET, ownGroup));
    query.addChild(node(OLAPNodeTypeEnum.MDX_EDGE, summary));

    // Before apply calcTuple has one child, the Measures default member.
    new AddGroupBodyMeasureTuples().apply(tuple, env);

    assertTrue(summary.projectDetailsOnly());
    // Two children means apply added exactly one member to the tuple.
    assertEquals(2, calcTuple.getNumberChildren());
  }
}
