/*
 * Removes V5 edge nodes that have no children. passesNodeCondition passes only for a childless
 * edge and traces either outcome; apply then detaches the node from the tree. The rule runs only
 * in pass 0 and only on EDGE nodes.
 */
package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * Rule for removing empty V5 Edge (Columns, Rows) from the Query.
 * 
 */
public final class RemoveEmptyEdge extends Transformation
{
   /** 
    * {@inheritDoc}
    */
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // Destroy sub-tree.
      node.detach();
   }

   /**
    * Checks the following conditions:
    * - no child.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=false;
      
      // Any child, whatever its type, keeps the edge in the query.
      if(node.getNumberChildren()==0)
         traceNodeCondition(passed=true, "The V5 edge is empty.", trace);
      else
         traceNodeCondition(passed, "The V5 edge is not empty.", trace);
      
      return passed;
   }
   
   /**
    * Construct a RemoveEmptyEdge.
    */
   public RemoveEmptyEdge()
   {
      mName = "Remove V5 Edge node when the edge is empty.";
      mPassNumbers = new int[] {0 };
      mTypes = new int[] { V5NodeTypeEnum.EDGE };
   }
}
