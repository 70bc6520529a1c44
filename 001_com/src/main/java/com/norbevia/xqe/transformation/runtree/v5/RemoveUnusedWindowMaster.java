package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Extracts a V5MasterDetailWindow node that is the window on a master query
 * and is nested under another V5MasterDetailWindow node.
 */
public final class RemoveUnusedWindowMaster extends Transformation
{
   public RemoveUnusedWindowMaster()
   {
      mName = "Remove unused V5MasterDetailWindow for master.";
      mPassNumbers = new int[] { 8 };
      mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
      // Unlimited iterations allow nested master windows to be removed one per application until
      // only the top one is left.
      mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
   }

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      node.extract();
   }

   @Override
   public boolean passesQueryCondition( IXQEQueryNode node,
                        PlanningEnvironment environment )
   {
      XQETrace trace = environment.getTrace();

      boolean status;

      // If this is the top most master window node, return false
      // as the transformation should not be applied.
      status = (node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW) != null);
      if( status )
      {
         traceQueryCondition( status,
            "Node is not the top most master window on the stack." , trace);
      }
      else
      {
         traceQueryCondition( status,
            "Node is the top most master window on the stack." , trace);
      }

      return status;
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      boolean status = false;

      // Careful not to modify the tree in this method.
      // Do not apply twice.
      status = (node.getPropertyValue(ReplaceInWindowDetailXMDXQueryByCombinedQuery.PROPERTY_MASTER_QUERY_IS_COMBINED_QUERY) != null);
      if( status )
      {
         traceNodeCondition(false,
            "Node already processed." , trace);
         return false;
      }

      // This transformation applies to master query nodes only.
      V5MasterDetailWindow mdw = (V5MasterDetailWindow) node;

      // A window is on the master query when its own id equals the master id it carries.
      status = (mdw.getMasterDetailWindowNodeIDMaster() == mdw.getId().intValue());
      if( status )
      {
         traceNodeCondition(status,
            "Node is the window on the maser query." , trace);
         return status;
      }

      traceNodeCondition(status,
         "Node is not the window on the master query." , trace);
      return false;
   }
}
