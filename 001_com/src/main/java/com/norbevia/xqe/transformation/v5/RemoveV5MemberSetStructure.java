package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that removes the V5 memberSetStructure
 */
public final class RemoveV5MemberSetStructure extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5MemberSetStructure()
   {
      mName = "Remove the V5 memberSetStructure node.";
      mPassNumbers = new int[]{
         0
      };
      mTypes = new int[]{
         V5NodeTypeEnum.MEMBERSET
      };
   }

   /**
    * Detach the node from the tree and discard it.
    *
    * @param node The node
    * @param environment The planning environment
    */
   public void apply(final IXQEQueryNode node,
                     final PlanningEnvironment environment)
   {
      // Detach drops the whole subtree, unlike extract, so nothing under the structure survives.
      node.detach();
   }
   
   /**
    * The memberSetStructure node can be removed if its parent is the
    * V5 query node, i.e. it is the top most one.
    * 
    * @param node The node
    * @param environment The planning environment
    * @return true if the node can be removed
    */
   public boolean passesQueryCondition(
      final IXQEQueryNode node,
      final PlanningEnvironment environment)
   {
      XQETrace trace = 
         environment.getTrace();
      boolean status = false;
      // A node without a parent would fail here, so this condition assumes the member set
      // structure is never the tree root.
      IXQEQueryNode parent = node.getParent();
      // Only a structure directly under the V5 query qualifies; nested ones fail the condition and
      // stay in place.
      if (parent.getType() != 
             V5NodeTypeEnum.QUERY)
      {
         traceQueryCondition(
            status, 
            "The V5 Member Set node is not the top most one.", 
            trace);
      }
      else
      {
         status = true;
         traceQueryCondition(
            status, 
            "The V5 Member Set node is the top most one.", 
            trace);
      }
      return status;
   }   
}
