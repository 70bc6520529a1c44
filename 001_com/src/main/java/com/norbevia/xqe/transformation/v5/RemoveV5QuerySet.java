package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that removes the V5 query set
 */
public final class RemoveV5QuerySet extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5QuerySet()
   {
      mName = "Remove V5 Query Set";
      mPassNumbers = new int[]{ 1 };
      mTypes = new int[]{ V5NodeTypeEnum.QUERYSET };
   }

   /**
    * Extract the V5 query set node, keeping its children
    *
    * @param node The V5 query set node
    * @param environment The planning environment
    */
   public void apply(final IXQEQueryNode node,
                     final PlanningEnvironment environment)
   {
      // Extract removes only this node and keeps its children in the tree, which is why a single
      // child is required.
      node.extract();
   }

   /**
    * The V5 query set can be removed if it has a parent, has only 1 child
    * and the root is a query set.
    * 
    * @param node The V5 query set node
    * @param environment The planning environment.
    * @return true if the node can be removed.
    */
   public boolean passesNodeCondition(final IXQEQueryNode node, 
                                      final PlanningEnvironment environment)
   {
      XQETrace trace =
         environment.getTrace();
      boolean status = false;
      // The parent check keeps the root from being extracted, and the root type check limits this
      // to trees rooted at a query set.
      if  (node.getParent() != null &&
           node.getNumberChildren() == 1 && 
           environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET)
      {
         status = true;
         traceNodeCondition(
            status,
            "V5 Query Set can be removed.",
            trace);
      }
      else
      {
         traceNodeCondition(
            status,
            "V5 Query Set cannot be removed.",
            trace);
      }

      return status;
   }
}
