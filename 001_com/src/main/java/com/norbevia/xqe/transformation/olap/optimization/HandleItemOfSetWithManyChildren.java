/*
 * Runs in pass 46 on MDXSetItem nodes and sets the union-all flag on the item's first child. The
 * node condition admits only a child of type MDX_SET that has more than one child and is not yet
 * flagged. After one application, the same item therefore fails the check.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetItem;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Marks the MDXSet under an MDXSetItem as a union-all set when the MDXSet
 * is not one already and has more than one child.
 */
public final class HandleItemOfSetWithManyChildren extends Transformation
{
   public HandleItemOfSetWithManyChildren()
   {
      mName = "Handle MDXSetItem of MDXSet with many children.";
      mPassNumbers = new int[]{46,};
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_SETITEM,};
   }

   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      MDXSetItem mdxSetItem = (MDXSetItem) node;
      // The cast to MDXSet relies on the node condition having already confirmed the child's type.
      // A child of any other set subtype would throw a ClassCastException here.
      MDXSet mdxSet = (MDXSet) mdxSetItem.getChild( 0 );
      mdxSet.setMdxUnionAll( true );
   }

   public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
   {
      XQETrace trace = environment.getTrace();
      MDXSetItem mdxSetItem = (MDXSetItem) node;
      AbstractMDXSet mdxSet = (AbstractMDXSet) mdxSetItem.getChild( 0 );
      // For example, a set with three children and the flag off passes. A single-child set, or one
      // already marked union-all, is left alone.
      if ( mdxSet.getType() == OLAPNodeTypeEnum.MDX_SET
              && ( !((MDXSet) mdxSet).isMdxUnionAll() )
              && mdxSet.getNumberChildren() > 1 )
      {
         traceNodeCondition( true, "The transformation is required.", trace );
         return true;
      }
      else
      {
         traceNodeCondition( false, "The transformation is not required.", trace );
         return false;
      }
   }
}
