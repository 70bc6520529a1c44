package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes the default measure node from an MDX query.
 *
 */
@SuppressWarnings("nls")
public class RemoveQueryDefaultMeasure extends Transformation
{
  /**
   * Constructor
   */
  public RemoveQueryDefaultMeasure()
  {
    mName = "Remove query default measure.";
    mPassNumbers = new int[]{46};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
  }


  /**
   * Remove the default measure node
   *
   * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    // The node condition only passes when this child exists, so the result is not null here.
    IXQEQueryNode cogDefaultMeasure = node.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE);
    cogDefaultMeasure.detach();
  }

  /**
   * Check that the query has a default measure child node.
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
   * 
   * @return true if query default measure should be removed
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    // Fetch the execution context and tracer
    final XQETrace trace = environment.getTrace();

    // Only the first default measure child is tested and later detached; any further ones are left
    // in place.
    IXQEQueryNode cogDefaultMeasure = node.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE);
    
    // Test for a default measure child
    if (cogDefaultMeasure != null)
    {
      traceQueryCondition(true, "The MDXQuery has a CogMDXDefaultMeasure child node.", trace);
      return true;
    }
    else
    {
      traceQueryCondition(false, "The MDXQuery does not have a CogMDXDefaultMeasure child node.", trace);
      return false;
    }
  }

}
