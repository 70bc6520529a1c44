/*
 * Removes group-by-list nodes that have no grouping expressions during planning pass 4.
 * passesNodeCondition accepts a node only when it has zero children and traces the outcome. apply
 * then extracts that node from the tree.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class RemoveEmptyGroupByLists extends RQETransformation
{
   public RemoveEmptyGroupByLists()
   {
      mName = "Remove extraneous group by lists.";
      mPassNumbers = new int []{ 4 } ;
      mTypes = new int [] { SQLNodeTypeEnum.SQLGROUPBYLIST } ;
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      // The condition admits only childless lists, so extracting the node leaves no grouping
      // expression behind.
      node.extract();
   }

   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();

      // Group by lists are empty if they have no grouping expressions
      boolean status = node.getNumberChildren() == 0;

      if (status)
      {
         traceQueryCondition(status, "Group by list is empty.", trace);
      }
      else
      {
         traceQueryCondition(status, "Group by list is not empty.", trace);
      }

      return status;
   }
}
