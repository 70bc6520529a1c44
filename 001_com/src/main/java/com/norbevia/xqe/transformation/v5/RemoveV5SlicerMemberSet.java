package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Transformation that removes the slicer member set node.
 * 
 */
public final class RemoveV5SlicerMemberSet extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5SlicerMemberSet()
   {
      mName = "Remove V5 Filter Expression node.";
      mPassNumbers = new int[]{
         12
      };
      mTypes = new int[]{
         V5NodeTypeEnum.SLICERMEMBERSET
      };
   }

   /**
    * Extract the slicer member set.
    *
    * @param node The slicer member set node.
    * @param environment The planning environment
    */
   public void apply(
      IXQEQueryNode node,
      PlanningEnvironment environment)
   {
      // Extract keeps the slicer's children in place while dropping the wrapper, and runs in the
      // late pass 12.
      node.extract();
   }
}
