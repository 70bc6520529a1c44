/*
 * Rewrites a UNION without ALL so that its duplicate elimination is done by a separate operator.
 * passesNodeCondition accepts only a UNION set operator that is not already ALL and whose
 * enclosing query block is absent or not foreign. apply then marks the union as ALL and moves the
 * duplicate removal to one of two places: into a SORT found above the union, or into a new
 * DISTINCT node inserted as the union's parent. A union inside a recursive query block is rejected
 * with an exception.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation to create a DISTINCT node to optimize UNION operator.
 *
 */
public class OptimizeUnionDistinct extends RQETransformation
{
    /**
     * Initializes the transform.
     */
    public OptimizeUnionDistinct()
    {
        mName = "Create a DISTINCt node for Union operator.";

        int passNumbers[] = { 0 };
        mPassNumbers = passNumbers;

        int types[] = { SQLNodeTypeEnum.SQLSETOPERATOR };
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        XQENodeFactory nodeFactory = planEnvironment.getNodeFactory();
        SQLSetOperator union = (SQLSetOperator) node;
        // Once ALL is set, the union keeps duplicates, so each path that returns normally must add
        // elimination above it. The flag also makes passesNodeCondition reject this node on later
        // visits.
        union.setAll(true);
        SQLQueryBlock qBlock = union.getParentQueryBlock();
        if (qBlock != null && qBlock.isRecursive())
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidSetOperator, qBlock.getName());
        }
        // A sort above the union takes over the duplicate elimination
        IXQEQueryNode parent = union.getParent().getParent();
        // The sort is looked for two levels up, above the union's direct parent.
        if (parent != null && parent.getType() == SQLNodeTypeEnum.SQLSORT)
        {
            IXQEQueryNode child = union.getChild(0);
            if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
            {
                int blockType = ((SQLQueryBlock)child).getBlockType();
                // The sort takes over only when the first branch is a projection or grouping
                // block. Its output list, taken from child(0).child(1), is used to adjust the sort
                // keys, the sort is flagged distinct, and no DISTINCT node is created.
                if (blockType == SQLNodeTypeEnum.SQLPROJECT || blockType == SQLNodeTypeEnum.SQLGROUPBY)
                {
                    IXQEQueryNode vList = child.getChild(0).getChild(1);
                    SQLSortKeyList sortList = (SQLSortKeyList) parent.getChild(1);
                    RemoveSQLDistinct.adjustSortList(nodeFactory, sortList, vList);
                    ((SQLSort)parent).setDistinct(true);
                    return;
                }
            }
        }
        // Fallback: a new DISTINCT node becomes the union's parent, so the rows leaving the union
        // are deduplicated there.
        SQLDistinct distinct = (SQLDistinct) nodeFactory.createNode(SQLNodeTypeEnum.SQLDISTINCT);
        union.insertParent(distinct);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        XQETrace trace = planEnvironment.getTrace();

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // A null enclosing query block counts as not foreign.
        boolean status = (pQueryBlock == null || pQueryBlock.isForeign() == false) && ((SQLSetOperator) node).getSubType() == SQLSetOperator.SubType.UNION && !((SQLSetOperator) node).getAll();
        if (status == true)
        {
            traceQueryCondition(status, "UNION operator requires duplicate elimination.", trace);
        }
        else
        {
            traceQueryCondition(status, "UNION operator doesn't require duplicate elimination", trace);
        }

        return status;
    }
}
