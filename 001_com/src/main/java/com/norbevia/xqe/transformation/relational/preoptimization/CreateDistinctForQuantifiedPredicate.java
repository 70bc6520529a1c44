package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;

/**
 * Places a distinct block under the subquery of an "= ALL" predicate, so duplicate subquery rows
 * are removed before the comparison.
 */
public class CreateDistinctForQuantifiedPredicate extends RQETransformation {
   public CreateDistinctForQuantifiedPredicate() {
      super();
      mName = "Create distinct node for =ALL predicate.";
      mPassNumbers = new int[] {25};
      mMode = QTEAbstractTransformation.Mode.INDEXED;
      mTypes = new int[] {SQLNodeTypeEnum.SQLQUANTIFIER};
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
      XQENodeFactory nodeFactory = environment.getNodeFactory();
      SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      //
      // get the datasource list for the parent query block
      //
      Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
      // The node's first child is the subquery node, and its first child is the subquery's query
      // block; the new nodes are inserted above that block.
      IXQEQueryNode child = node.getChild(0).getChild(0);
      //
      // insert the new query block between the query block and table node
      //
      SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
      qBlock.setDataSourceList(dataSources);
      // The new block starts as non-foreign; nothing here decides whether the source can run it.
      qBlock.setForeign(false);
      // Both inserts go directly above the same child, so the distinct created second ends up
      // between the new block and the child.
      child.insertParent(qBlock);
      //
      // add a distinct node between the query block and the table node
      //
      SQLDistinct distinct =
         (SQLDistinct)nodeFactory.createNode(SQLNodeTypeEnum.SQLDISTINCT);
      child.insertParent(distinct);
   }

   public boolean passesNodeCondition(IXQEQueryNode node,
                                      IPlanningEnvironment environment) {

      XQETrace trace = environment.getTrace();
      boolean status = false;

      // Only ALL quantifiers qualify, and only when the parent block is not foreign.
      if (((SQLQuantifier)node).getSubType() == SQLQuantifier.SubType.ALL) {
         //
         // the query block cannot be foreign
         //
         SQLQueryBlock pQueryBlock =
            (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

         if (!pQueryBlock.isForeign()) {
            //
            // the child must have a child query block and that child query block
            // must not be a distinct query block
            //
            IXQEQueryNode child = node.getChild(0);

            // Requires a subquery whose query block is not already a distinct block, so applying
            // the rule again does not stack distinct nodes.
            if (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY &&
                child.getChild(0).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
                ((SQLQueryBlock)child.getChild(0)).getBlockType() !=
                SQLNodeTypeEnum.SQLDISTINCT) {

               //
               // the parent must be a comparison node with a subtype of EQUAL
               //
               SQLComparison predicate = (SQLComparison)node.getParent();
               SQLComparison.SubType subType = predicate.getSubType();
               status = (subType == SQLComparison.SubType.EQUAL);
            }
         }
      }

      if (status) {
         traceQueryCondition(status, "The sort node needs to be added.", trace);
      }
      else {
         traceQueryCondition(status, "The the sort node doesn't need to be added.",
                             trace);
      }

      return status;
   }
}
