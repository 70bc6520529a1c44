package com.norbevia.xqe.transformation.olap.optimization.set;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * The purpose of this class is to collapse MDXSet nodes nested directly within an
 * MDXSet node into the enclosing set, unless they are flagged as 'doNotOptimize'.
 *
 * <pre>
 * { ..., { [D1].[H1].[Set1] }, ... }  =>  { ..., [D1].[H1].[Set1], ... }
 * </pre>
 */
public final class OptimizeMDXSetWithinMDXSet extends Transformation
{
   // ----------------------------------------------------------------------------
   // Static Public Data Members
   // ----------------------------------------------------------------------------

   public static final String PROP_STRING_DO_NOT_OPTIMIZE = "doNotOptimize";


   // ----------------------------------------------------------------------------
   // Public Constructors
   // ----------------------------------------------------------------------------

   /**
    * Create an optimize MDXSet within MDXSet transformation.
    * 
    * @param tc The shared pass numbers table.
    */
   public OptimizeMDXSetWithinMDXSet( QTESharedPassNumbers tc )
   {
      super( tc );
      // The name doubles as the trace description of the rewrite this transformation performs.
      mName = "Replace { ..., { [D1].[H1].[Set1] }, ... } by { ... , [D1].[H1].[Set1], ... }";
      mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET };
   }


   // ----------------------------------------------------------------------------
   // Public Methods
   // ----------------------------------------------------------------------------

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment env )
   {
      IXQEQueryNode[] c = node.getChildrenOfType( OLAPNodeTypeEnum.MDX_SET );
      // Children are visited from last to first, so extracting one child never shifts the position
      // of a child not yet visited.
      for( int i = c.length; i > 0; --i )
      {
         IXQEQueryNode n = c[i - 1];
         // Only sets not flagged 'doNotOptimize' are collapsed; flagged ones stay nested until the
         // property is removed.
         if( !( (MDXSet)n ).doNotOptimizeMDXSetWithinMDXSet() )
            n.extract();
      }
   }

   @Override
   public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();
      // This condition must use the same flag test as apply, so the transformation fires only when
      // at least one child will actually be collapsed.
      IXQEQueryNode[] c = node.getChildrenOfType( OLAPNodeTypeEnum.MDX_SET );
      for( int i = 0; i < c.length; ++i )
      {
         if ( !(( MDXSet )c[i]).doNotOptimizeMDXSetWithinMDXSet() )
         {
            traceQueryCondition( true, "The MDXSet node contains another MDXSet node that can be collapsed.", trace );
            return true;
         }
      }
      // A set whose nested sets are all flagged 'doNotOptimize' also lands here and is left
      // unchanged.
      traceQueryCondition( false, "The MDXSet node does not contain another MDXSet node.", trace );
      return false;
   }
}
