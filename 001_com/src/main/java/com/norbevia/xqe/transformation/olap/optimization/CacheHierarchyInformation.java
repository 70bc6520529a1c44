/*
 * Runs in pass 41 on MDXQuery nodes. For every edge, and then for the query itself, it passes the
 * result of the getter back into the matching setter. The node condition throws on invalid child
 * categories, and it skips a node whose referencedHierarchies property is already set.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Caches the referenced hierarchies of an MDXQuery node and of each of its edges.
 */
public final class CacheHierarchyInformation extends Transformation
{

   public CacheHierarchyInformation()
   {
      mName = "Cache hierarchy information.";
      mPassNumbers = new int[]{41,};
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY,};
   }

   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      MDXQuery mdxQuery = (MDXQuery)node;
      MDXEdge[] edges = mdxQuery.getEdges();
      for( MDXEdge edge : edges )
      {
         // Passing the getter's result back to the setter on the same edge stores the computed
         // hierarchy list on that edge. All edges are handled before the query node.
         edge.setReferencedHierarchies( edge.getReferencedHierarchies() );
      }
      mdxQuery.setReferencedHierarchies( mdxQuery.getReferencedHierarchies() );
   }

   public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
   {
      XQETrace trace = env.getTrace();

      // Are child categories valid?
      // Throw if not.
      node.throwOnInvalidChildCategories();

      // If the property has already been cached, don't do it again.
      if( node.getPropertyValue( "referencedHierarchies" ) != null )
      {
         // Any non-null value of the property stops the transformation here, whatever that value
         // holds.
         traceQueryCondition( false, "The MDXQuery hierarchy information has already been cached.", trace );
         return false;
      }

      traceQueryCondition( true, "The MDXQuery node has valid child categories and can cache hierarchy information.", trace );
      return true;
   }

}
