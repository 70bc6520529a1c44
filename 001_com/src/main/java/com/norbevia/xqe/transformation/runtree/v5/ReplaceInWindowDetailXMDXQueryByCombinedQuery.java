package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XDimensionalStore;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Applies to the V5MasterDetailWindow node on a detail query: moves the combined
 * query under it in place of the detail query, detaches the dataset of the combined
 * window and inserts XDimensionalStore nodes above the moved query and its first query.
 */
public final class ReplaceInWindowDetailXMDXQueryByCombinedQuery extends Transformation
{
   /**
    * Marker set on a detail window once the combined query has been moved under it; both the pass
    * 8 transformations read it to avoid a second application.
    */
   static final String PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY = "masterQueryIsCombinedQuery";

   public ReplaceInWindowDetailXMDXQueryByCombinedQuery()
   {
      mName = "Replace in window detail query by combined query.";
      mPassNumbers = new int[] { 8 };
      mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // Replace detail query by combinedMasterQueries.
      V5MasterDetailWindow mdwDetail = (V5MasterDetailWindow) node;
      XQENodeIndex nodeIndex = environment.getNodeIndex();
      IXQEQueryNode mdwCombined = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwDetail.getMasterDetailWindowNodeIDCombined());

      // Move the combined query under the detail window in place of the detail query.
      IXQEQueryNode queryDetail = mdwDetail.getChild(0);
      IXQEQueryNode combinedQuery = mdwCombined.getChild(0);
      queryDetail.detach();
      // The combined query is moved rather than copied, so its old dataset is left empty and is
      // detached next.
      combinedQuery.move(mdwDetail);

      // Remove the dataset that held the combined window.
      mdwCombined.getAncestorOfType(RSAPINodeTypeEnum.DATASET).detach();

      // Set before the store nodes are added so the node condition rejects this window on any
      // later iteration.
      mdwDetail.setPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY, true);

      // Insert dimensional store nodes above the moved query and above its first query.
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      XDimensionalStore xStore = (XDimensionalStore) nodeFactory.createXNode(XNodeTypeEnum.XDIMENSIONALSTORE);
      mdwDetail.getChild(0).insertParent(xStore);

      xStore = (XDimensionalStore) nodeFactory.createXNode(XNodeTypeEnum.XDIMENSIONALSTORE);
      // Assumes at least one descendant of category 501017; the first one in order gets its own
      // store node.
      List<IXQEQueryNode> queriesDetail = mdwDetail.getDescendantsOfCategory(XNodeTypeEnum.XMDX, false);
      queriesDetail.get(0).insertParent(xStore);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status = false;

      // Careful not to modify the tree in this method.
      // Do not apply twice.
      status = (node.getPropertyValue(PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY) != null);
      if( status )
      {
         traceNodeCondition(false,
            "Transformation already applied." , trace);
         return false;
      }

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
