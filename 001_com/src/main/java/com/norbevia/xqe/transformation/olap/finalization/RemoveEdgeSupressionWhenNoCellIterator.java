package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation will remove null suppression from an edge
 * when the edge has the null suppression property set to true
 * and the query has no V5 cell iterator.
 * 
 * Please note customers can override the V5 null suppression 
 * setting in model, so it is important to check if
 * V5 drives suppression or the model governor RWAM_CG_Suppress_Null
 * settings drive suppression before removing null suppression.
 *
 */
@SuppressWarnings("nls")
public final class RemoveEdgeSupressionWhenNoCellIterator extends Transformation
{

  /**
   *  Constructor
   */
  public RemoveEdgeSupressionWhenNoCellIterator()
  {
    mName = "Remove Edge Null Suppression (NON_EMPTY) when no V5 cell iterator.";
    mPassNumbers = new int[]{50};
    mTypes = new int[]{ OLAPNodeTypeEnum.MDX_EDGE };
  }

  /**
   * Apply the transformation:
   * <ul>
   *   <li>disable NON_EMPTY at the edge level.</li>
   * </ul>
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode, PlanningEnvironment)
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    MDXEdge mdxEdge = (MDXEdge) node;
    // Null suppression is found and can be removed.
    mdxEdge.setMDXNonEmptyProperty(false);
    // Both the MDX NON EMPTY flag and the PowerCube zero-suppress flag are cleared, so the edge
    // keeps neither form of suppression.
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
    // The edge is assumed to sit under an MDXQuery ancestor; if it has none, the isDMR call fails
    // with a null dereference.
    MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    // DMR cubes are excluded here, before the edge flag is checked, so their suppression is never
    // removed by this rule.
    if (mdxQuery.isDMR())
    {
      // Always disallow removal for dmr cube.
      traceQueryCondition(false, "Is DMR.", trace);
      return false;
    }
    
    boolean res = false; 
    // Only edges that currently carry NON_EMPTY qualify; the node condition decides whether
    // removal is allowed.
    if (mdxEdge.getMDXNonEmptyProperty())
    {
      // If the mdx non empty property is set, then we may possibly remove it.
      res = true;
      traceQueryCondition(res, "The edge have null suppression property set to true.",
        trace);
    }
    else
    {
      traceQueryCondition(res, "The edge do not have null suppression property set to true.",
        trace);
    }

    return res;
  }
  
  /**
   * Check that the query has no cell iterator.  If so we can remove null suppression
   * if it's not driven by V5 null suppression query hint or model governor settings.
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    final XQETrace trace = environment.getTrace();

    MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(
      OLAPNodeTypeEnum.MDX_QUERY);
    // A suppression requested by the query hint or the model governor must survive, so it is
    // checked before the cell iterator test.
    if (mdxQuery.isSuppressNulls())
    {
      // This query in question has null suppression required by the V5 null suppression
      // hint or the model setting RWAM_CG_Suppress_Null.
      traceNodeCondition(false, "Suppression required by V5 suppress query hint or model governor.", trace);
      return false;
    }
    // The cell iterator is looked for above the MDXQuery, not below it; if one encloses the query,
    // the edge suppression stays.
    if (mdxQuery.getAncestorOfType(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL) != null)
    {
      // If there is a cell iterator, the null suppression on the edge is kept.
      traceNodeCondition(false, "The MDX Query has a cell iterator.", trace);
      return false;
    }

    traceNodeCondition(true, 
      "Null suppression set on one edge and the query has no cell iterator.", trace);
    return true;
  }
  
  /**
   * Dump the specification references of this transformation.
   * 
   * @see com.norbevia.xqe.query.engine.Transformation#dumpSpecificationReferences(com.norbevia.xqe.trace.XQETrace)
   */
  @Override
  public void dumpSpecificationReferences(final XQETrace trace)
  {
    trace.beginElement("specification", -1);
      trace.attribute("type", "schema");
      trace.attribute("category", "element");
      trace.attribute("element",  "V5EdgeSuppression");
    trace.endElement();
    
  }
}
