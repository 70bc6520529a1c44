package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Folds an SQLGroupBy into its parent SQLSort, turning the sort into a
 * distinct sort.
 * 
 */
public class CollapseGroupByAndSort extends RQETransformation
{

    public CollapseGroupByAndSort()
    {
        super();
        mName = "Remove SQLGroupBy node.";
        mPassNumbers = new int[] { 0};
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        // need to handle possible intermediate SQLQueryBlock
        IXQEQueryNode parent = node.getParent();
        // Removes an intermediate query block between the group by and the sort, so that the group
        // by's parent becomes the sort.
        if (parent.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
            parent.extract();

        // if the GroupBy can be removed, the parent must be a SQLSort,
        // which is made a DISTINCT sort
        SQLSort sortNode = (SQLSort) node.getParent();
        // The sort becomes distinct, which takes over the grouping. This holds only because
        // canRemoveSQLGroupBy proved that the grouping is on every output, in output order.
        sortNode.setDistinct(true);

        // detach all children after the first one
        node.detachChildrenExceptFirst();
        node.extract();
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment penv)
    {
        XQETrace trace = penv.getTrace();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
                .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        // This runs only for non-foreign blocks or when no enclosing block is found.
        boolean status = (pQueryBlock == null || !pQueryBlock.isForeign()) && canRemoveSQLGroupBy(node);
        if (status)
            traceQueryCondition(status, "GROUP BY node can be removed.", trace);
        else
            traceQueryCondition(status, "GROUP BY node cannot be removed.", trace);
        return status;
    }

    /**
     * Tells if the GroupBy node can be removed.
     * 
     * @param node
     *            SQLGroupBy node to be transformed
     */
    private static boolean canRemoveSQLGroupBy(IXQEQueryNode node)
    {
        // number of outputs of the SQLGroupby
        SQLValueList outputList = ((SQLGroupBy) node).getOutputList();
        SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();

        int nColumns = outputList.getNumberChildren();
        IXQEQueryNode parent = node.getParent();
        if (parent.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
            parent = parent.getParent();

        // The parent, looking past one query block, must be a sort (301019).
        boolean status = parent.getType() == SQLNodeTypeEnum.SQLSORT;
        if (status)
        {
            // first condition -number of group by items -number of output item
            // same
            status = groupByList != null && groupByList.getNumberChildren() == nColumns;
        }

        // second condition: the child of the group by should have the same
        // number of columns as the group by has outputs
        if (status)
            status = ((ISQLQueryNode) node.getChild(0)).getNumberColumns() == nColumns;

        // third condition: the sort is on all outputs, in output order
        if (status)
        {
            SQLSortKeyList sortKeyList = ((SQLSort) parent).getSortKeyList();

            int i;
            status = sortKeyList.getNumberChildren() == nColumns;
            if (status)
            {
                // Each output i must be a fid to virtual column i, and sort key i must refer to
                // the same column. For example, outputs (c0, c1) need sort keys (c0, c1), in that
                // order.
                for (i = 0; status && i < nColumns; i++)
                {
                    IXQEQueryNode exprNode = outputList.getChild(i);
                    status = exprNode.getType() == SQLNodeTypeEnum.SQLFID
                            && ((SQLFid) exprNode).getVirtualColumnNo() == i;
                    if (status)
                    {
                        exprNode = ((SQLSortKey) sortKeyList.getChild(i)).getChild(0);
                        // the sort key must refer to the same virtual column
                        status = exprNode.getType() == SQLNodeTypeEnum.SQLFID
                                && ((SQLFid) exprNode).getVirtualColumnNo() == i;
                    }
                }
            }
        }
        return status;
    }

}
