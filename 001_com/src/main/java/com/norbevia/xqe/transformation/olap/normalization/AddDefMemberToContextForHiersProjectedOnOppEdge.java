package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Adds the default member of hierarchies projected on the edges to the context of the edge's set.
 */
public final class AddDefMemberToContextForHiersProjectedOnOppEdge extends Transformation
{
   public static final String PROPERTY_TRANSFORMATION_APPLIED =
      "AddDefMemberToContextForHierarchiesProjectedOnOppositeEdgeApplied";

   /**
    * Constructor.
    */
   public AddDefMemberToContextForHiersProjectedOnOppEdge()
   {
      mName = "Add Default Member To Context For Hierarchies Projected On Opposite Edge.";
      mPassNumbers = new int[]{5};
      // Triggered on edge nodes; each edge receives the default members of all edges, its own
      // included.
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_EDGE};
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory factory = environment.getNodeFactory();
      boolean bLockeTNodeAddMemberToContext = false;
      
      // Get the query node.
      MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
  

      MDXEdge edges[] = mdxQuery.getEdges();
      for(int i = 0 ; i < edges.length ; i++)
      {
         MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
         for(int j = 0 ; j < edgeHierInfo.getNumProjectedHierarchies() ; j++)
         {
            IHierarchy hierarchy = edgeHierInfo.getProjectedHierarchy(j);
            if(hierarchy.getDimension().isMeasuresDimension())
            {
               // For  Measures dimension, we can't use the default member of the hierarchy.  We can't 
               // override a calculation's default member by adding the default member to the context of the 
               // query. 
               continue;
            }
            else
            {
               // Build the node
               MDXDefaultMember mdxDefaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, hierarchy);
               
               // Now add the member to the Edge.  Use a helper method that deals with the MDXTuple.
               MDXBuilder.insertTNodeAddMemberToContext( factory, (AbstractMDXSet)node.getChild(0), mdxDefaultMember);
               bLockeTNodeAddMemberToContext = true;
            }
         }
      }

      // Mark this tranformation as being completed.
      node.setPropertyValue(PROPERTY_TRANSFORMATION_APPLIED, Boolean.TRUE);   
      if(bLockeTNodeAddMemberToContext)
         environment.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
   }


   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      // Make sure this transformation is only applied once.
      if(node.getPropertyValue(PROPERTY_TRANSFORMATION_APPLIED) == Boolean.TRUE)
      {
         traceNodeCondition(false, "The transformation was already applied to this node.", trace);
         return false;
      }
      
      // Validate the children of the node.
      node.throwOnInvalidChildCategories();
      traceNodeCondition(true, "The transformation has not yet been applied to this node.", trace);
      return true;
   }
}
