package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStore;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Applies to the V5MasterDetailWindow node on a detail query: replaces the detail
 * query by a copy of the combined query and inserts XDimensionalStore nodes above
 * its MDX query and above the copied query.
 */
public final class ReplaceInWindowDetailQuerieByCombinedQuery extends Transformation
{
   public ReplaceInWindowDetailQuerieByCombinedQuery()
   {
      mName = "Replace in window detail query by combined query.";
      mPassNumbers = new int[] { 0 };
      mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // In the detail window, replace the first child (detail query) by
      // a copy of the one that contains the combined query.
      V5MasterDetailWindow mdwDetail = (V5MasterDetailWindow) node;
      XQENodeIndex nodeIndex = environment.getNodeIndex();
      // The combined window is found by id through the node index; its run-tree node is used in
      // its place once one exists.
      V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwDetail.getMasterDetailWindowNodeIDCombined());

      IXQEQueryNode combinedWindow = mdwCombined;
      if (mdwCombined.getMasterDetailWindowXNode() != null)
         combinedWindow = mdwCombined.getMasterDetailWindowXNode();

      // create a deep copy of combined query
      mdwDetail.getChild(0).detach() ;
      IXQEQueryNode combinedQuery = combinedWindow.getChild(0);
      combinedQuery = environment.getNodeFactory().deepCopyNode(combinedQuery);
      mdwDetail.addChild(combinedQuery);

      // The combined query must contain exactly one MDX query.
      IXQEQueryNode[] mdxQuery = combinedQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
      // Exactly one MDX query is needed so there is a single place for the store node; zero or
      // several raise an internal error.
      if(mdxQuery.length != 1)
      {
         node.throwInternalError("Master MasterDetailWindow node does not have exactly 1 MDX_QUERY descendant");
      }

      // Insert dimensional store nodes above the MDX query and above the copied query.
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      XDimensionalStore xStore = (XDimensionalStore) nodeFactory.createXNode(XNodeTypeEnum.XDIMENSIONALSTORE);
      mdxQuery[0].insertParent(xStore);

      // A second store is created because one node cannot have two parents; this one wraps the
      // whole copied query.
      xStore = (XDimensionalStore) nodeFactory.createXNode(XNodeTypeEnum.XDIMENSIONALSTORE);
      mdwDetail.getChild(0).insertParent(xStore);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status = false;

      // This transformation applies to detail query nodes only.
      V5MasterDetailWindow mdw = (V5MasterDetailWindow) node;

      status = (mdw.getMasterDetailWindowNodeIDDetail() == mdw.getId().intValue());
      if(status)
      {
         traceNodeCondition(status,
            "Node is the window on the detail query." , trace);
      }
      else
      {
         traceNodeCondition(status,
            "Node is not the window on the detail query." , trace);
      }
      return status;
   }
}
