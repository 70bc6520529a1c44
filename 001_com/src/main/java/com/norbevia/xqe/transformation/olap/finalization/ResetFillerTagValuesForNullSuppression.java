package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * This transformation corrects values for filler tags in the case
 * when the query has null suppression on the edges or not 
 * when it is not.
 * 
 *
 */
@SuppressWarnings("nls")
public final class ResetFillerTagValuesForNullSuppression extends Transformation
{

  /**
   *  Constructor
   */
  public ResetFillerTagValuesForNullSuppression()
  {
    mName = "Set filler tag values.";
    mPassNumbers = new int[]{50};
    mTypes = new int[]{ OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
  }

  /**
   * Set the filler tag to the value 1 when edge null suppression
   * is present.  Set the filler tag to the value null when
   * edge null suppression is not present.
   * 
   * {@inheritDoc}
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    MDXCalculatedMemberReference mdxCalcRef =
      (MDXCalculatedMemberReference) node;

    //
    // The MDX NON EMPTY property is present at the edge level.
    // Since we have the target calculated member reference
    // and not the query body, we need to get the closest
    // query body node that the calculated member reference
    // applies to.
    // 
    // Use MDXEdge for now.  We need a way to get the closest
    // query body node that the calculated member reference
    // applies to.
    //
    MDXEdge mdxEdge = (MDXEdge) mdxCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    // A filler reference that is not under an edge fails the node condition, so the edge is not
    // null here.
    boolean mdxNonEmpty = mdxEdge.getMDXNonEmptyProperty();

    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    // The filler value is the first child of the definition; replacing it changes every reference
    // that shares this definition.
    AbstractMDXValueExpression fillerValue = (AbstractMDXValueExpression)
      mdxCalcRef.getDefinition().getChild(0);
    
    // When NON EMPTY is present, there is a possibility that the filler
    // value is currently NULL.  We need to change this to a value
    // so that the row is projected.
    if (mdxNonEmpty && fillerValue.getType() == OLAPNodeTypeEnum.MDX_NULL)
    {
      // Replace the NULL with a value of 1.
      AbstractMDXValueExpression newValue = MDXBuilder.buildMDXNumericConstant(nodeFactory, 1);
      fillerValue.exchange(newValue);
    }

    // When NON EMPTY is *not present, the filler value is reset to NULL.
    if (!mdxNonEmpty && fillerValue.getType() != OLAPNodeTypeEnum.MDX_NULL)
    {
      AbstractMDXValueExpression newValue = (AbstractMDXValueExpression)
        nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
      fillerValue.exchange(newValue);
    }
  }

  /**
   * Check if filler tag is involved
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
  {
    final XQETrace trace = environment.getTrace();

    MDXCalculatedMemberReference mdxCalcRef =
      (MDXCalculatedMemberReference) node;
    if (mdxCalcRef.getDefinition().isFillerTag())
    {
      // The MDX NON EMPTY property is present at the edge level.
      //
      // Since we have the target calculated member reference
      // and not the query body, we need to get the closest
      // query body node that the calculated member reference
      // applies to.
      // 
      // Use MDXEdge for now.  We need a way to get the closest
      // query body node that the calculated member reference
      // applies to.
      //

      MDXEdge mdxEdge = (MDXEdge) mdxCalcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
      // Filler tags outside an edge, for example in a slicer, are not changed.
      if (mdxEdge == null)
      {
        // The target is a filler tag.  But it is not projected.  For example
        // a filler tag used as a slicer.
        traceNodeCondition(false, "The target is a filler tag. It is not projected.", trace);
        return false;
      }
      
      boolean mdxNonEmpty = mdxEdge.getMDXNonEmptyProperty();

      AbstractMDXValueExpression fillerValue = (AbstractMDXValueExpression)
        mdxCalcRef.getDefinition().getChild(0);
      
      // When NON EMPTY is present, there is a possibility that the filler
      // value is currently NULL.  We need to change this to a value
      // so that the row is projected.
      if (mdxNonEmpty && fillerValue.getType() == OLAPNodeTypeEnum.MDX_NULL)
      {
        String traceMsg = "The target is a filler tag. Its value is null and NON EMPTY is applied.";
        // With NON_EMPTY and a NULL value, a filler in the measures dimension stays NULL so that
        // the default measure is used.
        if (mdxCalcRef.getHierarchy().getDimension().isMeasuresDimension())
        {
          final String msg = 
            "The target is a filler tag in the measures dimension.";
          // Do not transform filler tag for measures dimension so that we use the default
          // measure.
          traceNodeCondition(false, msg, trace);
          return false;
        }
        traceNodeCondition(true, "The target is a filler tag. Its value is null and NON EMPTY is applied.", trace);
        return true;
      }

      // When NON EMPTY is *not present, the filler value needs to be reset to NULL.
      if (!mdxNonEmpty && fillerValue.getType() != OLAPNodeTypeEnum.MDX_NULL)
      {
        String traceMsg = "The target is a filler tag. Its value is not null and NON EMPTY is not applied.";
        traceNodeCondition(true, "The target is a filler tag. Its value is not null and NON EMPTY is not applied.", trace);
        return true;
      }
    }
    
    // Otherwise there is no need to modify the query.
    traceNodeCondition(false, "The target MDXCalculatedMemberReference is not a filler tag.", trace);
    return false;
  }

  /**
   * Dump the specification references of this transformation.
   * 
   * {@inheritDoc}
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
