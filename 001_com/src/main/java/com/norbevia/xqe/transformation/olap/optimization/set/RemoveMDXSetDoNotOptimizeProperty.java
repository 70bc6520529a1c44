/*
 * Clears the 'doNotOptimize' marker from MDXSet nodes during pass 41. passesQueryCondition accepts
 * only sets for which doNotOptimizeMDXSetWithinMDXSet() reports true. apply then removes the
 * property whose key is OptimizeMDXSetWithinMDXSet.PROP_STRING_DO_NOT_OPTIMIZE. Because both
 * classes use that one constant, they refer to the same property.
 */
package com.norbevia.xqe.transformation.olap.optimization.set;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation removes the 'doNotOptimize' property from MDXSet nodes
 * that carry it.
 */
public final class RemoveMDXSetDoNotOptimizeProperty extends Transformation
{
   // ----------------------------------------------------------------------------
   // Public Constructors
   // ----------------------------------------------------------------------------

   /**
    * Create a remove 'doNotOptimize' property transformation.
    */
   public RemoveMDXSetDoNotOptimizeProperty()
   {
      mName =  "Remove 'doNotOptimize' property from MDXSet nodes.";
      // The pass number is fixed at 41 here, unlike the transformations built from a
      // QTESharedPassNumbers table.
      mPassNumbers = new int[] { 41 };
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET };
   }


   // ----------------------------------------------------------------------------
   // Public Methods
   // ----------------------------------------------------------------------------

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment env )
   {
      // Only the property is removed; the node and its children stay where they are in the tree.
      node.removeProperty( OptimizeMDXSetWithinMDXSet.PROP_STRING_DO_NOT_OPTIMIZE );
   }

   /**
    * The cast to MDXSet below relies on mTypes limiting the targets to MDX_SET nodes.
    */
   @Override
   public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();

      // Set node has the 'doNotOptimize' property.
      if( ( ( MDXSet )node).doNotOptimizeMDXSetWithinMDXSet() )
      {
         traceQueryCondition( true, "The MDXSet node does contain the 'doNotOptimize'. property", trace );
         return true;
      }
      traceQueryCondition( false, "The MDXSet node does not contain the 'doNotOptimize'. property", trace );
      return false;
   }
}
