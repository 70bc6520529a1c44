/*
 * Turns a V5ShowAll planning node into an XV5ShowAll run-tree node. The node's first show-all rule
 * supplies an edge ordinal and a data item name, and a separately planned and executed sub-query
 * supplies the member list. When the V5ShowAll node holds an original data-item array, the root
 * rowset of edge 0 of the enclosing dataset is reset to that array, and each value decoration rule
 * is re-pointed from a column's current ordinal to its original one. The new node then goes above
 * the dataset's first child through GenerateXV5Suppress.setXNode, below an XV5Sort if there is
 * one, and the V5ShowAll node is extracted. getMemberList activates the sub-query's own planning
 * environment and pushes an execution context before running it, then pops that context in a
 * finally block.
 */
package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAllRule;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEAbortGetParametersQueryException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultsets.md.CubeHybridResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTree;
import com.norbevia.xqe.runtree.relational.decoration.ValueDecorationRule;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5ShowAll;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;

public class GenerateXV5ShowAll extends Transformation
{
   /**
    * Shared by all instances and built once when the class loads, at ERROR level; it logs only
    * sub-query failures on validation requests.
    */
   private static XQELogger mErrorLogger;

   static {
      mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
   }
   
   /**
    * Registers the transformation for planning pass 9 and for V5_SHOW_ALL nodes only, the same
    * pass the suppress generators use.
    */
   public GenerateXV5ShowAll() {
      mName = "Generates the XV5ShowAll node";
      mPassNumbers = new int[]{9};
      mTypes = new int[]{LocalProcessingNodeTypeEnum.V5_SHOW_ALL};
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      XV5ShowAll xV5ShowAll = (XV5ShowAll)nodeFactory.createXNode(XNodeTypeEnum.XV5SHOWALL);
      
      // Only the first show-all rule child is read, and it is detached before its values are
      // copied into the spec.
      V5ShowAllRule v5ShowAllRule = (V5ShowAllRule)node.getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE);
      v5ShowAllRule.detach();
      xV5ShowAll.addShowAllSpec(v5ShowAllRule.getEdgeOrdinal(), v5ShowAllRule.getDataItemName());
      
      V5QuerySet memberListQuerySet = ((V5ShowAll)node).getSubQuerySet();
      IXQEQueryNode rsapidataSetNode = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
      // Edge 0 of the dataset is passed along but is used only when the sub-query returns a
      // V5HybridResultSet. The list can be null if the sub-query aborts for parameter retrieval or
      // fails during a validation request.
      List<IMember> theMemberList = getMemberList(environment, memberListQuerySet, ((RSAPIDataset)rsapidataSetNode).getEdge(0));
      xV5ShowAll.setShowAllMemberList(theMemberList);

      // Synchronize decoration rules with modified rowsets.
      //
      if (null != ((V5ShowAll)node).getOriginalRSAPIDataItemArray()) {
         // The decoration node is looked up under the dataset; the new rule array keeps the same
         // length and slot order as its rule list.
         XValueDecoration xValueDecoration = (XValueDecoration)rsapidataSetNode.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUEDECORATION, false);
         List<ValueDecorationRule> valueDecorationRules = xValueDecoration.getRules();
         ValueDecorationRule newValueDecorationRules[] = new ValueDecorationRule[valueDecorationRules.size()];
 
         for (int i=0 ; i<valueDecorationRules.size() ; i++) {
            newValueDecorationRules[i] = null;
         }

         RSAPIEdge edge = ((RSAPIDataset)rsapidataSetNode).getEdge(0);
         RSAPIEdgeRowset iRowset = edge.getRootRowset();
         RSAPIDataItem [] currDataItems = iRowset.getDataItems();
         RSAPIDataItem [] orgDataItems = ((V5ShowAll)node).getOriginalRSAPIDataItemArray();
         int orgOrd;

         for (orgOrd=0 ; orgOrd<orgDataItems.length ; orgOrd++) {
            // Stays -1 when no current item has this name.
            int currOrd = -1;

            // Get the current index number for this members name.
            for (int i=0 ; i<currDataItems.length ; i++) {
               // Items are matched by name and the first match wins. Example: with original [A, B,
               // C] and current [C, A, B], A at orgOrd 0 finds currOrd 1.
               if (orgDataItems[orgOrd].getName().equals(currDataItems[i].getName())) {
                  currOrd = i;
                  break;
               }
            }

            // Check if a ValueDecorationRule has been setup for this column.
            for (int r=0 ; r<valueDecorationRules.size() ; r++) {
               ValueDecorationRule valueDecorationRule = valueDecorationRules.get(r);
               // For each original item, only the first rule whose index equals its current
               // ordinal is remapped. Continuing the example, a rule at slot 0 with index 1
               // becomes a new rule at slot 0 with index 0.
               if (currOrd != valueDecorationRule.getDataItemIndex()) {
                  continue;
               }
               // The rule keeps its slot in the rule list but points at the original index, so a
               // column that moved from ordinal 2 back to 0 keeps its decoration.
               newValueDecorationRules[r] = new ValueDecorationRule();
               newValueDecorationRules[r].setDataItemIndex(orgOrd);
               newValueDecorationRules[r].setColumnNo(valueDecorationRule.getColumnNo());
               // The new rule is bound to the root rowset, whose items this same loop resets to
               // the original order.
               newValueDecorationRules[r].setRowset(iRowset);
               break;
            }

            // Set all columns including the ones created from the member list.
            iRowset.replaceDataItem(orgOrd, orgDataItems[orgOrd]);
         }
 
         // Setup the new ValueDecorationRules.
         List<ValueDecorationRule> valueDecorationRuleList = new ArrayList<ValueDecorationRule>(newValueDecorationRules.length);
         // Slots whose old rule matched no original item's current ordinal stay null in the new
         // list.
         for (ValueDecorationRule newValueDecorationRule : newValueDecorationRules) {
            valueDecorationRuleList.add(newValueDecorationRule);
         }
         xValueDecoration.setRules(valueDecorationRuleList);
      }

      // This runs before extract because setXNode finds the dataset through this node's ancestors.
      GenerateXV5Suppress.setXNode(node, xV5ShowAll);
      node.extract();
   }

   /**
    * Plans and runs the show-all sub-query and converts its hybrid result set into members; a
    * result set of any other type leaves the list null.
    */
   private List<IMember> getMemberList (PlanningEnvironment environment,
                                              V5QuerySet subQuerySet, RSAPIEdge rsapiEdge)
   {
      PlanningEnvironment     subQueryEnvironment = (PlanningEnvironment)subQuerySet.getPlanningEnvironment();
      RequestEnvironment      subRequestEnvironment = subQueryEnvironment.getRequestEnvironment();
      ExecutionEnvironment    execEnv = null;
      ExecutionEnvironmentContext env = null;
      XDataContext            dataContext = null;
      List<IMember>              theMemberList = null;

      try {
         // Make sure to remove the V5Sort node on the subquery.
         PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance().planQuery(subQuerySet, subQueryEnvironment);
         IXQEQueryNode[] xV5Sorts = plannedQuery.getDescendantsOfType(XNodeTypeEnum.XV5SORT, false);
         // Only the first XV5Sort found is extracted.
         if (xV5Sorts.length > 0) {
            xV5Sorts[0].extract();
         }

         // Set the planning environment on the sub query to active.
         subQueryEnvironment.setPlanningActive(subRequestEnvironment);

         execEnv = subQueryEnvironment.getExecutionEnvironment();
         env = ExecutionEnvironmentContext.enter(execEnv);
         // The data context is pushed after entering the execution context and popped before
         // exiting it in the finally block below, so the two unwind in reverse order.
         dataContext = execEnv.pushDataContext();

         // Get the XTree node of the subquery to execute it and get its hybrid resultset.
         IHybridResultSet hybridResultSet = null;
         IXQEQueryNode[] xTrees = plannedQuery.getDescendantsOfType(XNodeTypeEnum.XTREE, true);
         if (xTrees.length > 0) {
            // No XTree leaves the result set null, which the null check below catches; more than
            // one is reported as an internal error.
            if (xTrees.length != 1) { // Internal Error
               plannedQuery.throwInternalError(
                  "Sub-Query planning resulted in more than 1 XTree query, this is not expected.");
            }
            XTree xtreeNode = (XTree)xTrees[0];
            hybridResultSet = V5SubQueryBuilder.executeSubQuery(dataContext, xtreeNode);
         }

         if (hybridResultSet == null) {
            plannedQuery.throwInternalError("hybridResultSet == null");
         }

         try {
            if (hybridResultSet instanceof CubeHybridResultSet) {
               theMemberList = V5SubQueryBuilder.getMemberListFromCubeHybridResultSet(hybridResultSet);
            }
            else if (hybridResultSet instanceof TabularHybridResultSet) {
               theMemberList = V5SubQueryBuilder.getMemberListFromTabularHybridResultSet(hybridResultSet);
            }
            else if (hybridResultSet instanceof V5HybridResultSet) {
               theMemberList = V5SubQueryBuilder.getMemberListFromV5HybridResultSet(hybridResultSet, rsapiEdge);
            }
         }
         finally {
            // The result set is released whatever the conversion outcome, before the outer finally
            // pops the data context.
            if (hybridResultSet != null) {
               hybridResultSet.release();
            }
         }
      }
      // Swallow the exception thrown when a parameter is being retrieved.
      catch (XQEAbortGetParametersQueryException e) {
         return null;
      }
      catch (Throwable t) {
         // Outside validation the failure is rethrown wrapped. For validation it is logged and the
         // method falls through, returning the list as far as it was set, which may be null.
         if (!environment.getRequestEnvironment().isValidateRequest()) {
            throw new XQERuntimeException(t);
         }
         // Only log the exception for validation requests.
         mErrorLogger.log(t);
      }
      finally {
         if (execEnv != null && dataContext != null) {
            execEnv.popDataContext(dataContext);
         }
         if (env != null) {
            env.exit();
         }
      }

      // Reached on success or after a logged validation failure.
      subQueryEnvironment.setPlanningInactive();
      return theMemberList;
   }
}
