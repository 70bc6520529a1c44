package com.norbevia.xqe.transformation.olap.optimization.set;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * The purpose of this class is to remove an MDXSet node whose only child
 * is itself a set.
 */
public final class RemoveRedundantMDXSet extends Transformation
{
   // ----------------------------------------------------------------------------
   // Public Constructors
   // ----------------------------------------------------------------------------

   /**
    * Create a remove redundant set transformation.
    * 
    * @param tc The shared pass numbers table.
    */
   public RemoveRedundantMDXSet( QTESharedPassNumbers tc )
   {
      super( tc );
      // This trace name differs from the class name; traces show this name, not the class name.
      mName = "Optimize MDXSet Within MDXUnion";
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET };
   }


   // ----------------------------------------------------------------------------
   // Public Methods
   // ----------------------------------------------------------------------------

   /**
    * Remove the redundant set from MDXSet
    *
    */
   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment env )
   {
      // Extracting the node keeps its single child in its place, so the child set takes the
      // parent's position.
      node.extract();
   }

   /**
    * Only if the node contains only one child, the child is an AbstractMDXSet 
    * then the redundant set node can be removed.
    * 
    */
   @Override
   public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();

      // Invalid children are rejected first so the child count and category tests below work on a
      // well-formed node.
      if ( !node.validateChildCategories() )
      {
         traceQueryCondition( false, "The target MDXSet node has invalid child nodes.", trace );
         return false;
      }
      // Set node has only one child which is AbstractMDXSet
      if(( node.getNumberChildren() == 1 ) && node.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
      {
         traceQueryCondition( true, "The target MDXSet node is redundant and can be removed.", trace );
         return true;
      }

      traceQueryCondition( false, "The target MDXSet node does not have a single AbstractMDXSet child node.", trace );
      return false;
   }
}
