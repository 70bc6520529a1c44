/*
 * Gives a group-by's input an explicit sort on the grouping expressions during planning pass 0.
 * The node condition rejects group-by nodes in a foreign block and nodes without a non-empty
 * grouping list. It also rejects a node whose input is already a query block of sort type, so the
 * rule does not wrap the same input twice. Apply wraps the input in a new non-foreign query block
 * and then a sort node. The sort's key list holds deep copies of the non-literal grouping
 * expressions. CreateHashGroupByPlan later removes this sort's key list and the sort node when a
 * hash plan is chosen.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * Creates a sort plan for GROUP BY operation.
 */
public class CreateSortForGroupBy extends Transformation
{
    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor for QTE transformation class
     */
    public CreateSortForGroupBy()
    {
        mName = "Create sort for GROUP BY operation.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    //-------------------------------------------------------------------------
    // Actions
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode qeNode, PlanningEnvironment environment)
    {
        // Create a sort plan by creating a new XQE query block 
        // with the GroupByList as the sort expressions.
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The enclosing query block supplies the data sources for the new block.
        SQLQueryBlock pQueryBlock =
            (SQLQueryBlock) qeNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        
        SQLGroupBy groupBy = (SQLGroupBy) qeNode;
        
        SQLGroupByList groupByList = groupBy.getGroupByList();
        
        // Child 0 is the input that the group-by consumes, and it is the node that gets wrapped.
        IXQEQueryNode child = groupBy.getChild(0);
        
        // Create a query block to hold the sort plan
        SQLQueryBlock qBlock =
            (SQLQueryBlock) nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The new block uses the enclosing block's data source list and is marked non-foreign, so
        // it is not treated as a foreign block.
        qBlock.setDataSourceList(dataSources);
        qBlock.setForeign(false);
        
        // Insert the query block above the child.
        child.insertParent(qBlock);

        // Create sort key list and order.
        SQLSort sort =
            (SQLSort) nodeFactory.createNode( SQLNodeTypeEnum.SQLSORT);
        sort.setCollationIdRequired(true);
        // This is a second insertion above the same child, so the sort sits directly over the
        // input and below the block inserted just before it.
        child.insertParent(sort);
        IXQEQueryNode sortKeyList = nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
        // The key list is added after the wrapped input, which makes it the sort's second child.
        // That is the position CreateHashGroupByPlan detaches.
        sort.addChild(sortKeyList);

        // Sort keys follow grouping-list order. For example, a list of a, a literal and b gives
        // two keys, a then b, because literals are skipped.
        for (int i = 0; i < groupByList.getNumberChildren(); i++)
        {
            SQLQueryNode gExpr = (SQLQueryNode)groupByList.getChild(i);
            
            // if expr is a grouping set, we should skip it.
            if(gExpr.getType() == SQLNodeTypeEnum.SQLLITERAL) continue;
            
            IXQEQueryNode sortKey =
                nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
            sortKeyList.addChild(sortKey);
            // A deep copy is attached, so the grouping list keeps its own expression nodes and the
            // sort gets separate ones.
            IXQEQueryNode copyOfGExpr = nodeFactory.deepCopyNode(gExpr);
            sortKey.addChild(copyOfGExpr);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode qeNode,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock pQueryBlock =
            (SQLQueryBlock)qeNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // The rule only applies when the enclosing query block is not foreign.
        boolean status = (pQueryBlock.isForeign() == false);
        
        if (status)
        {
            SQLGroupByList gList = 
                ((SQLGroupBy) qeNode).getGroupByList();
            status = (gList != null);
            
            if(status && 
               qeNode.getChild(0).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
            {
                SQLQueryBlock qBlock = (SQLQueryBlock)qeNode.getChild(0);
                
                // An input that is already a sort-type query block fails the check, so a second
                // sort is never stacked on it.
                status = qBlock.getBlockType() != SQLNodeTypeEnum.SQLSORT;
            }
            
            if(status == true)
            {
                int nSortColumns = gList.getNumberChildren();
                // An empty grouping list fails the condition, since it would give a sort with no
                // keys.
                status = (nSortColumns > 0) ? true : false;
            }
        }
        
        // The outcome is traced with a message for each result before it is returned.
        if (status)
        {
            traceQueryCondition(
                status,
                "SQLGROUPBY query block does not have sorting in the foreign block",
                trace);
        }
        else
        {
            traceQueryCondition(
                status,
                "SQLGROUPBY query block already has sorting in the the foreign block",
                trace);
        }
        return status;
    }
}
