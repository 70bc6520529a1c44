/*
 * Removes query block nodes during planning pass 4 when they are not foreign, not lateral derived
 * tables, carry no parameters, are not recursive and have no reusable query. Before apply extracts
 * a block, it calls RQEUtil.transferNoCacheToDescendants on it. For Big SQL under a dataset, it
 * also hands the block's query item list to the grandparent query set.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;

public class RemoveQueryBlocks extends RQETransformation
{
   public RemoveQueryBlocks()
   {
      mName = "Remove extraneous query blocks.";
      mPassNumbers = new int []{ 4 };
      mTypes = new int [] { SQLNodeTypeEnum.SQLQUERYBLOCK };
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      SQLQueryBlock qBlock = (SQLQueryBlock)node;

      RQEUtil.transferNoCacheToDescendants(qBlock);

      // For Big SQL, hand the query item list over to the enclosing query set
      IXQEQueryNode parent = node.getParent();
      if (environment.isBigSQL() && parent.getType() == RSAPINodeTypeEnum.DATASET)
      {
        // The cast assumes a dataset's parent is a V5QuerySet; any other parent type would throw
        // ClassCastException.
        V5QuerySet querySet = (V5QuerySet)parent.getParent();
        querySet.setQueryItemList(qBlock.getQueryItemList());
      }
      node.extract();
   }

   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      SQLQueryBlock qBlock = (SQLQueryBlock)node;

      // Any one property keeps the block; for example, a recursive block that is not foreign still
      // fails.
      boolean status = !qBlock.isForeign() && !qBlock.isLateralDerivedTable() && !qBlock.hasParameters() && !qBlock.isRecursive() && qBlock.getReusableQuery() == null;

      if (status)
      {
         traceQueryCondition(status, "Query block is not a foreign query block.", trace);
      }
      else
      {
         // Also reached for lateral, parameterised, recursive or reusable blocks, not only foreign
         // ones.
         traceQueryCondition(status, "Query block is a foreign query block.", trace);
      }

      return status;
   }
}
