package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPHashJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * <p/>
 * This transform removes the SQL GROUP BY node from the AST in the case where the group by list contains
 * exactly the join columns of the build side of a HASHJOIN node.
 */
public class RemoveGroupByBelowHashJoin extends RQETransformation
{
   /**
    * Runs on group-by nodes and removes them when they only repeat the distinctness the hash join
    * can assume.
    */
   public RemoveGroupByBelowHashJoin()
   {
      mName = "Remove SQLGroupBy node.";
      mPassNumbers = new int []{ 1 } ;
      mTypes = new int []{ SQLNodeTypeEnum.SQLGROUPBY } ;
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      QEPHashJoin hashJoin = (QEPHashJoin) node.getParent();

      // Relations in the group by list are distinct.
      // Set NoDuplicatesInBuildTable property on hashJoin node
      hashJoin.setNoDuplicatesInBuildTable(true);

      // Keep only the first child of the group by node and remove the node.
      node.detachChildrenExceptFirst();
      node.extract();
   }

   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      IXQEQueryNode parent = node.getParent();

      // Group by node should be the first child of a hashjoin to be considered
      boolean status = parent.getType() == QEPNodeTypeEnum.QEPHASHJOIN && parent.getChild(0) == node;

      if (status)
      {
         // GroupBy list must contain same number of entries as Joins in
         // hashjoin node, and each entry must match the column of the
         // left side of the corresponding join.

         List<Join> joins = ((QEPHashJoin) parent).getJoins();
         SQLGroupBy groupBy = (SQLGroupBy) node;
         IXQEQueryNode groupByList = groupBy.getGroupByList();

         // Both the count and the order must match: entry i is compared with the left relation of
         // join i.
         status = joins.size() == groupByList.getNumberChildren();
         for (int i = 0; (i < groupByList.getNumberChildren()) && status; i++)
         {
            Relation r = joins.get(i).getLeftJoin();
            SQLFid fid = (SQLFid) groupByList.getChild(i);
            status = (fid.getVirtualColumnNo() == r.getColumnNo());
         }
      }
      if (status)
      {
         traceQueryCondition(status, "GROUP BY node can be removed.", trace);
      }
      else
      {
         traceQueryCondition(status, "GROUP BY node cannot be removed.", trace);
      }
      return status;
   }
}
