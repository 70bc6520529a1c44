package com.norbevia.xqe.transformation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Skeleton of a transformation with placeholder title, conditions and action.
 */
public final class TransformationTemplate extends Transformation
{
  /**
   * Just the basic information of the Transfromation.
   */
  public TransformationTemplate()
  {
    // The name, pass numbers and node types are the template's placeholders and are to be replaced
    // by a real transformation.
    this.mName = "Put the transformation title here.";
    // Pass 39 is the only pass listed, so the engine offers this transformation only in that pass.
    this.mPassNumbers = new int[]{ 39 };
    // Both listed node types are candidates; the conditions below decide whether either one is
    // acted on.
    this.mTypes = new int[]{ OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };

  }

  /**
   * Where the action happens depends on the transformation.
   * @param queryNode The node where the transformation is applied
   * @param env Planning environment
   */
  @Override
  public void apply(final IXQEQueryNode queryNode, final PlanningEnvironment env)
  {
    IXQENodeFactory nf = env.getNodeFactory();

    // The new node is created empty and gets no children before it replaces the current node.
    IXQEQueryNode workNode = nf.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);

    // Exchange the current node reference to the new node reference.
    queryNode.getParent().exchangeChildNode(queryNode, workNode, true);
  }

   /**
   * Where the condition is checked.
   * @return A boolean value indicating whether the query condition has been satisfied.
   * @param queryNode The node where the transformation is applied
   * @param env Planning environment
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode queryNode, final PlanningEnvironment env)
  {
    XQETrace tracer = env.getTrace();

    // Both conditions always return false, so apply is never reached while the template stays
    // unchanged.
    traceQueryCondition(false, "Message describing query condition not passing reason.", tracer );
    return false;
  }

  /**
   * Where the condition of each node is checked.
   * @return A boolean value indicating whether the transformation is applicable to the given node.
   * @param node The node where the transformation is applied
   * @param env Planning environment
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    XQETrace tracer = env.getTrace();

    traceNodeCondition(false, "Message describing node condition not passing reason.", tracer );
    return false;
  }

  /**
   * Writes the specification element used by this transformation to the trace,
   * with its type, category and the artifact named by the category.
   */
  @Override
  public void dumpSpecificationReferences( XQETrace tracer )
  {
    // A depth of -1 is passed as given; the element is closed right after its three attributes.
    tracer.beginElement( "specification", -1 );
    tracer.attribute( "type", "schema" );
    tracer.attribute( "category", "element" );
    tracer.attribute( "element", "reportMeasure" );
    tracer.endElement();
  }
}
