package com.norbevia.xqe.transformation.olap.provider.msas.msas2000;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * RenameDimProperties
 * <P>
 * Description:
 * </P>
 * Rule: rename the generic member property KEY of an edge to MEMBER_KEY.
 * <p>
 */
public final class RenameDimProperties extends ProviderTransformation
{
  /**
   * Constructor.
   */
  public RenameDimProperties()
  {
    super(new String[]{"XO"});
    mName = "Rename generic dimension properties to MSAS specific names";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_EDGE};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    // Cast to edge node
    MDXEdge mdxEdgeNode = (MDXEdge)node;

    // Only the KEY entry on the edge is renamed; other member properties stay the same.
    mdxEdgeNode.replaceMemberProperty("KEY", "MEMBER_KEY");
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    // Get the trace
    XQETrace trace = env.getTrace();

    // Ensure the super class condition passes
    if (!super.passesNodeCondition(node, env))
      return false;

    // Cast to edge node
    MDXEdge mdxEdgeNode = (MDXEdge)node;

    // After the rename KEY is gone, so this check also keeps the rule from running again on the
    // same edge.
    if (!mdxEdgeNode.hasMemberProperty("KEY"))
    {
      traceNodeCondition(false, "The dimension property KEY is not specified.", trace);
      return false;
    }

    traceNodeCondition(true, "Generic dimension property KEY must be renamed to MEMBER_KEY.", trace);
    return true;
  }
}
