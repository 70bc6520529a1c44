package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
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

import java.util.List;

/**
 * Adds the default member of hierarchies projected on the opposite edge to the context of the
 * aggregate's set expression.
 */
public final class AddDefMemberToContextForAggregates extends Transformation
{
   /**
    * Property set on the node by apply; passesNodeCondition checks it so the transformation runs
    * once per node.
    */
   public static final String PROPERTY_TRANSFORMATION_APPLIED = "AddDefMemberToContextForAggregatesApplied";

   /**
    * Constructor.
    */
   public AddDefMemberToContextForAggregates()
   {
      mName = "Add Default Member To Context Of Aggregate Set For Hierarchies Projected On Opposite Edge.";
      mPassNumbers = new int[]{5};
      // The trigger types; 1100 differs from the others in keeping its set expression in the
      // second child.
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,
                         OLAPNodeTypeEnum.COGMDX_AGGREGATE,
                         OLAPNodeTypeEnum.MDX_COUNT,
                         OLAPNodeTypeEnum.MDX_RANK};
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory factory = environment.getNodeFactory();
      // Tracks whether any member was inserted, so planning is locked only when a node was added.
      boolean bLockeTNodeAddMemberToContext = false;
      
      // Get the query node and the edge that the summary is projected on.
      MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      MDXEdge mdxEdge = findEdgeNode(mdxQuery, node);
  

      MDXEdge edges[] = mdxQuery.getEdges();
      for(int i = 0 ; i < edges.length ; i++)
      {
         // Don't add the default member for hierarchies projected on the same
         // edge as the summary.
         if(edges[i] == mdxEdge)
            continue;
         
         MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
         for(int j = 0 ; j < edgeHierInfo.getNumProjectedHierarchies() ; j++)
         {
            IHierarchy hierarchy = edgeHierInfo.getProjectedHierarchy(j);
            // Measures hierarchies are skipped, so an edge projecting only measures adds nothing.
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
               
               // Node type 1100 keeps its set expression in the second child.
               AbstractMDXNode childSet = (node.getType() == OLAPNodeTypeEnum.MDX_RANK ?
                                      (AbstractMDXNode)node.getChild(1) : (AbstractMDXNode)node.getChild(0));

               // Now add the member to the set.  Use a helper method that deals with the MDXTuple.
               MDXBuilder.insertTNodeAddMemberToContext( factory, childSet, mdxDefaultMember);
               bLockeTNodeAddMemberToContext = true;
            }
         }
      }

      // Mark this tranformation as being completed.
      node.setPropertyValue(PROPERTY_TRANSFORMATION_APPLIED, Boolean.TRUE);   
      if(bLockeTNodeAddMemberToContext)
         environment.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
   }


   /**
    * Finds the MDXEdge the node is projected on, following the references of an enclosing
    * calculated member definition when the node is not below an edge.
    * @return -- the MDXEdge, or null when one can't be found.
    */
   private MDXEdge findEdgeNode(MDXQuery mdxQuery, IXQEQueryNode node)
   {
      // Check for the summary being projected on an edge directly -- it may not be buried
      // in another calculation or summary definition.
      MDXEdge edge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
      // A node directly under an edge is resolved without looking at definitions.
      if(edge != null)
      {
         return edge;
      }
      else
      {
         // Check for the ancestor definition.
         MDXCalculatedMemberDefinition definition = 
            (MDXCalculatedMemberDefinition)
               node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
         // Neither under an edge nor inside a definition: no edge can be found.
         if(definition == null)
            return null;
         
         //All references to this definition must be found on the same edge in order for it to be determined
         //which edge the definition is on.
         List<IXQEQueryNode> references = mdxQuery.getCalcMemberRefForDefinition(definition);
         for(IXQEQueryNode thisNode : references)
         {
            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)thisNode;
            // After the first reference sets the edge, every later one must resolve to that same
            // edge.
            if (null != edge)
            {
               MDXEdge newEdge = findEdgeNode(mdxQuery, calcRef);
               if (newEdge == edge)
               {
                  continue;
               }
               else
               {
                  //Returns null for edge if calculation is used in more than the same edge.
                  return null;
               }
            }
            else
            {
               edge = findEdgeNode(mdxQuery, calcRef);
               if (null == edge)
               {
                  return null;
               }
            }
         } 
      }


      // Also reached when a definition has no references, in which case edge is still null.
      return edge;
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
      
      // Get the query node and the edge that the node is projected on.
      MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      MDXEdge mdxEdge = null;
      if(mdxQuery != null)
         mdxEdge = findEdgeNode(mdxQuery, node);

      if(mdxEdge == null)
      {
         traceNodeCondition(false, "Unable to find the MDXEdge node this summary is projected on.", trace);
         return false;
      }
      
      // Node type 1100 keeps its set expression in the second child.
      int iSetPosition = 0;
      if(node.getType() == OLAPNodeTypeEnum.MDX_RANK)
         iSetPosition = 1;

      // Is this a CogMDXGroup node that projects detail fields.
       IXQEQueryNode[] cogMDXGroupNodes = node.getChild(iSetPosition).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
       for(int i = 0 ; i < cogMDXGroupNodes.length ; i++)
       {
          if(((CogMDXGroup)cogMDXGroupNodes[i]).projectDetailsOnly())
          {
             traceNodeCondition(true, "The set expression for the aggregate projects details.", trace);
             return true;
          }
       }

       // When we get here, we found that the set expression did not project detail
       // fields, so we should not add the default member of the hierarchies not projected
       // on the same edge as the summary node.
       traceNodeCondition(false, "The set expression for the aggregate doesn't project details.", trace);
       return false;
   }
}
