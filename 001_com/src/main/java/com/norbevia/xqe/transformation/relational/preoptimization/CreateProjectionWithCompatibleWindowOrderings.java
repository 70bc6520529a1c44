/*
 * Splits a projection whose window aggregates need orderings that cannot be merged. The first
 * window's ordering absorbs each later window that is compatible with it. passesNodeCondition
 * succeeds at the first window that does not fit, provided the projection has more than one window
 * and sits in a non-foreign query block. apply repeats the same scan, collecting the parent of
 * every window that does not fit. It then places a new query block and a non-collapsible
 * projection of those aggregates, with their anchor expressions, beneath the original projection.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.util.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CreateProjectionWithCompatibleWindowOrderings
   extends RQETransformation {
   public CreateProjectionWithCompatibleWindowOrderings() {
      super();
      mName = "Create project node for aggregates that have compatible window orderings.";
      mPassNumbers = new int[] {17};
      mTypes = new int[] {SQLNodeTypeEnum.SQLPROJECT};
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
      XQENodeFactory nodeFactory = environment.getNodeFactory();
      //
      // get the datasource list for the parent query block
      //
      SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
      SQLProject project = (SQLProject)node;
      SQLValueList vList1 = project.getOutputList();
      // Windows come in tree order, and the first one seeds the ordering; apply depends on the
      // node condition having found at least two, since removing from an empty list would throw.
      List<IXQEQueryNode> windows =
         vList1.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW, false);
      ArrayList<IXQEQueryNode> aggrList = new ArrayList<IXQEQueryNode>();
      //
      // peel off all windows that are not compatible
      //
      Ordering ordering = SQLPreoptimizerUtil.getWindowOrdering((SQLWindow)windows.remove(0));

      for (IXQEQueryNode window : windows) {
         Ordering anotherOrdering =
            SQLPreoptimizerUtil.getWindowOrdering(
            (SQLWindow)(window));

         // Compatibility is checked against the merged ordering, not the first window alone.
         // Example: with windows W1, W2 and W3, if W2 merges into W1, W3 must be compatible with
         // both.
         if (ordering.isCompatible(anotherOrdering)) {
            ordering.merge(anotherOrdering);
         }
         else {
            // The window's parent, the aggregate expression that holds it, is what moves into the
            // inner projection.
            aggrList.add((SQLQueryNode)(window.getParent()));
         }
      }

      //
      // insert the new query block between the child and the project
      //
      SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
      // The new block reuses the data source list of the enclosing query block.
      qBlock.setDataSourceList(dataSources);
      IXQEQueryNode child = project.getChild(0);
      child.insertParent(qBlock);
      //
      // insert a project node below qBlock that contains the aggregate list
      //
      SQLProject pNode = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
      List<IXQEQueryNode> exprList =
         vList1.getProjectableExpressionsIncludingAnchorList(aggrList);
      SQLValueList vList2 =
         SQLPreoptimizerUtil.buildProjection(environment, exprList,
                                             0, 0, qBlock.getDataSource());
      // The new projection goes between the new block and the projection's original input, which
      // stays its first child; the value list added next becomes its second.
      qBlock.getChild(0).insertParent(pNode);
      pNode.setCollapsible(false);
      pNode.addChild(vList2);
   }

   public boolean passesNodeCondition(IXQEQueryNode node,
                                      IPlanningEnvironment environment) {

      XQETrace trace = environment.getTrace();
      boolean status = true;
      //
      // cannot be a foreign projection
      //
      SQLQueryBlock qBlock =
         (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

      // A projection with no enclosing query block, or one inside a foreign block, is left alone.
      if (qBlock == null || qBlock.isForeign()) {
         status = false;
      }

      if (status) {
         SQLProject project = (SQLProject)node;
         SQLValueList vList1 = project.getOutputList();
         //
         // get all window aggregates within the output list
         //
         List<IXQEQueryNode> windows =
            vList1.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLWINDOW, false);
         // A single window has nothing to conflict with.
         status = (windows.size() > 1);

         if (status) {
            status = false;
            Ordering ordering =
               SQLPreoptimizerUtil.getWindowOrdering((SQLWindow)windows.remove(0));

            for (IXQEQueryNode window : windows) {
               Ordering anotherOrdering =
                  SQLPreoptimizerUtil.getWindowOrdering(
                  (SQLWindow)(window));

               if (ordering.isCompatible(anotherOrdering)) {
                  ordering.merge(anotherOrdering);
               }
               else {
                  // One window that does not fit is enough; the scan stops early because apply
                  // redoes it in full.
                  status = true;
                  break;
               }
            }
         }
      }

      if (status) {
         traceQueryCondition(status,
                             "Projection has incompatible window orderings between aggregates",
                             trace);
      }
      else {
         traceQueryCondition(status,
                             "Projection does not have incompatible window orderings between aggregates",
                             trace);
      }

      return status;
   }
}
