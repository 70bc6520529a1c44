package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will remove null suppression from an edge
 * when it is not safe to apply NON_EMPTY on that edge.
 * 
 * Please note customers can override the V5 null suppression 
 * setting in model, so it is important to check if
 * V5 drives suppression or the model governor RWAM_CG_Suppress_Null
 * settings drive suppression before removing null suppression.
 *
 */
@SuppressWarnings("nls")
public final class RemoveUnsafeEdgeNullSuppression extends Transformation
{

  /**
   *  Constructor
   */
  public RemoveUnsafeEdgeNullSuppression()
  {
    mName = "Remove the MDX null suppression property from the MDX Edge.";
    mPassNumbers = new int[]{50};
    mTypes = new int[]{ OLAPNodeTypeEnum.MDX_EDGE };
  }

  /**
   * Apply the transformation, call setMDXNonEmptyProperty(false) and
   * setPowerCubeZeroSuppress(false) on the edge
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    MDXEdge mdxEdge = (MDXEdge) node;
    // Disabling null supression at the edge level.
    mdxEdge.setMDXNonEmptyProperty(false);
    // Both suppression flags are cleared together, as in the cell-iterator rule.
    mdxEdge.setPowerCubeZeroSuppress(false);
  }
  
  /**
   * Check that the edge has the null suppression property set to true.
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment)
   * 
   * @return true if null suppression is found, false if not
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    // Fetch the execution context and tracer
    final XQETrace trace = environment.getTrace();

    MDXEdge mdxEdge = (MDXEdge) node;
    // Check if RWAM_CG_Suppress_Null is set in the model or the query
    // uses the V5 null suppression theme
    MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(
        OLAPNodeTypeEnum.MDX_QUERY);
    // A non-null value means the query hint or the model governor set suppression, whether true or
    // false, so the edge is left alone.
    if (mdxQuery.getSuppressNulls() != null)
    {
      // When not <em>null</em>, it means that it was set in the V5 query string
      // or in the model. If this is set, then we cannot remove it 
      // so return false which means that the transformation does
      // not apply.
      traceNodeCondition(false, "Suppression is driven by either the V5 query hint or the model governor.", trace);
      return false;
    }
    else
    {
      if (mdxEdge.getMDXNonEmptyProperty())
      {
        // If the mdx non empty property is set, then we may possibly remove it.
        traceQueryCondition(true, "The edge have null suppression property set to true.",
          trace);
        return true;
      }
      else
      {
        traceQueryCondition(false, "The edge do not have null suppression property set to true.",
          trace);
        return false;
      }
    }
  }
  
  /**
   * Check if it is unsafe to apply NON_EMPTY on the edge.
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    final XQETrace trace = environment.getTrace();

    MDXEdge mdxEdge = (MDXEdge) node;
    MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(
      OLAPNodeTypeEnum.MDX_QUERY);
	  
    // Relational style queries and DMR cubes keep the NON_EMPTY property
    if (mdxQuery.isRelationalStyleQuery() || mdxQuery.getMDXFrom().getCube().isDMR())
    {
      traceNodeCondition(false, 
        "No need for DMR Cube to remove NON_EMPTY since skipping filler tag.", trace);
      return false;
    }
    // The rule passes when NON_EMPTY is unsafe, so the status is the negation of the edge's safety
    // check.
    boolean status = !mdxEdge.isSafeToApplyNonEmpty();
    
    if (status)
    {
      traceNodeCondition(true,    
        "Remove the PROP_BOOLEAN_MDX_NON_EMPTY property from the MDXEdge.", trace);
    }
    else
    {
      traceNodeCondition(false, 
        "No need to remove the PROP_BOOLEAN_MDX_NON_EMPTY property from the MDXEdge.", trace);
    }
    
    return status;
  }

}
