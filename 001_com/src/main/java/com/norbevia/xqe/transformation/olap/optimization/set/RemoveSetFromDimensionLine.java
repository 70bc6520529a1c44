package com.norbevia.xqe.transformation.olap.optimization.set;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This Transformation removes or substitutes a set from a dimension line.
 */
public final class RemoveSetFromDimensionLine extends Transformation
{
   // ----------------------------------------------------------------------------
   // Public Constructors
   // ----------------------------------------------------------------------------

   /**
    * Create a remove set node on the dimension line transformation.
    */
   public RemoveSetFromDimensionLine()
   {
      mName =  "RemoveSetFromDimensionLine removes an MDXSet from the dimension line.";
      mPassNumbers = new int[] { 41 };
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET };
   }


   // ----------------------------------------------------------------------------
   // Public Methods
   // ----------------------------------------------------------------------------

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment env )
   {
      // This expects exactly one child, which passesQueryCondition has already checked.
      IXQENodeFactory nf = env.getNodeFactory();
      // Check if the child is a tuple.
      if( node.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE ) )
         node.extract();
      else
      {
         // Change the MDXSet into a Tuple
         IXQEQueryNode newNode = nf.createNode( OLAPNodeTypeEnum.MDX_TUPLE );
         // The second argument to exchange is true here; the else branch relies on the set's child
         // moving into the new node.
         node.exchange( newNode, true );
      }
   }

   @Override
   public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();

      if ( !node.validateChildCategories() )
      {
         traceQueryCondition( false, "The target MDXSet node has invalid child nodes.", trace );
         return false;
      }
      // Check if the set is on the dimension line.
      if( node.getParent().getType() != OLAPNodeTypeEnum.MDX_DIMENSIONLINE )
      {
         traceQueryCondition( false, "The target MDXSet node does not is not on the dimension line.", trace );
         return false;
      }
      // Check for one child node.
      if( node.getNumberChildren() != 1 )
      {
         traceQueryCondition( false, "The target MDXSet node doesn't have only one child.", trace );
         return false;
      }
      // Child is not a set.
      if( node.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
      {
         traceQueryCondition( false, "The target MDXSet node has a child which is a set.", trace );
         return false;
      }
      traceQueryCondition( true, "The target MDXSet node is on the dimension line and has only one child.", trace );
      return true;
   }
}
