package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Transformation to process the suppressions for a simple list report: the
 * V5SuppressNested node is removed and null visual suppression is set on the
 * parent V5Edge node if its nulls property is true.
 * <p>
 * Here is an example of a node supported by this transformation:
 * 
 * <pre>
 * -- &lt;suppressions&gt;&lt;suppressNulls&gt;true&lt;/suppressNulls&gt;&lt;suppressMissing&gt;true&lt;/suppressMissing&gt;&lt;/suppressions&gt;
 *    -- &lt;suppressNested&gt;&lt;suppressNulls&gt;true&lt;/suppressNulls&gt;&lt;suppressMissing&gt;true&lt;/suppressMissing&gt;&lt;/suppressNested&gt;
 *    -- &lt;suppressNested&gt;&lt;suppressNulls&gt;true&lt;/suppressNulls&gt;&lt;suppressMissing&gt;true&lt;/suppressMissing&gt;&lt;/suppressNested&gt;
 * </pre>
 * 
 * is equivalent to processed query of:
 * 
 * <pre>
 * -- &lt;edges&gt;
 *    -- &lt;suppressions&gt;&lt;suppressNulls&gt;true&lt;/suppressNulls&gt;&lt;suppressMissing&gt;true&lt;/suppressMissing&gt;&lt;/suppressions&gt;
 * </pre>
 * 
 * Thus we have
 * <ul>
 * <li>Transfers the nulls property from V5SuppressNested to V5Edge and
 * suppresses the nulls on the edge if the value is true.</li>
 * </ul>
 */
public final class PropagateEdgeSuppressionForSimpleListReport extends AbstractV5ToCogMDXTransformation
{
  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public PropagateEdgeSuppressionForSimpleListReport()
  {
    mName = "Process V5 Edge Suppression for simple list report when null suppression is true.";
    mPassNumbers = new int[] { 2 };
    // The matched node is the suppressNested node under an edge; this runs once in pass 2.
    mTypes = new int[] { V5NodeTypeEnum.EDGESUPPRESSION };
  }

  // -------------------------------------
  // Transformation Implementation
  // --------------------

  /**
   * @param node IXQEQueryNode
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // The parent is read before extract, because after extract the node may no longer reach the
    // edge; the cast assumes the parent is a V5Edge.
    V5Edge v5Edge = (V5Edge) node.getParent();
    node.extract();

    // Turn on null visual suppression on the V5Edge node if the
    // suppression value of nulls is true.
    if ((Boolean) node.getPropertyValue("nulls"))
    {
      v5Edge.setNullVisualSuppression();
    }
  }
}
