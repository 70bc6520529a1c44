/*
 * Removes cube calculated default member nodes from the query tree by detaching each matched node
 * during pass 52, with no further checks in this class.
 */
package com.norbevia.xqe.transformation.olap.finalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * This rule removes the cube calculated default member references.
 */
public class RemoveCubeCalculatedDefaultMember extends Transformation
{
    /**
    * Default constructor.
    */
   public RemoveCubeCalculatedDefaultMember()
   {
       mName = "Remove cube default members.";
       mPassNumbers = new int[]{52};
       mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER};
   }

   @Override
   public void apply(final IXQEQueryNode target,
           final PlanningEnvironment planEnv)
   {
       // Nothing is put in the node's place, so its parent simply loses this child.
       target.detach();
   }      
}
