/*
 * Wraps the first child of an MDX edge in a new MDXSet for the XO provider in pass 46, unless that
 * child is already an MDXSet or an empty set; passesNodeCondition makes that choice and apply does
 * the wrapping.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2000;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * AddSetToEdge
 * <P>
 * Description: wraps the child of an edge in an MDXSet.
 * </P>
 *
 */
public final class AddSetToEdge extends ProviderTransformation
{
  /**
   * Constructor.
   */
  public AddSetToEdge()
  {
    super(new String[]{"XO"});
    mName = "Add MDXSet to Edge";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_EDGE};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    IXQENodeFactory factory = env.getNodeFactory();

    IXQEQueryNode set = factory.createNode(OLAPNodeTypeEnum.MDX_SET);

    // Only child 0 is wrapped; once it is an MDXSet, the condition below rejects the edge, so
    // later passes do not nest sets.
    node.getChild(0).insertParent(set);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();

    if (!super.passesNodeCondition(node, env))
      return false;

    // Both type checks must fail before a set is added.
    if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_SET)
    {
      if (node.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_EMPTYSET)
      {
        traceNodeCondition(true, "An MDXSet must be added to the edge set.", trace);
        return true;
      }
    }
    // Reached for an MDXSet child and also for a COGMDX_EMPTYSET child, which stays unwrapped.
    traceNodeCondition(false, "The child of the edge is already an MDXSet.",trace);
    return false;
  }
}
