package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStore;
import com.norbevia.xqe.runtree.olap.XDimensionalStoreReference;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Transformation that runs on a v5 master detail window and replaces the window master query by the combined query.
 *
 */
public final class ReplaceInWindowMasterQueryByCombinedQuery extends Transformation
{

   //  The name for the property that indicates the master
   //  query in this window has become the Combined query
   //  that will be the window detail query.
   //  Value of the property is of Boolean type and null means this
   //  transformation was not applied
   static final String PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY = "masterQueryIsCombinedQuery";

   /**
    * Create an instance of this transformation.
    */
   public ReplaceInWindowMasterQueryByCombinedQuery()
   {
      // Registered for planning pass 8 only, and only tried on nodes of type 601026, the same type
      // that passesQueryCondition looks for among ancestors.
      mName = "Replace in window and master query by combined query.";
      mPassNumbers = new int[] {8};
      mTypes = new int[] {LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW};
      // Unlimited iterations are allowed because passesNodeCondition blocks a second run through
      // the property set at the end of apply.
      mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
   }

   /**
    * Apply this transformation to the given node in the query node tree.
    *
    * @param node The node to which this transformation should be applied.
    * @param environment The environment where the query node tree occurs.
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      //  Get the window
      V5MasterDetailWindow mdwMaster = (V5MasterDetailWindow)node;
      XQENodeIndex nodeIndex = environment.getNodeIndex();
      IXQEQueryNode detailWindow =
         (V5MasterDetailWindow)nodeIndex.getNodeByID(mdwMaster.getMasterDetailWindowNodeIDDetail());
      // Get the master, combined subanalysis query objects
      List<IXQEQueryNode> queriesMaster = mdwMaster.getDescendantsOfCategory(XNodeTypeEnum.XMDX,false);
      // Only the first child of the detail window is searched for a combined query, and it counts
      // only when exactly one is found.
      List<IXQEQueryNode> queriesDetail = detailWindow.getChild(0).getDescendantsOfCategory(XNodeTypeEnum.XDIMENSIONALSTORE,false);
      if (queriesDetail.size() != 1)
      {
         //There is no combined query in the WARC, so we take the queries under the detail window.
         queriesDetail = detailWindow.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false);
      }
      else
      {
         //  Replace the combined query with a XDimensionalStoreReference (hooking it to the corresponding
         //  XDimensionalStore node) so that there is a single query node that we can use
         //  to create the window detail query
         IXQENodeFactory nodeFactory = environment.getNodeFactory();
         XDimensionalStoreReference xDimStoreRef;
         xDimStoreRef = (XDimensionalStoreReference)nodeFactory.createXNode(XNodeTypeEnum.XDIMENSIONALSTOREREF);
         // The cast assumes that the single 501130 descendant is an XDimensionalStore. The
         // reference node replaces it in the list, so the store itself stays where it is in the
         // tree.
         xDimStoreRef.setReferencedDimStore((XDimensionalStore)queriesDetail.get(0));
         queriesDetail.clear();
         queriesDetail.add(xDimStoreRef);
      }
      // This check only matters on the fallback path. The combined-query path always leaves
      // exactly one entry, while the fallback can return zero or several 501017 queries.
      if (queriesDetail.size() != 1)
      {
         node.throwInternalError("V5MasterDetailWindow node for the detail query does not have the expected XDimensionalStore" +
            "descendant");
      }
      // Move the combined query to the master window, i.e. (1) detach the master query from the window
      // (and remember its parent)...
      IXQEQueryNode parent = queriesMaster.get(0).getParent();
      queriesMaster.get(0).detach();
      // (2) take the window node out of its place, put it under the former parent of the master query
      // and place the detail query under the window node...
      IXQEQueryNode detailQuery = queriesDetail.get(0);
      // The reform ancestor is looked up before any node moves, because adding the detail query
      // under the window changes its ancestors.
      IXQEQueryNode reform = detailQuery.getAncestorOfType(XNodeTypeEnum.XV5REFORM);
      // The window is extracted before it is re-added at index 0 of the old parent. That way it
      // takes the master query's place instead of being attached twice.
      mdwMaster.extract();
      parent.addChild(mdwMaster,0);
      mdwMaster.addChild(detailQuery);
      if (reform != null)
      {
         //  The detail query has an ancestor reform node - a copy of it is carried over
         //  as the new parent of the detail query
         reform = environment.getNodeFactory().copyNode(reform);
         detailQuery.insertParent(reform);
      }

      //  Set the property to indicate the transformation took place
      mdwMaster.setPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY, true);
   }

   /**
    * Return whether this transformation passes the query condition for general XQE transformations.
    * This transformation replaces the window master query by the combined query
    * in a V5MasterDetailWindow if the V5MasterDetailWindow node
    * is not a descendant of any other V5MasterDetailWindow
    * node.
    *
    * @param node The node to which this transformation should be applied.
    * @param environment The environment where the query node tree occurs.
    * @return true if this transformation should be applied to the node, false otherwise.
    */
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      //  Check that the master query is the top most master window on the stack
      boolean status = (node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW) == null);
      if (status)
      {
         traceQueryCondition(status,"Node is the top most master window on the stack.",trace);
      }
      else
      {
         traceQueryCondition(status,"Node is not the top most master window on the stack.",trace);
      }
      return status;
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status;
      //  Check the property to see the transformation has already applied
      status = (node.getPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY) != null);
      if (status)
      {
         traceNodeCondition(false,"Transformation already applied.",trace);
         return false;
      }
      //  Check that the node is the window on the master query
      V5MasterDetailWindow mdw = (V5MasterDetailWindow)node;
      // The condition passes only for the window whose master ID equals its own ID, so the
      // detail-side window of the pair is skipped.
      status = (mdw.getMasterDetailWindowNodeIDMaster() == mdw.getId());
      if (status)
      {
         traceNodeCondition(status,"Node is the window on the maser query.",trace);
      }
      else
      {
         traceNodeCondition(status,"Node is not the window on the master query.",trace);
         return false;
      }
      //  Check whether the combined query has already been copied in the detail window
      XQENodeIndex nodeIndex = environment.getNodeIndex();
      IXQEQueryNode detailWindow =
         (V5MasterDetailWindow)nodeIndex.getNodeByID(mdw.getMasterDetailWindowNodeIDDetail());
      Object prop = detailWindow.getPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY);
      // The detail window has to carry a true value for the same property first. That orders this
      // master-side step after the detail-side one.
      status = prop != null && (Boolean)prop;
      if (status)
      {
         traceNodeCondition(status,"Combined query has been copied in detail window.",trace);
      }
      else
      {
         traceNodeCondition(status,"Combined query has not been copied in detail window.",trace);
         return false;
      }
      return status;
   }

}
