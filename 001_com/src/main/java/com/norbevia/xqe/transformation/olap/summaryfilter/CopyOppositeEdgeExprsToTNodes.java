package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplySummaryFilterToSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Add the opposite edge expressions to TNodeApplySummaryFilterToSet nodes.
 * For each edge that is not an ancestor of the node and projects details, a copy of the
 * edge set is added to the node, wrapped in a filter detail node.
 */
public final class CopyOppositeEdgeExprsToTNodes extends Transformation {

   /**
    * Constructor
    */
   public CopyOppositeEdgeExprsToTNodes() {
      // Runs in pass 17 on TNodeApplySummaryFilterToSet nodes (type 1141).
      mName = "Add Opposite Edge Expressions To TNodeApplySummaryFilterToSet.";
      mPassNumbers = new int[] { 17 };
      mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET };

   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
      XQENodeFactory factory = environment.getNodeFactory();

      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      MDXEdge[] edges = mdxQuery.getEdges();

      for (int i = 0; i < edges.length; i++) {
         // The edge holding the node is skipped; only opposite edges, and only those projecting
         // details, are copied in.
         if (!node.isAncestor(edges[i])) {
            // Get the projected detail sets of this edge
            // if the edge doesnot have any projected details then we don't have to copy the expressions
            // from opp edges to the node.
            if (SFUtil.getProjectedDetails(edges[i]).length != 0) {

               // Deep copy the edge set so it can be added to the current TNode
               IXQEQueryNode edgeSet = factory.deepCopyNode(edges[i].getChild(0));

               // Replace each copied tnode of this type with its first child.
               IXQEQueryNode[] tNodes = edgeSet.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET, false);
               // Copied 1141 tnodes are reduced to their first child and removed, so the added
               // copy does not itself trigger this transformation.
               for (int j = 0; j < tNodes.length; j++) {
                  IXQEQueryNode tNode = tNodes[j];
                  tNode.detachChildrenExceptFirst();
                  tNode.extract();
               }

               // Added before insertParent so the new 1139 filter detail node is placed between
               // the tnode and the copied set.
               node.addChild(edgeSet);

               // Add an MDX filter detail node which has the final copy of the expression.
               edgeSet.insertParent(factory.createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS));
            }
         }
      }

      // Lock query planning for the filter detail node type.
      environment.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

      XQETrace trace = environment.getTrace();

      // Wait while any descendant of this type still carries the nested set flag.
      IXQEQueryNode[] nestedSets = node.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS, false);
      for (IXQEQueryNode nestedSet : nestedSets) {
         // Any 1139 descendant still flagged "nestedSet" blocks the transformation until it is
         // removed.
         if (nestedSet.getPropertyValue("nestedSet") != null) {
            traceNodeCondition(false,
               "The transformation has to wait until all non detail nested set to be removed.", trace);
            return false;
         }
      }

      // If the transformation has already been applied then return false.
      if (((TNodeApplySummaryFilterToSet) node).hasOppositeEdgeSets()) {
         traceNodeCondition(false, "The transformation has already been applied to the target node.", trace);
         return false;
      }

      // If the query contains only a single edge we should not try and add the opp edges in this situation
      MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      int numEdges = mdxQuery.getNumberOfEdges();
      // With a single edge there is no opposite edge to copy from.
      if (numEdges == 1) {
         traceNodeCondition(false, "The MDXQuery only contains a single edge.", trace);
         return false;
      }
      
      // Make sure all the edges have valid child nodes before the tnodes are modified.
      MDXEdge[] edges = mdxQuery.getEdges();
      for (int i = 0; i < edges.length; i++) {
         // Invalid edge children are rejected here because apply() deep copies child 0 of each
         // edge.
         if (!edges[i].validateChildCategories()) {
            traceNodeCondition(false, "The MDXQuery has an MDXEdge with invalid child nodes.", trace);
            return false;
         }
      }

      // if the query does not project detail sets/members on at least 2 edges then there is no point
      // trying to add lining expressions from opp. edges.
      if (SFUtil.getNumEdgesThatProjectDetails(mdxQuery) < 2) {
         traceNodeCondition(false, "None of the opposite edges project details.", trace);
         return false;
      }

      traceNodeCondition(true,
                         "The transformation can be applied to the target node.  At least one of the opposite edges projects a non-Measure hierarchy.",
                         trace);
      return true;
   }

}
