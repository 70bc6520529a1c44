/*
 * Binds a query block's sort keys and publishes the sort node's output columns as the block's
 * result. Each key is bound against the post-projection columns first, and against the base list
 * only when that fails. User-defined functions in the block are then bound, the items are stamped
 * with the block's name, and the list is set on the block and on a parent SQL query node when
 * there is one. Setting the block's list makes the node condition false, so this runs once per
 * block.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindColumnNotFoundException;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This object represents a Transformation for bindings the QueryBlock with the
 * SQL Sort Node
 * 
 */
public class BindSQLSort
        extends RQETransformation
{
    /**
     * The Constructor.
     */
    public BindSQLSort()
    {
        this(3);
    }

    /**
     * The Constructor.
     *
     * @param aPass
     *            The pass the transformation should exercise on.
     */
    public BindSQLSort(int aPass)
    {
        mName = "Bind SQLSort query block.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        int[] passNumbers =
        { aPass };
        mPassNumbers = passNumbers;
        int[] types =
        { SQLNodeTypeEnum.SQLSORT };
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {

        SQLQueryBlock qBlock;
        SQLQueryItemList qItems;
        SQLQueryItemList baseqItems;
        SQLSort sort;
        IXQEQueryNode[] sortKeys;
        // The cast requires the sort node to sit directly under its query block;
        // passesNodeCondition relies on the same shape.
        qBlock = (SQLQueryBlock) aNode.getParent();
        sort = (SQLSort) aNode;
        qItems = sort.getQueryItemList();
        baseqItems = sort.getBaseQueryItemList();

        sortKeys = sort.getSortKeyList().getChildren();
        for (int i = 0; i < sortKeys.length; i++)
        {
            SQLSortKey sortKey = (SQLSortKey) sortKeys[i];
            try
            {
                // This suggests that we first try bind to post projection
                // columns and then if the binding fails we choose them to be of
                // pre-order list.
                SQLBinderUtil.bindColumns(aPlanningEnv, sortKey, qItems);
            }
            catch (BindColumnNotFoundException e)
            {
                // A key found only in the base list is flagged unrelated. If it is missing there
                // too, the exception from this second bind propagates out of apply.
                SQLBinderUtil.bindColumns(aPlanningEnv, sortKey, baseqItems);
                sortKey.setUnrelated(true);
            }
        }

        SQLBinderUtil.bindUserDefinedFunctions(aPlanningEnv, qBlock);

        // Now populate the QueryBlock's qItems with the result.
        String tableName = qBlock.getName();
        if (tableName != null)
        {
            for (SQLQueryItem qItem : qItems)
            {
                qItem.setTableName(tableName);
            }
        }

        qBlock.setQueryItemList(qItems);

        IXQEQueryNode parent = qBlock.getParent();

        // A parent SQL query node receives the same list, so the top-level result columns match
        // the block.
        if (parent.getType() == V5NodeTypeEnum.SQLQUERY)
        {
            ((V5SqlQuery) parent).setQueryItemList(qItems);
        }

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, IPlanningEnvironment aPlanningEnv)
    {
        XQETrace trace = aPlanningEnv.getTrace();

        boolean status;
        SQLQueryBlock qBlock;
        qBlock = (SQLQueryBlock) aNode.getParent();
        // The block counts as unbound while it has no item list. Apply sets one, which stops any
        // further run.
        status = (qBlock.getQueryItemList() == null);

        if (status)
        {
            traceQueryCondition(status, "Query block has not been bound.", trace);
        }
        else
        {
            traceQueryCondition(status, "Query block has been bound.", trace);
        }
        return status;
    }
}
