package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Transformation that removes the V5 property expression node.
 */
public final class RemoveV5PropertyExpr extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5PropertyExpr()
   {
      mName = "Remove V5 property expression node";
      mPassNumbers = new int[]{
         0
      };
      mTypes = new int[]{
         V5NodeTypeEnum.PROPERTYEXPRESSION
      };
   }

   /**
    * Detach the node from the tree.
    *
    * @param node The node
    * @param environment The planning environment
    */
   public void apply(final IXQEQueryNode node,
                     final PlanningEnvironment environment)
   {
      // Detaching discards the property expression and its children; this runs in pass 0 with no
      // condition of its own.
      node.detach();
   }
}
