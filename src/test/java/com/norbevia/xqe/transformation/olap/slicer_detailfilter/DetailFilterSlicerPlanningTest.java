/*
 * Builds MDX queries over a shell cube with two hierarchies. It checks how the OLAP planner treats
 * a member filter on one hierarchy and a nest on an edge. One test asks a validation rule whether
 * its node condition holds. The other asks a utility which sets of a nest belong to a given
 * hierarchy.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellCube;
import com.norbevia.xqe.metadata.shell.ShellDimension;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.EnvironmentFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.application.DFSLAggrUtil;
import com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation.ValidateDetailFilterTiming;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

/** Member detail filters and slicers as the OLAP planner classifies and applies them. */
class DetailFilterSlicerPlanningTest
{
  private final PlanningEnvironment env = environment();
  private final IXQENodeFactory factory = env.getNodeFactory();
  /**
   * Both hierarchies belong to dimensions of this one cube, and each test instance builds its own.
   */
  private final ShellCube cube = new ShellCube("Sales");
  private final IHierarchy products = new ShellHierarchy("Products", 1, new ShellDimension("Products", cube));
  private final IHierarchy years = new ShellHierarchy("Years", 1, new ShellDimension("Years", cube));

  private static PlanningEnvironment environment()
  {
    RequestEnvironment reqEnv = new RequestEnvironment();
    reqEnv.setEnvFactory(new EnvironmentFactory());
    return QueryPlanner.setupEnvironment(reqEnv, false);
  }

  @Test
  void hierarchicalFilterBeforeAutoAggregationHasItsTimingToggled()
  {
    MDXQuery query = (MDXQuery) factory.createNode(1002);
    TNodeMDFOnSingleHierarchy mdf = (TNodeMDFOnSingleHierarchy) factory.createNode(1093);
    // Members of products are tested against a set holding products' default member.
    CogMDXIn in = (CogMDXIn) factory.createNode(1029);
    in.addChild(MDXBuilder.buildMDXMembersExpr(factory, products));
    in.addChild(MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXDefaultMemberExpr(factory, products)));
    // The in node is marked normalized before it goes under the filter node.
    in.setNormalized();
    mdf.addChild(in);
    query.addChild(mdf);
    // The hierarchy is recorded on the filter node once the tree is built.
    mdf.addCorrelatedHierarchy(products);

    // The node condition must accept the filter node as it sits under the query.
    assertTrue(new ValidateDetailFilterTiming().passesNodeCondition(mdf, env));
  }

  @Test
  void nestOfASingleCalculatedMemberIsAGroupDetailSet()
  {
    MDXQuery query = (MDXQuery) factory.createNode(1002);
    MDXEdge edge = (MDXEdge) factory.createNode(1006);
    query.addChild(edge);
    AbstractMDXSet nest = (AbstractMDXSet) factory.createNode(1026);
    // Builds a set holding one calculated member on products. The member is called "_C", uses a
    // fresh expression node and takes the cube calculation solve order.
    AbstractMDXSet calcSet = MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXCalculatedMemberReference(
        factory, query, products, "_C", (AbstractMDXNode) factory.createNode(1089), SolveOrderUtil.getCubeCalcSolveOrder()));
    nest.addChild(calcSet);
    nest.addChild(MDXBuilder.buildMDXSetExpr(factory, MDXBuilder.buildMDXDefaultMemberExpr(factory, years)));
    // The nest joins the calculated set with a set of years' default member, under an edge inside
    // the query.
    edge.addChild(nest);

    // For products, the result must be a one-element array equal to calcSet, so the years set is
    // left out.
    assertArrayEquals(new AbstractMDXSet[] { calcSet }, DFSLAggrUtil.getGroupNestDetailSets(edge, products));
  }
}
